/*
 * Shows the first onboarding screen, either the welcome or the upgrade layout depending on the
 * launch intent, and sends the user on to the native-language screen or closes itself. When
 * animateIntro is set, onCreate hides the text views and onWindowFocusChanged plays the intro once
 * focus arrives. The logo first slides to the top by animating its constraint bias. Its end
 * listener then fades in the welcome text, each tip and the button, each starting from the
 * previous one's end. Otherwise onCreate builds the final layout directly. animateIntro is the
 * state the two callbacks share; it is cleared after the first run so the intro plays only once.
 */
package com.renlevik.android.sayhitranslate;

import android.content.Intent;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.metrics.MetricsLogger;
import com.renlevik.android.utils.DialogHelper;

import java.util.HashMap;

public class OnboardingActivity extends AppCompatActivity {
    /**
     * String resource used as the Next button label; it comes from the "buttonTextId" extra and
     * defaults to R.string.btn_next.
     */
    private int buttonTextResId;
    /**
     * Chooses between the welcome and upgrade layouts and sets the "type" attribute of the start
     * event.
     */
    private boolean isNewUser;
    /**
     * Read in onCreate to hide views up front, and in onWindowFocusChanged to decide whether to
     * play the intro; set to false once the intro has been started.
     */
    private boolean animateIntro;
    /**
     * When true, the Next button finishes this screen with a slide-down instead of opening the
     * native-language screen.
     */
    private boolean closesActivityOnButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OnboardingActivity", "OnboardingActivity onCreate() called");

        /////////////////////////////////////////////////
        // Set up activity
        Intent intent= getIntent();
        // Each missing extra falls back to a default, so a bare intent gives a new user, an
        // animated intro, a button that moves forward and the btn_next label.
        isNewUser= intent.getBooleanExtra("newUser", true);
        animateIntro= intent.getBooleanExtra("animate", true);
        closesActivityOnButton= intent.getBooleanExtra("buttonClosesActivity", false);
        buttonTextResId= intent.getIntExtra("buttonTextId", R.string.btn_next);

        // The code below looks up the same view ids whatever the branch, so both layouts have to
        // provide sayHiLogoImage, constraintLayout, welcomeTextView, tip1Layout to tip3Layout and
        // nextBtn.
        if (isNewUser) {
            setContentView(R.layout.activity_onboarding);
        } else {
            setContentView(R.layout.activity_onboarding_upgrade);
        }

        /////////////////////////////////////////////////
        // Initialize views
        if (animateIntro) {
            // The views are hidden here so they do not show fully drawn in the moment before the
            // window gains focus and the animation starts.
            hideIntroViews();
        } else {
            final ImageView logoImage= findViewById(R.id.sayHiLogoImage);
            final ConstraintLayout constraintLayout = findViewById(R.id.constraintLayout);

            // Drop the logo's bottom constraint so it sits at the top
            ConstraintSet constraintSet = new ConstraintSet();
            // Cloning copies every constraint currently in the layout, so only the logo's bottom
            // constraint is dropped when the set is applied.
            constraintSet.clone(constraintLayout);

            int signId= logoImage.getId();
            // With only the top constraint left, the logo sits at the top, where the animated path
            // also ends (bias 0.0).
            constraintSet.clear(signId, ConstraintSet.BOTTOM);
            constraintSet.applyTo(constraintLayout);

            // Hide the logo on short screens
            DisplayMetrics metrics= new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Converts the screen height to dp. For example, 1920 px at density 3.0 gives
            // (1919.5)/3 ≈ 639.8 dp, so the logo stays, while 1100 px at density 2.0 gives 549.75
            // dp, which is below 580, so the logo is removed from the layout.
            float heightDp= (metrics.heightPixels- 0.5f)/ metrics.density;
            if (heightDp < 580) logoImage.setVisibility(View.GONE);
        }



        /////////////////////////////////////////////////
        // Initialize interactions
        Button next= findViewById(R.id.nextBtn);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing uses the same slide-down exit as the back button, leaving the screen
                // underneath in place.
                if (closesActivityOnButton) {
                    finish();
                    overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
                } else {
                    Intent intent= new Intent(getApplicationContext(), DialogHelper.nativeLanguageClass);
                    // CLEAR_TOP removes any activities above an existing instance of the target,
                    // and this screen then finishes itself, so back does not return to onboarding.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

            }
        });
        next.setText(buttonTextResId);

        // The same start event is logged for both layouts, told apart only by the "type"
        // attribute.
        HashMap<String, String> params= new HashMap<>();
        if (isNewUser) {
            params.put("type", "Welcome");
        } else {
            params.put("type", "Upgrade");
        }
        MetricsLogger.logEventWithAttributes("Show Onboarding Start", params);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must run after super.onBackPressed() so the slide-down replaces the default exit
        // transition of the finishing activity.
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
    }

    /**
     * Makes the welcome text, the tips and the button invisible but keeps their alpha at full, so
     * each fade-in goes from 0 to full opacity. The logo stays visible because it is the first
     * thing animated.
     */
    private void hideIntroViews() {
        final ImageView logoImage= findViewById(R.id.sayHiLogoImage);
        final TextView welcome= findViewById(R.id.welcomeTextView);
        final View tip1= findViewById(R.id.tip1Layout);
        final View tip2= findViewById(R.id.tip2Layout);
        final View tip3= findViewById(R.id.tip3Layout);
        final View next= findViewById(R.id.nextBtn);
        float fFull= 1.0f;

        // Set up initial visibility and parameters
        welcome.setVisibility(View.INVISIBLE);
        welcome.setAlpha(fFull);
        tip1.setVisibility(View.INVISIBLE);
        tip1.setAlpha(fFull);
        tip2.setVisibility(View.INVISIBLE);
        tip2.setAlpha(fFull);
        tip3.setVisibility(View.INVISIBLE);
        tip3.setAlpha(fFull);
        next.setVisibility(View.INVISIBLE);
        next.setAlpha(fFull);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        final ImageView logoImage= findViewById(R.id.sayHiLogoImage);
        final TextView welcome= findViewById(R.id.welcomeTextView);
        final View tip1= findViewById(R.id.tip1Layout);
        final View tip2= findViewById(R.id.tip2Layout);
        final View tip3= findViewById(R.id.tip3Layout);
        final View next= findViewById(R.id.nextBtn);

        // Focus changes arrive on every gain and loss, for example around dialogs; the early
        // return on lost focus and the cleared flag keep the intro from running more than once.
        if (!hasFocus || !animateIntro) return;
        hideIntroViews();

        /////////////////////////////////////////////////
        // Create animations
        AnimationSet nextAnim= createSlideAnimation(next, 400, 40);
        nextAnim.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }
        );

        // The animations are built in reverse order because each listener starts the next
        // animation and can only reference a local that is already declared: tip3Anim must exist
        // before tip2Anim's listener refers to it.
        AnimationSet tip3Anim= createSlideAnimation(tip3, 400);
        tip3Anim.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    next.startAnimation(nextAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }
        );


        AnimationSet tip2Anim= createSlideAnimation(tip2, 400);
        tip2Anim.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tip3.startAnimation(tip3Anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }
        );

        AnimationSet tip1Anim= createSlideAnimation(tip1, 400);
        tip1Anim.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tip2.startAnimation(tip2Anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }
        );

        AnimationSet welcomeAnim= createSlideAnimation(welcome, 400);
        welcomeAnim.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tip1.startAnimation(tip1Anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }
        );

        // Moves the logo from its current vertical bias to 0.0, the top of its constraints, over
        // 750 ms. The rest of the chain starts only when this ends.
        ConstraintBiasAnimation signAnim= new ConstraintBiasAnimation(logoImage, 0.0f);
        signAnim.setDuration(750);
        signAnim.setFillAfter(true);
        signAnim.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ConstraintLayout cl= findViewById(R.id.constraintLayout);
                    // A layout pass on the parent once the bias has reached its final value lets
                    // the other views settle around the logo's new position before the welcome
                    // text fades in.
                    cl.requestLayout();

                    welcome.startAnimation(welcomeAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }
        );

        // Fade out the logo on short screens
        DisplayMetrics metrics= new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float heightDp= (metrics.heightPixels- 0.5f)/ metrics.density;
        // On short screens the logo also fades out, with the same 750 ms as the bias animation.
        // The end action sets it to GONE so its space is freed for the text.
        if (heightDp < 580) logoImage.animate().alpha(0.0f).setDuration(750).withEndAction(new Runnable() {
            @Override
            public void run() {
                logoImage.setVisibility(View.GONE);
            }
        });

        logoImage.startAnimation(signAnim);

        // From now on this method returns early, so later focus changes leave the finished layout
        // alone.
        animateIntro= false;
    }

    private AnimationSet createSlideAnimation(View v, int duration) {
        // Uses the standard rise of at most 50 pixels.
        return createSlideAnimation(v, duration, 50);
    }

    private AnimationSet createSlideAnimation(final View v, int duration, int offset) {
        // The rise is capped at the view's own height. A 30-pixel-tall view with offset 50 rises
        // 30 pixels, a 120-pixel view rises 50. A view that has not been laid out yet has height 0
        // and does not rise at all.
        float fRise= Math.min(v.getHeight(), offset);

        // Starts the view shifted down by fRise pixels and ends at its laid-out position, so it
        // appears to rise into place.
        TranslateAnimation rise= new TranslateAnimation(0, 0, fRise, 0);
        rise.setDuration(duration);
        rise.setFillAfter(true);
        rise.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }
        );

        AlphaAnimation fadeIn= new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setFillAfter(true);
        fadeIn.setDuration(duration);
        fadeIn.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The views begin INVISIBLE, so this line is what makes them appear. Because
                    // the alpha starts at 0, they appear without a flash.
                    v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }
        );

        // Passing true makes the set's interpolator apply to both children, which run together for
        // the same duration, so the rise and the fade stay in step.
        AnimationSet result= new AnimationSet(true);
        result.addAnimation(rise);
        result.addAnimation(fadeIn);
        // Fill-after on the set, as well as on each child, keeps the views at full opacity and in
        // their final place once the animation ends.
        result.setFillAfter(true);

        return result;
    }

    /**
     * Animates a view's vertical constraint bias from its current value to a target value.
     */
    public class ConstraintBiasAnimation extends Animation {
        View view;
        float startValue;
        float targetValue;

        /**
         * The start bias is read once, when the object is built. The cast requires the view to be
         * a direct child of a ConstraintLayout.
         */
        public ConstraintBiasAnimation(View view, float toBias) {
            this.view= view;
            targetValue= toBias;
            ConstraintLayout.LayoutParams params= (ConstraintLayout.LayoutParams) view.getLayoutParams();
            startValue= params.verticalBias;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Reports that this animation changes the view's bounds, which it does by editing its
            // layout params, not by transforming how it is drawn.
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float newBias= startValue;
            // Linear interpolation between the two biases. For example, with start 0.5 and target
            // 0.0 at interpolatedTime 0.4, the bias is 0.5 + (−0.5 × 0.4) = 0.3. When start and
            // target are equal the bias stays as it is.
            if (startValue != targetValue) newBias+= (targetValue- startValue)* interpolatedTime;

            ConstraintLayout.LayoutParams params= (ConstraintLayout.LayoutParams) view.getLayoutParams();
            params.verticalBias = newBias;
            // Each frame relayouts the view, so it really moves and its touch area moves with it,
            // not just its drawn image.
            view.requestLayout();
        }
    }
}
