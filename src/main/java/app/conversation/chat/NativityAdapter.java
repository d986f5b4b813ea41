/*
 * Backs a native-language picker list. Its rows are a title, a recommended header, the primary
 * language from preferences, a second header, and then every catalog language, all held as plain
 * objects in one list. getItemViewType maps each row to 0, 1 or 2; onCreateViewHolder turns that
 * code into the matching holder, and onBindViewHolder fills it. A tap on a language row moves
 * selectedPosition, and getSelectedLanguageCode reads the entry at that position.
 */
package app.conversation.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.language.LanguageManager;
import app.metrics.MetricsLogger;

import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.utils.LanguageCatalogEntry;

import java.util.ArrayList;
import java.util.List;

public class NativityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Index in items of the highlighted row. The constructor sets it to 2, and only taps on
     * language rows change it after that.
     */
    private int selectedPosition;
    /**
     * Rows in display order, mixing TitleItem, HeaderItem and LanguageCatalogEntry objects. The
     * list stays empty when the catalog has no languages.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Becomes true only once items is filled. getSelectedLanguageCode would read index 0 of an
     * empty list and throw, so callers check this first.
     */
    private boolean initialized = false;

    /**
     * Row for one language that shows its name, flag and check mark. A tap anywhere on the row
     * selects it.
     */
    public class LanguageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView;
        public ImageView flagView;
        public ImageView checkMarkView;

        public LanguageViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.language_name);
            flagView = v.findViewById(R.id.language_flag);
            checkMarkView = v.findViewById(R.id.check_mark);
            v.setOnClickListener(this);
        }

        //RecycleView clicked
        public void onClick(View view) {
            // Return before touching selectedPosition, so NO_POSITION never becomes the selection.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            // The old position is notified before selectedPosition is overwritten, then the new one
            // follows. Swapping these lines would pass the new position twice.
            NativityAdapter.this.notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            NativityAdapter.this.notifyItemChanged(selectedPosition);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.header_name);
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public TitleViewHolder(View itemView) {
            super(itemView);
        }
    }

    public NativityAdapter(Context context) {
        this.context = context;

        // With an empty catalog the list shows no rows, and initialized stays false.
        if (LanguageManager.getLanguageCount() <= 0) {
            MetricsLogger.logEvent("NativityAdapter.Init.CatalogFailure");
            return;
        }

        List<LanguageCatalogEntry> moreLanguages = LanguageManager.getLanguages();
        // The primary language is added at index 2 whether or not the catalog list below also
        // contains it.
        LanguageCatalogEntry primary = LanguageManager.findLanguage(SayHiPreferences.getPrimaryLanguage());

        // This order fixes the positions: 0 is the title, 1 the recommended header, 2 the primary
        // language, 3 the all-languages header, and 4 onward the catalog. For example, a
        // 50-language catalog gives 54 rows.
        items.add(new TitleItem());
        items.add(new HeaderItem(context.getResources().getString(R.string.onboarding_native_language_recommended_header)));
        items.add(primary);

        items.add(new HeaderItem(context.getResources().getString(R.string.onboarding_native_language_all_header)));
        items.addAll(moreLanguages);

        selectedPosition = 2;
        initialized = true;

        MetricsLogger.logEvent("NativityAdapter.Init.Success");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        View view;

        // The cases match the codes from getItemViewType: 0 is the title, 1 a header, 2 a
        // language. Any other value throws.
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.native_language_title_in_list, parent, false);
                viewHolder = new TitleViewHolder(view);
                break;
            case 1:
                view = inflater.inflate(R.layout.native_language_header_in_list, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.native_language_in_list, parent, false);
                viewHolder = new LanguageViewHolder(view);
                break;
            default:
                throw new RuntimeException("No known type for " + viewType);
        }

        return viewHolder;
    }

    /**
     * The cast holds because the selection starts at 2 and can only move to language rows.
     */
    public String getSelectedLanguageCode() {
        return ((LanguageCatalogEntry) items.get(selectedPosition)).getIdentifier();
    }

    public boolean isInitialized() {
        return initialized;
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        Object item = items.get(position);

        // Header rows get their text and a background here. Title rows match neither branch, so
        // they stay exactly as inflated.
        if (viewHolder instanceof HeaderViewHolder && item instanceof HeaderItem) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.titleView.setText(((HeaderItem) item).getText());
            headerViewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.backgroundColor));

        } else if (viewHolder instanceof LanguageViewHolder) {

            // Only entries of type 2 reach this point, and that type covers every item that is
            // neither a header nor a title.
            LanguageCatalogEntry language = (LanguageCatalogEntry) item;
            LanguageViewHolder languageViewHolder = (LanguageViewHolder) viewHolder;

            languageViewHolder.nameView.setText(language.getDisplayName());
            languageViewHolder.flagView.setImageDrawable(language.getFlag());

            // Both branches set the check mark, background and text colour. Recycled holders keep
            // the styling from their previous binding, so each branch must reset all three.
            if (position == selectedPosition) {
                languageViewHolder.checkMarkView.setVisibility(View.VISIBLE);
                languageViewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.sayHiBlue));
                languageViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.backgroundColor));
            } else {
                languageViewHolder.checkMarkView.setVisibility(View.INVISIBLE);
                languageViewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.languageListBackground));
                languageViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.primary_language_row_text_color_set));
            }
        }
    }


    @Override
    public int getItemViewType(int position) {

        Object item = items.get(position);

        if (item instanceof HeaderItem) {
            return 1;
        } else if (item instanceof TitleItem) {
            return 0;
        }

        return 2;
    }


    @Override
    public int getItemCount() {
        return this.items.size();
    }


    /**
     * Row model that carries only the header text.
     */
    private class HeaderItem {

        private String text;

        private HeaderItem(String text) {
            this.text = text;
        }

        private String getText() {
            return text;
        }
    }

    /**
     * Marker row with no data; its class alone maps it to type 0.
     */
    private class TitleItem {

    }
}
