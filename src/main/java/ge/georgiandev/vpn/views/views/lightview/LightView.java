/*
 * Spawns rotating, scaling, fading image layers inside this frame at a fixed interval.
 * startAnimation posts tickRunnable, which calls addBokeh and reposts itself. addBokeh takes a
 * recycled layer or inflates one, rotates and tints it, adds it behind existing children and
 * starts an AnimatorSet whose end removes the view and queues it for reuse. Timing fields come
 * from configureTiming, which the constructor reaches through setAnimationParams. maxLayers caps
 * how many children may be on screen at once.
 */
package ge.georgiandev.vpn.views.views.lightview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import ge.georgiandev.vpn.R;

import java.util.LinkedList;
import java.util.Queue;

public class LightView extends FrameLayout {
    public static int TYPE_ONE = 1;
    public static int STATE_CONNECTING = 2;
    public static int STATE_CONNECTED = 3;
    public static int STATE_ERROR = 4;
    private static int[] PALETTE_GRAY =
            {0xFF737E8A, 0xFF818D9B, 0xFF909DAC};
    private static int[] PALETTE_BLUE =
            {0xFF163285, 0xFF0F52BA, 0xFF0E4D94, 0xFF000080, 0xFF111E6C};
    private static int[] PALETTE_WARM =
            {0xFFED1C24, 0xFFFF4E55};


    public int interval; // 최소 간격.
    private int duration; // 보케 한마리의 duration.
    private int fadeInDuration;
    private int fadeOutDuration;
    private float minScale;
    private float maxScale;
    private float rotationStep;
    private float rotationRange;
    private int maxLayers;

    private static Interpolator INTERPOLATOR = new LinearInterpolator();

    private boolean colorEnabled;

    private boolean running;

    public int type;
    /**
     * The runnable reads interval on each repost, so a changed interval applies from the next
     * tick.
     */
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            addBokeh();
            // Reschedules itself every interval milliseconds until stopAnimation() removes the pending
            // callback.
            postDelayed(tickRunnable, interval);
        }
    };

    public Queue<ImageView> recycledLayers = new LinkedList<>();

    /**
     * Counts only freshly inflated layers; recycled ones do not increment it.
     */
    private int createdLayers = 0;

    public LightView(Context context) {
        this(context, null);
    }

    public LightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With these values: interval 1290 ms, duration 2820 ms, fade-in 0, fade-out roughly 1530
        // ms, rotation 45 × 0.51 = 22.95°, scale 0.6 to 1.35, and maxLayers ceil(2820/1290)+1 = 4.
        setAnimationParams(1.29f, 0.51f, 2.82f, 1.35f, 1.2f);
    }

    private Animator createAnimator(final ImageView layer) {
        return createAnimator(layer, maxScale);
    }

    private Animator createAnimator(final ImageView layer, float maxScale) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(layer, "scaleX", minScale, maxScale).setDuration((long) duration);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(layer, "scaleY", minScale, maxScale).setDuration((long) duration);
        scaleXAnimator.setInterpolator(INTERPOLATOR);
        scaleYAnimator.setInterpolator(INTERPOLATOR);
        ObjectAnimator alphaInAnimator = ObjectAnimator.ofFloat(layer, "alpha", 0f, 1f).setDuration((long) fadeInDuration);
        alphaInAnimator.setInterpolator(INTERPOLATOR);
        ObjectAnimator alphaOutAnimator = ObjectAnimator.ofFloat(layer, "alpha", 1f, 0f).setDuration((long) fadeOutDuration);
        alphaOutAnimator.setInterpolator(INTERPOLATOR);
        // The starting angle is read from the layer now, so createLayer must set the layer's
        // rotation before this animator is built.
        float currentRotation = layer.getRotation();
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(layer, "rotation", currentRotation, currentRotation + rotationRange).setDuration((long) duration);
        rotationAnimator.setInterpolator(INTERPOLATOR);
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, rotationAnimator, alphaInAnimator);
        // The fade-out is delayed by duration minus fadeOutDuration, so it ends with the scale and
        // rotation; e.g. 2820 − 1530 = 1290 ms.
        animatorSet.play(alphaOutAnimator).after(duration - fadeOutDuration);
        animatorSet.setTarget(layer);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the view frees a maxLayers slot; the queued view is reset in
                // getNewLayer before reuse.
                removeView(layer);
                recycledLayers.offer(layer);
            }
        });
        return animatorSet;

    }

    public void setAnimationParams(float minIntervalInSeconds, float rotationRatio, float durationInSeconds, float maxScale, float maxLayerRatio) {
        // Converts seconds to milliseconds; the fade-out covers the part of the duration after the
        // first interval, and the fade-in is zero.
        configureTiming((int) (minIntervalInSeconds * 1000), (int) (durationInSeconds * 1000),
                0, (int) ((durationInSeconds - minIntervalInSeconds) * 1000),
                rotationRatio, 0.6f, maxScale, maxLayerRatio);
    }

    private int degreeOffset = 0;

    public void configureTiming(int intervalInMillis, int durationInMillis, int fadeInDurationInMillis, int fadeOutDurationInMillis, float rotationRatio,
                                float minScale, float maxScale, float maxLayerRatio) {
        interval = intervalInMillis;
        duration = durationInMillis;
        fadeInDuration = fadeInDurationInMillis;
        fadeOutDuration = fadeOutDurationInMillis;
        this.minScale = minScale;
        this.maxScale = maxScale;
        // Each new layer starts 45° further round than the previous one.
        rotationStep = (float) (1.0f / 8.0f * 360);
        rotationRange = 45f * rotationRatio;
        // One layer more than fit in one duration at the given interval, so a new layer can appear
        // while the oldest is still fading.
        maxLayers = (int) Math.ceil(durationInMillis / (float) intervalInMillis) + 1;
    }

    public void startAnimation() {
        if (!running) {
            running = true;
            // Clearing any pending tick first keeps a single tick chain from being scheduled
            // twice.
            removeCallbacks(tickRunnable);
            post(tickRunnable);
        }
    }

    public void addBokeh() {
        // When the cap is reached this tick adds nothing, and the next tick tries again.
        if (canAddLayer()) {
            ImageView layer = createLayer(colorEnabled);
            // Uses an animator stored as the view's tag when present, otherwise builds a new one
            // for this layer.
            Animator animator = (Animator) layer.getTag();
            if (animator == null) {
                animator = createAnimator(layer);
            }
            animator.start();
        }
    }

    public void stopAnimation() {
        if (running) {
            running = false;
            // Layers already animating still run to their end and are recycled.
            removeCallbacks(tickRunnable);
        }
    }

    private int colorIndex = 0;

    private int defaultColor = 0;

    public void setBokehColors(int[] colors) {

        if (colors == null || colors.length == 0) {
            // A null or empty array is passed to ErrorLogger rather than thrown.
            ErrorLogger.getInstance().log("LightView", new IllegalArgumentException("invalid bokeh colors"));
        }
    }


    private float getNextDegreeOffset() {
        float rotation = degreeOffset;
        degreeOffset += rotationStep;
        // Wraps back into 0–360, giving 0, 45, …, 315, then 0 again.
        if (degreeOffset >= 360f) {
            degreeOffset -= 360f;
        }
        return rotation;
    }

    private int getNextBokehColor() {
        int[] colors;
        // Type 1 uses gray, 2 and 3 use blue, and any other value uses the warm palette.
        if (type == TYPE_ONE) colors = PALETTE_GRAY;
        else if (type == STATE_CONNECTING) colors = PALETTE_BLUE;
        else if (type == STATE_CONNECTED) colors = PALETTE_BLUE;
        else colors = PALETTE_WARM;


        // colorIndex is shared across palettes, so after a switch from blue at index 4 to the
        // two-entry warm palette it resets to 0.
        if (colorIndex >= colors.length)
            colorIndex = 0;
        return colors[colorIndex++];
    }

    private ImageView createLayer(boolean colored) {
        ImageView layer = getNewLayer();
        int color;
        ViewCompat.setRotation(layer, getNextDegreeOffset());
        // Uncolored layers take defaultColor unless it is 0, in which case they stay untinted.
        if (colored) {
            color = getNextBokehColor();
            layer.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else if (defaultColor != 0)
            layer.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
        // Index 0 puts the new layer beneath the existing children, so older layers draw over it.
        addView(layer, 0);
        return layer;
    }

    private boolean canAddLayer() {
        return getChildCount() < maxLayers;
    }

    private ImageView getNewLayer() {
        ImageView view = recycledLayers.poll();
        if (view == null) {
            createdLayers++;
            // Inflated unattached, because createLayer attaches it with addView.
            view = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.bokeh_layer, this, false);
        } else {
            // Clears the tint, alpha and rotation left from the layer's last run before it is
            // reused.
            view.setColorFilter(0);
            ViewCompat.setAlpha(view, 1);
            ViewCompat.setRotation(view, 0);
        }
        return view;
    }

    public void setColorEnabled(boolean colorEnabled) {
        this.colorEnabled = colorEnabled;
    }

    public void setDefaultBokehColor(int color) {
        this.defaultColor = color;
    }

    public void setState(int currentPos) {
        // Takes effect for the next colored layer; layers already shown keep their tint.
        this.type = currentPos;
    }
}
