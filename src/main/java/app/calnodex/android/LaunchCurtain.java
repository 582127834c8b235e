package app.calnodex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

/**
 * An opaque canvas with the splash icon drawn over the window until the
 * web app asks to hide it, then faded out.
 */
final class LaunchCurtain {
    private static final long FADE_MS = 220;
    // Hides the curtain even if the web app never asks.
    private static final long SAFETY_TIMEOUT_MS = 6000;

    private final Activity activity;
    private final View decor;
    private final CurtainDrawable curtainDrawable;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean hiding = false;
    private boolean gone = false;

    // Keeps the curtain sized to the decor view.
    private final View.OnLayoutChangeListener layoutListener =
            (v, l, t, r, b, ol, ot, or, ob) -> onDecorLayout(v, r - l, b - t);

    LaunchCurtain(Activity activity) {
        this.activity = activity;
        decor = activity.getWindow().getDecorView();
        int canvas = ContextCompat.getColor(activity, R.color.canvas);
        Drawable icon = ContextCompat.getDrawable(activity, R.drawable.splash_icon);
        curtainDrawable = new CurtainDrawable(
                canvas, icon, activity.getResources().getDisplayMetrics().density);
        // Size the curtain to the real display now: the decor view may not
        // be laid out yet on first draw.
        Rect screen = windowBounds(activity);
        // Takes the larger of each dimension, so an already laid-out decor view wider than the
        // reported display still gets covered.
        curtainDrawable.setBounds(0, 0,
                Math.max(decor.getWidth(), screen.width()),
                Math.max(decor.getHeight(), screen.height()));
        // An overlay is drawn after the decor view and all its children, so the curtain sits above
        // the WebView without changing the layout.
        decor.getOverlay().add(curtainDrawable);
        decor.addOnLayoutChangeListener(layoutListener);
        // Passing null takes the short-delay path in hide. If the web app already asked, the
        // hiding flag makes this a no-op.
        main.postDelayed(() -> hide(null), SAFETY_TIMEOUT_MS);
    }

    /** Keep the curtain covering the whole window as the decor view resizes. */
    private void onDecorLayout(View v, int width, int height) {
        curtainDrawable.setBounds(0, 0, width, height);
        v.invalidate();
    }

    /** Real display bounds of the window. */
    private static Rect windowBounds(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect b = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            return new Rect(0, 0, b.width(), b.height());
        }
        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        return new Rect(0, 0, m.widthPixels, m.heightPixels);
    }

    /**
     * Hides the curtain once (on the main thread): waits for the WebView's
     * visual state callback, or a bounded delay, then fades out on the next
     * frame.
     */
    void hide(WebView webView) {
        main.post(() -> {
            // Both flags are read and set only on the main thread, so the plugin call and the
            // safety timeout together start at most one fade.
            if (hiding || gone) return;
            hiding = true;
            if (webView != null && WebViewFeature.isFeatureSupported(
                    WebViewFeature.VISUAL_STATE_CALLBACK)) {
                // Both the visual state callback and the 600 ms timer call onComposited. Whichever
                // comes first wins. An array is used because the lambda can only capture a final
                // reference.
                final boolean[] fired = {false};
                Runnable onComposited = () -> {
                    if (fired[0]) return;
                    fired[0] = true;
                    Choreographer.getInstance().postFrameCallback(t -> fade());
                };
                // The request id 1 is never checked; any callback counts.
                WebViewCompat.postVisualStateCallback(webView, 1,
                        requestId -> onComposited.run());
                // Bounded wait in case the callback never fires.
                main.postDelayed(onComposited, 600);
            } else {
                // No visual state callback: fade after a short delay.
                main.postDelayed(this::fade, 120);
            }
        });
    }

    private void fade() {
        ValueAnimator animator = ValueAnimator.ofInt(255, 0);
        animator.setDuration(FADE_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            // Animates 255 down to 0 over FADE_MS. The curtain is taken out of the overlay only
            // when the animation ends.
            curtainDrawable.setAlpha((Integer) a.getAnimatedValue());
            decor.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                remove();
            }
        });
        animator.start();
    }

    private void remove() {
        // Guards against a second removal of the overlay and listener.
        if (gone) return;
        gone = true;
        decor.removeOnLayoutChangeListener(layoutListener);
        decor.getOverlay().remove(curtainDrawable);
        decor.invalidate();
    }

    /** Opaque canvas + centred icon; alpha drives the fade-out. */
    private static final class CurtainDrawable extends Drawable {
        private final int color;
        private final Drawable icon;
        private final int iconPx;
        private int alpha = 255;

        CurtainDrawable(int color, Drawable icon, float density) {
            this.color = color;
            this.icon = icon;
            // The icon is 288 dp square, e.g. density 2.75 gives 792 px.
            this.iconPx = Math.round(288 * density);
        }

        @Override
        public void draw(Canvas canvas) {
            // Replaces the colour's own alpha byte with the current alpha, e.g. alpha 128 gives
            // 0x80RRGGBB.
            canvas.drawColor((color & 0x00FFFFFF) | (alpha << 24));
            if (icon != null) {
                int cx = getBounds().centerX();
                int cy = getBounds().centerY();
                // Halving rounds down, so an odd size loses a pixel: 793 gives 396 on each side,
                // 792 wide.
                icon.setBounds(cx - iconPx / 2, cy - iconPx / 2,
                        cx + iconPx / 2, cy + iconPx / 2);
                icon.setAlpha(alpha);
                icon.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Reports opaque only at full alpha, so the views underneath show through once fading
            // starts.
            return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
        }
    }
}
