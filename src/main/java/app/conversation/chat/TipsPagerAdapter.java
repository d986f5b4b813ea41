/*
 * Supplies an endlessly repeating pager of tip pages. The constructor builds a fixed array of
 * TipFragment instances, each carrying its layout, image and string resource ids in its arguments
 * bundle; the conversation variant leaves out the typing tip. getCount reports Integer.MAX_VALUE,
 * and every position is reduced modulo the array length, so swiping cycles through the same
 * fragments. A button tip stores its command number as the button's tag, and a shared listener
 * parses that tag and forwards it.
 */
package app.conversation.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renlevik.android.sayhitranslate.R;

import java.util.Objects;

public class TipsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Listener to use to receive tip click event.
     */
    public interface TipClickListener {
        /**
         * Receives the command number stored on the button's tag, for example 1, rather than a
         * pager position.
         */
        public void onTipClicked(int position);
    }

    /**
     * Fragment to show a tip.
     */
    public static class TipFragment extends Fragment {

        private OnClickListener clickListener;
        public void setClickListener(OnClickListener listener) {
            clickListener = listener;
        }

        public String getMessage() {
            return getString(getArguments().getInt("title"));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Every id is read back from the arguments bundle that createWithButton wrote.
            View view = inflater.inflate(getArguments().getInt("layout"), container, false);

            int image = getArguments().getInt("image");
            int title = getArguments().getInt("title");
            int desc = getArguments().getInt("desc");

            Button button = view.findViewById(R.id.tips_button);
            ImageView tipIcon = view.findViewById(R.id.tips_icon);
            TextView tipTitle = view.findViewById(R.id.tips_title);
            TextView tipDesc = view.findViewById(R.id.tips_desc);

            tipTitle.setText(getString(title));
            tipDesc.setText(getString(desc));
            tipIcon.setImageResource(image);

            // The button key exists only for tips created with a positive message id. All other
            // tips hide the button with GONE.
            if (getArguments().containsKey("button")) {
                int buttonMessage = getArguments().getInt("button");
                int buttonCmd = getArguments().getInt("command");
                button.setText(getString(buttonMessage));
                button.setOnClickListener(clickListener);
                button.setVisibility(View.VISIBLE);
                button.setTag(buttonCmd);
            }
            else {
                button.setVisibility(View.GONE);
            }

            return view;
        }

        public static TipFragment create(int layout, int image, int title, int desc) {
            // Passing -1 as the message id makes createWithButton skip the button keys.
            return createWithButton(layout, image, title, desc, -1, -1, null);
        }

        public static TipFragment createWithButton(int layout, int image, int title, int desc, int buttonMessage, int buttonCmd, OnClickListener listener) {
            TipFragment fragment = new TipFragment();

            fragment.setClickListener(listener);

            Bundle args = new Bundle();
            args.putInt("layout", layout);
            args.putInt("image", image);
            args.putInt("title", title);
            args.putInt("desc", desc);
            // Resource ids are positive, so this check separates button tips from plain ones. The
            // command is stored only alongside a button.
            if (buttonMessage > 0) {
                args.putInt("button", buttonMessage);
                args.putInt("command", buttonCmd);
            }
            fragment.setArguments(args);

            return fragment;
        }
    }

    private TipFragment[] tips;

    public TipsPagerAdapter(FragmentManager fragmentManager, final TipClickListener listener, String fragmentType) {
        super(fragmentManager);

        // One listener is shared by all button tips. The Integer tag set in onCreateView is turned
        // back into an int through its string form, and a null tag or null listener is ignored.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null && listener != null) {
                    listener.onTipClicked(Integer.parseInt(v.getTag().toString()));
                }
            }
        };

        boolean isConversation = Objects.equals(fragmentType, "CONVERSATION_FRAGMENT");
        // The array is sized to match the tips added below: 8 for the conversation type and 9
        // otherwise, where the extra typing tip fills index 1.
        tips = new TipFragment[isConversation ? 8 : 9];

        int i = 0;
        tips[i++] = TipFragment.create(R.layout.fragment_tip, R.drawable.ic_tips_getting_started, R.string.tips_gs_title, R.string.tips_gs_desc);
        if(!isConversation) {
            tips[i++] = TipFragment.create(R.layout.fragment_tip, R.drawable.ic_tips_type, R.string.tips_type_title, R.string.tips_type_desc);
        }
        tips[i++] = TipFragment.create(R.layout.fragment_tip, R.drawable.ic_tips_options, R.string.tips_speed_title, R.string.tips_speed_desc);
        // The only tip that has a button; clicking it passes command 1 to onTipClicked.
        tips[i++] = TipFragment.createWithButton(R.layout.fragment_tip, R.drawable.ic_tips_new, R.string.tips_new_title, R.string.tips_new_desc, R.string.tips_new_button, 1, onClickListener);
        tips[i++] = TipFragment.create(R.layout.fragment_tip, R.drawable.ic_tips_options, R.string.tips_voice_title, R.string.tips_voice_desc);
        tips[i++] = TipFragment.create(R.layout.fragment_tip, R.drawable.ic_tips_playback, R.string.tips_play_title, R.string.tips_play_desc);
        tips[i++] = TipFragment.create(R.layout.fragment_tip, R.drawable.ic_tips_share, R.string.tips_share_title, R.string.tips_share_desc);
        tips[i++] = TipFragment.create(R.layout.fragment_tip, R.drawable.ic_tips_trash, R.string.tips_clear_title, R.string.tips_clear_desc);
        tips[i++] = TipFragment.create(R.layout.fragment_tip, R.drawable.ic_tips_menu, R.string.tips_settings_title, R.string.tips_settings_desc);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions past the array wrap around: with 9 tips, position 20 shows tip 2.
        return tips[position % tips.length].getMessage();
    }

    @Override
    public Fragment getItem(int position) {
        return tips[position % tips.length];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class receives the wrapped index, so with 9 tips, positions 2, 11 and 20 all
        // resolve to the same fragment entry.
        return super.instantiateItem(container, position % tips.length);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position % tips.length, object);
    }

    @Override
    public int getCount() {
        // Reports a practically unbounded count, so the pager never reaches an end.
        return Integer.MAX_VALUE;
    }

}
