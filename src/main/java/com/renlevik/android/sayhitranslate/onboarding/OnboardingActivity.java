/*
 * Runs the first onboarding screen: it picks a welcome or upgrade layout and configures the bottom
 * button from intent extras. When animation is on, it first hides the content views. On the first
 * window focus it plays a chained intro: the splash container slides toward the top by changing
 * its vertical bias, then the welcome text, three tips and the button each fade and slide in, one
 * after another. When animation is off, the splash is pinned in its final place at once. The
 * button either closes this screen or moves on to the native-language screen.
 */
package com.renlevik.android.sayhitranslate.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.metrics.MetricsLogger;

import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.utils.DialogHelper;

public class OnboardingActivity extends AppCompatActivity {

    /**
     * Launch options, read from intent extras in onCreate. animate also gates onWindowFocusChanged
     * and is cleared once the intro has started.
     */
    private boolean newUser;
    private boolean animate;
    private boolean buttonClosesActivity;
    private int buttonTextId;
    
    /**
     * Puts every view that the intro reveals into its hidden starting state. It runs from onCreate
     * so nothing shows before the intro, and again just before the animation chain starts.
     */
    private void hideViews() {
        TextView welcome = findViewById(R.id.welcomeTextView);
        View tip1 = findViewById(R.id.tip1Layout);
        View tip2 = findViewById(R.id.tip2Layout);
        View tip3 = findViewById(R.id.tip3Layout);
        View nextButton = findViewById(R.id.nextBtn);

        // Alpha is reset to 1 so the view's own alpha cannot dim the result; the AlphaAnimation in
        // createSlideAnimation then controls the fade on its own.
        welcome.setVisibility(View.INVISIBLE);
        welcome.setAlpha(1f);

        tip1.setVisibility(View.INVISIBLE);
        tip1.setAlpha(1f);
        tip2.setVisibility(View.INVISIBLE);
        tip2.setAlpha(1f);
        tip3.setVisibility(View.INVISIBLE);
        tip3.setAlpha(1f);

        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setAlpha(1f);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity first; the transition override applies only
        // to a pending exit, so it has to follow the finish.
        super.onBackPressed();

        // Override the back transition
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MetricsLogger.logEvent("onboarding.Start");

        super.onCreate(savedInstanceState);
        Log.d("OnboardingActivity", "OnboardingActivity onCreate() called");

        final Intent intent = getIntent();
        // If an extra is missing, the defaults give a new user, an animated intro, a button that
        // continues to the native-language screen, and the btn_next label.
        this.newUser = intent.getBooleanExtra("newUser", true);
        this.animate = intent.getBooleanExtra("animate", true);
        this.buttonClosesActivity = intent.getBooleanExtra("buttonClosesActivity",false);
        this.buttonTextId = intent.getIntExtra("buttonTextId", R.string.btn_next);

        // Set content view based on whether this is a new user or one upgrading from an older version
        if(newUser){
            setContentView(R.layout.activity_onboarding);
        }
        else{
            setContentView(R.layout.activity_onboarding_upgrade);
        }

        // play animation or prepare for opening animation
        if(animate){
            // Views are hidden here, before the first draw; onWindowFocusChanged reveals them once
            // the window has focus.
            hideViews();
        }
        else{
            ConstraintLayout splashContainer = findViewById(R.id.onboarding_splash_container);

            // Adjust the splash container's constraints
            ConstraintLayout constraintLayout = findViewById(R.id.constraintLayout);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            // With the bottom constraint cleared, the splash keeps only its top anchor, so
            // vertical bias no longer moves it. It sits at the top, as it would after the bias
            // animation.
            constraintSet.clear(splashContainer.getId(), ConstraintSet.BOTTOM);
            constraintSet.applyTo(constraintLayout);

            // manage invisible view space on smaller screens
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Pixel height is converted to dp. For example, 1600 px at density 3.0 gives (1600 -
            // 0.5) / 3 ≈ 533 dp, which is under 580, so the splash is removed. 1920 px gives about
            // 640 dp, so it stays.
            float heightDp = (metrics.heightPixels - 0.5f) / metrics.density;
            if (heightDp < 580) {
                splashContainer.setVisibility(View.GONE);
            }
        }

        // OnClick button action
        Button nextBtn = findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing mode plays the same slide-down exit as the back button. Otherwise the
                // native-language screen opens and this one finishes.
                if(buttonClosesActivity){
                    finish();
                    // Override the back transition
                    overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
                }
                else {
                    final Intent intent = new Intent(getApplicationContext(), DialogHelper.nativeLanguageClass);
                    // NEW_TASK is set because the intent is started from the application context.
                    // CLEAR_TOP removes any copy of the target activity that is already on the
                    // stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // buttonTextId is a string resource id, so a caller must pass a valid resource or setText
        // will throw.
        nextBtn.setText(buttonTextId);

        if(newUser) {
            MetricsLogger.logScreen("Onboarding Welcome");
        }
        else {
            MetricsLogger.logScreen("Onboarding Upgrade");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ConstraintLayout splashContainer = findViewById(R.id.onboarding_splash_container);
        final TextView welcome = findViewById(R.id.welcomeTextView);
        final View tip1 = findViewById(R.id.tip1Layout);
        final View tip2 = findViewById(R.id.tip2Layout);
        final View tip3 = findViewById(R.id.tip3Layout);
        final View nextButton = findViewById(R.id.nextBtn);

        // Runs only on a focus gain while animate is true; animate is cleared below, so the intro
        // plays once per activity instance.
        if (hasFocus && animate) {
            hideViews();

            // Next button
            final AnimationSet nextBtnAnim = createSlideAnimation(nextButton, 400, 40);
            nextBtnAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // tip 3
            final AnimationSet tip3Anim = createSlideAnimation(tip3, 400);
            tip3Anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    nextButton.startAnimation(nextBtnAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // tip 2
            final AnimationSet tip2Anim = createSlideAnimation(tip2, 400);
            tip2Anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tip3.startAnimation(tip3Anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // Tip 1
            final AnimationSet tip1Anim = createSlideAnimation(tip1, 400);
            tip1Anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tip2.startAnimation(tip2Anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // Welcome title
            final AnimationSet welcomeAnim = createSlideAnimation(welcome, 400);
            welcomeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tip1.startAnimation(tip1Anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // start with splash animation so everything can unfold from there
            // Moves the splash from its current params.verticalBias to 0 over 750 ms; fillAfter holds the end
            // value.
            final Animation splashAnim = new BiasAnimation(splashContainer, 0.0f);
            splashAnim.setDuration(750);
            splashAnim.setFillAfter(true);
            splashAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Forces a layout pass after the last bias frame, so the welcome text animates
                    // from its final position.
                    ConstraintLayout constraintLayout = findViewById(R.id.constraintLayout);
                    constraintLayout.requestLayout();

                    welcome.startAnimation(welcomeAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float heightDp = (metrics.heightPixels - 0.5f) / metrics.density;
            // On short screens (under 580 dp) the splash also fades out over the same 750 ms while
            // its bias animates. It is then set to GONE to free its space.
            if (heightDp < 580) {
                splashContainer.animate()
                        .alpha(0f)
                        .setDuration(750)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                splashContainer.setVisibility(View.GONE);
                            }
                        });
            }

            splashContainer.startAnimation(splashAnim);
            // Clearing the flag stops a later focus gain, such as returning from another window,
            // from hiding the views and replaying the intro.
            animate = false;
        }
    }

    /**
     * Uses a default slide distance of 50 px.
     */
    private AnimationSet createSlideAnimation(View v, int duration) { return createSlideAnimation(v, duration, 50); }
    private AnimationSet createSlideAnimation(View v, int duration, int distance) {
        // The slide never starts further away than the view's own height. A 30 px view with
        // distance 50 starts 30 px below; a 100 px view starts 50 px below.
        int dist = Math.min(v.getHeight(), distance);

        // The Y offsets are absolute pixels: the view starts dist px below its place and ends at
        // offset 0.
        TranslateAnimation anim = new TranslateAnimation(0, 0, dist, 0);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setFillAfter(true);
        alphaAnim.setDuration(duration);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is made visible only when its fade starts. Until then it stays
                // invisible from hideViews while earlier steps of the chain play.
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // Passing true makes both animations share one interpolator. fillAfter on the set keeps
        // the final, fully shown state after it ends.
        AnimationSet anims = new AnimationSet(true);
        anims.addAnimation(anim);
        anims.addAnimation(alphaAnim);
        anims.setFillAfter(true);

        return anims;
    }

    /**
     * Animates params.verticalBias on the target's ConstraintLayout params between two values, requesting a
     * layout every frame.
     */
    public class BiasAnimation extends Animation {

        /**
         * The target view must use ConstraintLayout.LayoutParams; the constructor and every frame
         * cast to that type.
         */
        View targetView;
        float endBias;
        float startBias;

        public BiasAnimation(View targetView, float finalBias) {
            this.targetView = targetView;
            this.endBias = finalBias;

            final ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams)targetView.getLayoutParams();
            // The start bias is read when the animation is built, not when it starts, so a bias
            // change between the two is ignored.
            this.startBias = params.verticalBias;
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation transformation)
        {
            // Linear interpolation, e.g. start 0.5, end 0.0, time 0.4 gives 0.5 + (0.0 − 0.5) ×
            // 0.4 = 0.3. Equal start and end values keep the bias constant.
            float bias = startBias != endBias ? startBias + (endBias - startBias)*interpolatedTime : startBias;
            final ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams)targetView.getLayoutParams();
            params.verticalBias = bias;
            // The layout params are changed directly instead of the Transformation, so each frame
            // needs a fresh layout to move the view.
            targetView.requestLayout();
        }

        @Override
        public void initialize(int width, int height,
                               int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that this animation changes the view's bounds, because it moves
            // the view through layout.
            return true;
        }
    }
}
