/*
 * Checks that createCircularReveal works only for a view whose parent is a reveal layout, and that
 * it goes through that parent's ViewRevealManager. With a manager that overrides the native
 * animator, the call returns an ObjectAnimator. Unless LAYER_TYPE_NONE is requested, its
 * LayerTypeListener switches the child to a software layer while the animation runs. The manager's
 * transform reports clipping only during the animation.
 */
package com.quavorio.smartlink.hts.ui.animation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.quavorio.smartlink.hts.ui.animation.widget.RevealFrameLayout;
import com.quavorio.smartlink.hts.ui.animation.widget.RevealLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewAnimationUtilsTest {

    @Test
    public void circularRevealIsBuiltThroughTheParentsRevealManager() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout plain = new FrameLayout(activity);
        View loose = new View(activity);
        plain.addView(loose);
        // A plain FrameLayout parent must make the call throw IllegalArgumentException.
        try {
            ViewAnimationUtils.createCircularReveal(loose, 0, 0, 0, 10);
            fail("parent is no RevealViewGroup");
        } catch (IllegalArgumentException expected) {
        }

        RevealLinearLayout linear = new RevealLinearLayout(activity);
        View label = new View(activity);
        linear.addView(label, 100, 100);
        activity.setContentView(linear);
        // With the layout's default manager the result is some other Animator, not an
        // ObjectAnimator.
        assertFalse(ViewAnimationUtils.createCircularReveal(label, 0, 0, 0, 10) instanceof ObjectAnimator);

        RevealFrameLayout parent = new RevealFrameLayout(activity);
        View child = new View(activity);
        parent.addView(child, 100, 100);
        activity.setContentView(parent);
        // Returning true here is what makes the later calls produce an ObjectAnimator, which the
        // cast on the five-argument call relies on.
        ViewRevealManager manager = new ViewRevealManager() {
            @Override
            public boolean overrideNativeAnimator() {
                return true;
            }
        };
        parent.setViewRevealManager(manager);
        // Passing LAYER_TYPE_NONE as the last argument leaves the layer type alone, so no
        // LayerTypeListener is attached.
        assertFalse(hasLayerTypeListener(
                ViewAnimationUtils.createCircularReveal(child, 50, 50, 0, 80, View.LAYER_TYPE_NONE)));

        ObjectAnimator reveal = (ObjectAnimator) ViewAnimationUtils.createCircularReveal(child, 50, 50, 0, 80);
        assertTrue(hasLayerTypeListener(reveal));
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // The manager does not transform the canvas before start, does so while running, and stops
        // again once the animation ends.
        assertFalse(manager.transform(canvas, child));
        reveal.setDuration(100);
        reveal.start();
        assertEquals(View.LAYER_TYPE_SOFTWARE, child.getLayerType());
        assertTrue(manager.transform(canvas, child));
        // 200 ms of virtual time outlasts the 100 ms duration, so the animator has ended at its
        // end radius of 80 and the listener has set the layer type back to none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(80f, (Float) reveal.getAnimatedValue(), 0f);
        assertEquals(View.LAYER_TYPE_NONE, child.getLayerType());
        assertFalse(manager.transform(canvas, child));
    }

    private static boolean hasLayerTypeListener(Animator animator) {
        // getListeners gives null until a listener is added, hence the check.
        if (animator.getListeners() != null) {
            for (Animator.AnimatorListener listener : animator.getListeners()) {
                if (listener instanceof ViewRevealManager.LayerTypeListener) {
                    return true;
                }
            }
        }
        return false;
    }
}
