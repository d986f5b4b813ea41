/*
 * Backs a ListView for in-app test mode with one flat list: each parsed campaign followed by its
 * creatives of type 0. The constructor parses the payload once. getView builds a row layout only
 * when no recycled view is given, choosing bold header styling for campaigns or a
 * title-plus-message layout for creatives. It then fills the text on every call. The two kinds are
 * told apart only by instanceof InAppCampaign, and the row's text views are found again by the
 * fixed ids 1 and 2.
 */
package com.localytics.androidx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
final class InAppTestAdapter extends BaseAdapter
{
    /**
     * Holds InAppCampaign and InAppCreative objects in display order; anything that is not a
     * campaign is cast to InAppCreative by getItemId and getView.
     */
    private List<Object> items = new ArrayList<>();

    private final Context context;

    InAppTestAdapter(Context context, String inAppTestMessages, Logger logger)
    {
        this.context = context;

        try
        {
            InAppMessageParser inAppMessageParser = new InAppMessageParser(inAppTestMessages, Agent.getAppContext(), logger);
            List<InAppCampaign> campaigns = inAppMessageParser.getCampaigns();
            for (InAppCampaign campaign : campaigns)
            {
                items.add(campaign);
                List<InAppCreative> creatives = campaign.getCreatives();
                for (InAppCreative creative : creatives)
                {
                    // only creatives of type 0 are listed
                    if (creative.getType() == 0)
                    {
                        items.add(creative);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // The parser throws before the loop adds anything, so a parse failure leaves the list
            // empty and the view shows no rows.
            logger.logWithException(Logger.LogLevel.ERROR, "Exception while parsing in-apps for test mode.", e);
        }
    }

    private boolean isCampaign(Object item)
    {
        return item instanceof InAppCampaign;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two row kinds, matching getItemViewType: 0 for a campaign header, 1 for a creative.
        return 2;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        Object item = getItem(position);
        // The id comes from the campaign or creative object rather than from the position.
        return isCampaign(item) ? ((InAppCampaign) item).getId() : ((InAppCreative) item).getId();
    }

    @Override
    public int getItemViewType(int position)
    {
        Object item = items.get(position);
        // Because ListView only hands back a convertView of the same type, getView can build a
        // row's children once according to its kind and reuse them later.
        return isCampaign(item) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object item = getItem(position);
        View retval = convertView;

        // Builds the layout only for a fresh row; a recycled row already has the children for its
        // kind.
        if (retval == null)
        {
            LinearLayout linearLayout = new LinearLayout(context);
            retval = linearLayout;
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setOrientation(LinearLayout.VERTICAL);

            final float pixelDensity = context.getResources().getDisplayMetrics().density;
            // Converts 8dp to pixels with rounding, e.g. density 2.0 gives 16.5, which becomes 16
            // px; the horizontal padding is doubled to 32 px.
            int padding = (int) (8 * pixelDensity + 0.5f);
            container.setPadding(padding * 2, padding, padding * 2, padding);
            linearLayout.addView(container);

            TextView title = new TextView(context);
            // Ids 1 and 2 let findViewById locate the title and message in recycled rows; campaign
            // rows never add the message view.
            title.setId(1);
            TextView message = new TextView(context);
            message.setId(2);

            if (isCampaign(item))
            {
                container.setBackgroundColor(Color.LTGRAY);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setTextColor(Color.BLACK);
                title.setTypeface(Typeface.DEFAULT_BOLD);

                container.addView(title);
            }
            else
            {
                container.setBackgroundColor(Color.WHITE);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setTextColor(Color.BLACK);
                container.addView(title);
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                message.setTextColor(Color.BLACK);
                container.addView(message);
                // Creative rows are at least 50dp tall even when the message is hidden.
                container.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                        context.getResources().getDisplayMetrics()));
            }
        }

        // Text is set on every call, for new and recycled rows alike.
        TextView title = retval.findViewById(1);

        if (isCampaign(item))
        {
            InAppCampaign campaign = (InAppCampaign) item;
            // getItemId returns the campaign id as a long, which the %d format accepts.
            title.setText(String.format("%s (Campaign ID: %d)", campaign.getName(), getItemId(position)));
        }
        else
        {
            final InAppCreative creative = (InAppCreative) item;
            title.setText(String.format("Creative %s", creative.getName()));
            TextView message = retval.findViewById(2);
            String text = creative.getMessage();
            message.setText(text);
            // Hides the message when it is null or empty; the else branch must restore VISIBLE
            // because a recycled row may have been hidden earlier.
            if (TextUtils.isEmpty(text))
            {
                message.setVisibility(View.GONE);
            }
            else
            {
                message.setVisibility(View.VISIBLE);
            }
        }

        return retval;
    }
}
