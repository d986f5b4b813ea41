/*
 * Extends a settings checkbox so its description contains a tappable link. When tapped, the link
 * logs an event and opens WebViewActivity with the FAQ title and a voice FAQ URL from AppConfig.
 * All four constructors only pass through, so the preference can be inflated from XML with any
 * style arguments.
 */
package com.renlevik.android.sayhitranslate;

import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import app.metrics.MetricsLogger;

import com.renlevik.android.utils.AppConfig;
import com.renlevik.android.utils.SpanTextUtils;

public class OptOutCheckBoxPreference extends CheckBoxPreference {

    public OptOutCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    public OptOutCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
    }

    public OptOutCheckBoxPreference(Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    public OptOutCheckBoxPreference(Context context) {
        super( context );
    }

    @Override
    public void onBindViewHolder( PreferenceViewHolder holder ) {
        // Runs each time the row is bound, so the span and the text are rebuilt on every bind.
        super.onBindViewHolder( holder );

        // The row layout must contain opt_out_desc_text, or this view is null and setText fails.
        TextView optOutDescTextView = (TextView) holder.findViewById( R.id.opt_out_desc_text );

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick ( View widget ) {
                MetricsLogger.logEvent("Settings.FAQ Voice");
                Intent faqIntent = new Intent( getContext(), WebViewActivity.class);
                faqIntent.putExtra("toolbarTitle", getContext().getString(R.string.faq_fragment_title));
                faqIntent.putExtra("url", AppConfig.getValue("sayhi_faq_voice_url"));
                getContext().startActivity(faqIntent);
            }
        };

        String descriptionText = getContext().getString( R.string.settings_opt_out_desc );
        // makeClickableSpan receives the full description and the link phrase, and attaches
        // clickableSpan to that phrase.
        optOutDescTextView.setText( SpanTextUtils.makeClickableSpan( descriptionText,
                getContext().getString( R.string.settings_opt_out_desc_link ), clickableSpan ) );
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        optOutDescTextView.setMovementMethod( LinkMovementMethod.getInstance() );
    }
}
