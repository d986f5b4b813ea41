package com.renlevik.android.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.service.request.asr.AudioRequestFactory;

import com.renlevik.android.sayhitranslate.R;

import java.util.ArrayList;

public class RecordingAnimationCanvasView extends View
{
    /**
     * animateLevel addresses indices 0 to 5, so there must be at least six balls.
     */
    private ArrayList<Ball> balls = new ArrayList<>();

    private boolean ballsReversed;
    private Handler drawHandler;
    private Handler levelHandler;
    private final Paint paint = new Paint();
    private UserType userType;

    private Runnable invalidateRunnable;
    private Runnable levelRunnable;

    public enum UserType {UNKNOWN_USER, PRIMARY_USER, SECONDARY_USER}

    private StopListener stopListener = null;

    public StopListener getStopListener() {
        return stopListener;
    }

    /**
     * Handlers created with no looper bind to the constructing thread's looper, so both loops run
     * on that thread.
     */
    public RecordingAnimationCanvasView(Context context) {
        super(context);
        this.drawHandler = new Handler();
        this.levelHandler = new Handler();
        initView();
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public RecordingAnimationCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.drawHandler = new Handler();
        this.levelHandler = new Handler();
        initView();
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     * reference to a style resource that supplies default values for
     * the view. Can be 0 to not look for defaults.
     */
    public RecordingAnimationCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.drawHandler = new Handler();
        this.levelHandler = new Handler();
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecordingAnimationCanvasView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.drawHandler = new Handler();
        this.levelHandler = new Handler();
        initView();
    }

    /**
     * Draws every ball at its current position.
     *
     * @param canvas the canvas on which the balls will be drawn
     */
    @Override
    public void onDraw(Canvas canvas) {
        for (Ball ball:balls) {
            ball.draw(canvas);
        }
    }

    public void setStopListener(StopListener listener) {
        stopListener = listener;
    }

    protected void initView() {
        // Use a simple click listener for calling the stop method
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("RecordingAnimCanvasView","Manually stopped recording.");
                if (getStopListener() != null) {
                    // The listener runs before recording is stopped.
                    getStopListener().onStop();
                }
                AudioRequestFactory.stopRecording(true);
            }
        });

        // Create runnable which tells the canvas to invalidate at ~30FPS
        invalidateRunnable = new Runnable() {
            @Override
            public void run() {
                invalidate();
                // Reposts itself every 33 ms, about 30 frames per second, until stopRecording
                // removes it. Balls only animate while this loop runs, because animations advance
                // in draw.
                drawHandler.postDelayed(invalidateRunnable, 33);
            }
        };

        // Create runnable which tells updateLevel to update every 150ms
        levelRunnable = new Runnable() {
            @Override
            public void run() {
                updateLevel((float) AudioEnergyTracker.confidence);
                // Reposts itself every 150 ms until stopRecording removes it.
                levelHandler.postDelayed(levelRunnable, 150);
            }
        };

        // Create set of balls used for animating loudness
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);

        int numBalls = 6;
        for (int i = 0 ; i < numBalls ; i ++) {
            Ball ball = new Ball();
            // Width and height are still 0 before layout, so balls start at the origin until
            // startRecording places them.
            ball.position.x = this.getWidth() * 0.5f;
            ball.position.y = this.getHeight() * 0.5f;
            balls.add(ball);
        }
    }

    public void startRecording(UserType userType) {
        // Reset variables
        Configuration config = getResources().getConfiguration();
        this.userType = userType;
        // Spacing is twice the ball size. It is negative for the secondary user in left-to-right
        // layouts and for other users in right-to-left layouts, which reverses the row order.
        float dx  = (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)
                ? (balls.get(0).getBallSize() * 2.0f)*(userType == UserType.SECONDARY_USER ? -1 : 1)
                : (balls.get(0).getBallSize() * 2.0f)*(userType == UserType.SECONDARY_USER ? 1 : -1);
        int ballColor = ContextCompat.getColor(getContext(), R.color.sayHiBlue);
        if (userType == UserType.SECONDARY_USER) {
            ballColor = ContextCompat.getColor(getContext(), R.color.sayHiGreen);
        }

        // Determine balls intended final positions
        float centeredX = this.getWidth() / 2 - 2.5f * dx;
        PointF center;
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            center = (userType == UserType.SECONDARY_USER)
                    ? new PointF(this.getWidth()*0.75f, this.getHeight()/2)
                    : new PointF(this.getWidth()*0.25f, this.getHeight()/2);
        } else {
            center = (userType == UserType.SECONDARY_USER)
                    ? new PointF(this.getWidth()*0.25f, this.getHeight()/2)
                    : new PointF(this.getWidth()*0.75f, this.getHeight()/2);
        }

        for (int i = 0; i < balls.size(); i++) {
            Ball ball = balls.get(i);
            ball.paint = new Paint();
            ball.paint.setAntiAlias(true);
            ball.paint.setStyle(Paint.Style.FILL);
            if (userType != UserType.UNKNOWN_USER) {
                ball.paint.setColor(ballColor);
            } else {
                // With an unknown user, the first half of the balls is blue and the rest green.
                if (i < balls.size()/2 ) {
                    ball.paint.setColor(ContextCompat.getColor(getContext(), R.color.sayHiBlue));
                } else {
                    ball.paint.setColor(ContextCompat.getColor(getContext(), R.color.sayHiGreen));
                }
            }
            ball.position.y = center.y;
            ball.position.x = center.x;
            ball.paint.setAlpha(0);
            // Balls fade in from alpha 0 to 255 over 0.1 s. The delay is 0.6 s minus 0.1 s per
            // index, so ball 5 leaves after 0.1 s and ball 0 last at 0.6 s.
            ball.animateTo(new PointF(centeredX + dx * i, center.y), 255, 0.1f, (balls.size()*0.1f - i*0.1f));
        }

        // Start the canvas invalidation
        drawHandler.post(invalidateRunnable);

        // Start animating loudness
        levelHandler.postDelayed(levelRunnable, balls.size()*100L);
    }

    private void updateLevel(float value) {
        // Values up to 0.25 and NaN count as silence and drop the balls to the center line.
        if (value <= 0.25f || Float.isNaN(value)) {
            animateLevel(0.0f);
            // This is set after animateLevel's own toggle, so the next loud tick always starts
            // with balls moving up.
            ballsReversed = true;
        } else {
            animateLevel(value);
        }
    }

    public void stopRecording() {
        // Animate balls to their start position and make them invisible, on the side startRecording
        // used for the layout direction
        PointF center = new PointF(this.getWidth()*0.25f, this.getHeight()/2);
        boolean ltr = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
        if ((userType == UserType.SECONDARY_USER) == ltr) {
            center.x = this.getWidth()*0.75f;
        }
        for(Ball ball : balls) {
            ball.animateTo(center, 255, 0.1f, 0.0f);
        }
        // Keep animation going, then bring them back in invisible and from center "implosion style"
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Ball ball : balls) {
                    ball.animateTo(center, 0, 0.075f, 0.0f);
                }
            }
        }, 100);

        // Stop scheduled Runnables
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawHandler.removeCallbacks(invalidateRunnable);
            }
        }, 175);
        // Level updates stop at once, so none can replace the gathering animations.
        levelHandler.removeCallbacks(levelRunnable);
    }

    private void animateLevel(float level) {
        // The middle pair moves at full level, the next pair at 95 % and the outer pair at 50 %.
        // All six move the same way, and the direction alternates every tick.
        animateBall(balls.get(2), level, 0, ballsReversed);
        animateBall(balls.get(3), level, 0, ballsReversed);
        animateBall(balls.get(1), 0.95f*level, 0, ballsReversed);
        animateBall(balls.get(4), 0.95f*level, 0, ballsReversed);
        animateBall(balls.get(0), 0.5f*level, 0, ballsReversed);
        animateBall(balls.get(5), 0.5f*level, 0, ballsReversed);
        ballsReversed = !ballsReversed;
    }

    private void animateBall(Ball ball, float level, float delay, boolean reversed) {
        float center = this.getHeight()/2;
        // At level 1 the circle's edge touches the top or bottom of the view. With height 200 and
        // ball size 20, max is 90, so y is 10 or 190. Level 0.5 gives 55 or 145.
        float max = center - (ball.getBallSize()/2f);
        PointF finalPosition = new PointF(ball.position.x, ball.position.y);
        if (ball.animation != null) {
            // Keeps the x target of a running animation, such as the entrance, so level changes
            // only move balls vertically.
            finalPosition.x = ball.animation.endPosition.x;
        }
        if (reversed) {
            finalPosition.y = center - max*level*1.0f;
        } else {
            finalPosition.y = center + max*level*1.0f;
        }

        ball.animateTo(finalPosition, 255, 0.15f, 0.0f);
    }

    private class Ball {
        public Paint paint;
        public PointF position;

        public BallAnimation animation;

        public Ball() {
            paint = new Paint();
            position = new PointF();
        }

        public float getBallSize() {
            return getResources().getDimensionPixelSize(R.dimen.recording_ball_size);
        }

        public void animateTo(PointF point, int alpha, float duration, float delay) {
            // Replaces any running animation. The new one starts from the current position and
            // alpha, so there is no jump.
            animation = new BallAnimation(this.position, point, this.paint, alpha, duration, delay);
        }

        public void draw(Canvas canvas) {
            if (animation != null) {
                boolean keepAnimating = animation.advance();
                if (!keepAnimating) {
                    animation = null;
                }
            }
            canvas.drawCircle(position.x, position.y, getBallSize()/2, paint);
        }
    }

    private class BallAnimation {
        public PointF position;
        public Paint paint;

        private PointF startPosition;
        private PointF endPosition;

        private int startAlpha;
        private int endAlpha;

        private long startTime;
        private long delayMs;
        private long durationMs;

        public BallAnimation(PointF startPosition, PointF endPosition, Paint paint, int endAlpha, float duration, float delay) {
            startTime = System.currentTimeMillis();
            delayMs = (long)(delay*1000);
            durationMs = (long)(duration*1000);
            // This aliases the ball's own PointF, and paint is the ball's Paint, so advance moves
            // and fades the ball in place. startPosition is a copy.
            position = startPosition;
            this.startPosition = new PointF(position.x, position.y);
            this.endPosition = endPosition;
            this.paint = paint;
            this.startAlpha = paint.getAlpha();
            this.endAlpha = endAlpha;
        }

        public boolean advance() {
            long time = System.currentTimeMillis();
            // Returns true without changes while the delay has not passed.
            if (time > (this.startTime + this.delayMs)) {
                float progress = (float) (time - (this.startTime + this.delayMs)) / durationMs;
                if (progress >= 1.0f) {
                    // Snaps to the exact end values, then reports completion so draw drops the
                    // animation.
                    position.x = startPosition.x + (endPosition.x - startPosition.x);
                    position.y = startPosition.y + (endPosition.y - startPosition.y);

                    paint.setAlpha(endAlpha);

                    return false;
                } else {
                    position.x = startPosition.x + ((endPosition.x - startPosition.x) * progress);
                    position.y = startPosition.y + ((endPosition.y - startPosition.y) * progress);

                    paint.setAlpha((int)(startAlpha + ((endAlpha - startAlpha) * progress)));

                    return true;
                }
            } else {
                return true;
            }
        }
    }

    public interface StopListener {
        void onStop();
    }
}
