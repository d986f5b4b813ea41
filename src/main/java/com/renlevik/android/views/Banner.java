/*
 * Shows a banner chosen by BannerManager as a view that slides in from the top. The order of calls
 * is loadBanner(mode), which picks the banner and binds its text, colors and links, then show or
 * showDelayed. Showing records the banner as used, logs a metric and schedules an automatic
 * dismiss. dismiss slides the view out and raises BannerManager's cooldown when the user closed
 * it, or lowers it otherwise. The banner field is shared by all of these and by the click
 * handlers, which read its label when tapped.
 */
package com.renlevik.android.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.metrics.MetricsLogger;

import com.renlevik.android.dataobjects.ClientBanner;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.utils.BannerManager;

import java.util.HashMap;
import java.util.Map;

public class Banner extends RelativeLayout {
    /**
     * Null until loadBanner runs; while it is null, show does nothing and bindBanner hides the
     * view.
     */
    private ClientBanner banner;

    private ImageButton closeButton;
    private TextView bannerText;

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Banner(Context context) {
        super(context);
        init(context);
    }

    public void show() {

        if (banner == null)
            return;

        BannerManager.disable();

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);

        this.setVisibility(View.VISIBLE);

        this.startAnimation(anim);

        // 3,600,000 ms is 60 minutes, after which the banner dismisses itself as a non-user
        // dismissal.
        dismissDelayed(3600000);

        // Stores the label so this banner counts as used.
        SayHiPreferences.addUsedBanner(banner.getLabel());

        Map<String, String> attributes = new HashMap();
        attributes.put("banner", banner.getLabel());

        MetricsLogger.logEventWithAttributes("Show Banner", attributes);

    }

    public void showDelayed(int millis) {
        // Posting to the main looper makes show run on the UI thread, whatever thread showDelayed
        // is called from.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, millis);
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public void dismiss(boolean byUser) {
        // A banner that is already hidden returns early, so the one-hour timer firing after the
        // user closed it does not change the cooldown a second time.
        if (this.getVisibility() == View.GONE)
            return;

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the slide-out ends, so the animation stays visible
                // while it plays.
                Banner.this.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        this.startAnimation(anim);

        // A close-button tap raises the cooldown; the timer and link taps lower it.
        if (byUser)
            BannerManager.increaseCooldown();
        else
            BannerManager.decreaseCooldown();
    }

    public void dismissDelayed(int millis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss(false);
            }
        }, millis);
    }

    public void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added as a child of this view.
        View view = inflater.inflate(R.layout.fragment_banner, null);

        // A clickable view consumes its touches, so taps on the banner do not reach views behind
        // it.
        this.setClickable(true);

        this.addView(view);

        closeButton = view.findViewById(R.id.close_button);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);

                Map<String, String> attributes = new HashMap();
                // Reads the banner that is bound at the moment of the tap.
                attributes.put("banner", banner.getLabel());
                MetricsLogger.logEventWithAttributes("Dismiss Banner", attributes);
            }
        });

        bannerText = view.findViewById(R.id.banner_text);

        // Starts hidden; only show makes it visible.
        this.setVisibility(GONE);
    }

    public void bindBanner() {

        if (banner == null) {
            this.setVisibility(GONE);
            return;
        }

        // Plain text first; when the banner has links, it is replaced below with parsed HTML.
        bannerText.setText(banner.getText());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Text shrinks or grows between 4 and 32 dp in 1 dp steps to fit; API 26 and later use
            // the platform method, older releases the compat one.
            bannerText.setAutoSizeTextTypeUniformWithConfiguration(4, 32, 1, TypedValue.COMPLEX_UNIT_DIP);
        }
        else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(bannerText, 4, 32, 1, TypedValue.COMPLEX_UNIT_DIP);
        }

        // A color of 0 counts as unset and leaves the layout's color. For example, 0xFF336699
        // becomes "#ff336699" before parsing.
        if (banner.getTextColor() != 0)
            bannerText.setTextColor(Color.parseColor("#" + Integer.toHexString(banner.getTextColor())));

        if (banner.getBannerColor() != 0)
            bannerText.setBackgroundColor(Color.parseColor("#" + Integer.toHexString(banner.getBannerColor())));

        if (banner.getCloseColor() != 0)
            closeButton.setColorFilter(Color.parseColor("#" + Integer.toHexString(banner.getCloseColor())));

        if (banner.isHasLink()) {

            bannerText.setClickable(true);
            // LinkMovementMethod is what makes ClickableSpans respond to taps.
            bannerText.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml turns anchor tags into URLSpans, which the helpers below replace.
            bannerText.setText(Html.fromHtml(banner.getText()));
            // Links take the text color, so they match the banner's text.
            bannerText.setLinkTextColor(bannerText.getCurrentTextColor());

            if (banner.isShareLink())
                applyShareLinkSpans(bannerText, banner.isUnderlineLink());
            else
                applyOpenLinkSpans(bannerText, banner.isUnderlineLink());
        }
    }

    public void loadBanner(int mode) {
        banner = BannerManager.pickBanner(mode);
        bindBanner();
    }

    /**
     * Replaces each URLSpan with a ClickableSpan over the same range. A tap dismisses the banner,
     * logs "Use Banner" and opens a share chooser that sends the link's URL as plain text.
     */
    private void applyShareLinkSpans(TextView textView, boolean underline) {

        SpannableString current = new SpannableString(textView.getText());
        URLSpan[] annotations = current.getSpans(0, current.length(), URLSpan.class);

        for (URLSpan annotation : annotations) {
            int start = current.getSpanStart(annotation);
            int end = current.getSpanEnd(annotation);

            // The original span is removed so that only the replacement handles the tap.
            current.removeSpan(annotation);

            final String url = annotation.getURL();

            current.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    dismiss(false);

                    Map<String, String> attributes = new HashMap();
                    attributes.put("banner", banner.getLabel());
                    MetricsLogger.logEventWithAttributes("Use Banner", attributes);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    sendIntent.setType("text/plain");

                    Intent shareIntent = Intent.createChooser(sendIntent, "Share HelloApp");
                    getContext().startActivity(shareIntent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Underlining follows the banner's flag rather than the default link style.
                    ds.setUnderlineText(underline);
                }
            }, start, end, 0);
        }

        // The rebuilt copy has to be set back; until then the TextView still holds the old spans.
        textView.setText(current);
    }

    /**
     * Works like applyShareLinkSpans, but a tap opens the URL with an ACTION_VIEW intent.
     */
    private void applyOpenLinkSpans(TextView textView, boolean underline) {

        SpannableString current = new SpannableString(textView.getText());
        URLSpan[] annotations = current.getSpans(0, current.length(), URLSpan.class);

        for (URLSpan annotation : annotations) {
            int start = current.getSpanStart(annotation);
            int end = current.getSpanEnd(annotation);

            current.removeSpan(annotation);

            final String url = annotation.getURL();

            current.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    dismiss(false);

                    Map<String, String> attributes = new HashMap();
                    attributes.put("banner", banner.getLabel());
                    MetricsLogger.logEventWithAttributes("Use Banner", attributes);

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(browserIntent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(underline);
                }
            }, start, end, 0);
        }

        textView.setText(current);
    }
}
