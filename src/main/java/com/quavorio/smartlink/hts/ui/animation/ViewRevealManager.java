/*
 * Keeps a map from child view to the RevealValues of each reveal now running. createAnimator's
 * listener adds the entry and turns clipping on when the animation starts, and removes both when
 * it ends. In between, each radius step goes through the RADIUS property, which invalidates the
 * target so the parent redraws it and calls transform to clip it. LayerTypeListener can be added
 * to the same animator to swap the target's layer type for the reveal's duration.
 */
package com.quavorio.smartlink.hts.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.Property;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs circular reveals for the children of a RevealViewGroup: the animator grows or shrinks the
 * radius, and while it runs the parent's drawChild clips that child to the circle.
 */
public class ViewRevealManager {

    /**
     * Entries exist only between onAnimationStart and onAnimationEnd; keyed by view, so a newer
     * reveal of the same view replaces the entry.
     */
    private final Map<View, RevealValues> targets = new HashMap<>();
    /**
     * One Path reused by every transform call, which resets and refills it.
     */
    private final Path path = new Path();

    /**
     * Animates the reveal radius from startRadius to endRadius; the child is clipped from the
     * animation's start until its end or cancel.
     */
    public Animator createAnimator(final RevealValues data) {
        // radius already equals startRadius from the constructor, so a frame drawn before the
        // first update is consistent.
        ObjectAnimator animator = ObjectAnimator.ofFloat(data, RevealValues.RADIUS, data.startRadius, data.endRadius);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                data.clipping = true;
                targets.put(data.target, data);
            }

            // The closing invalidate draws the child once more without the clip; without it the
            // last clipped frame could stay on screen.
            @Override
            public void onAnimationEnd(Animator animation) {
                data.clipping = false;
                targets.remove(data.target);
                data.target.invalidate();
            }
        });
        return animator;
    }

    /**
     * True makes ViewAnimationUtils use this manager's animator even where the platform has its
     * own circular reveal.
     */
    public boolean overrideNativeAnimator() {
        // Always false here.
        return false;
    }

    /**
     * Clips the canvas to the reveal circle of child when a reveal of it is running.
     *
     * @return true if the canvas was clipped
     */
    public boolean transform(Canvas canvas, View child) {
        // A child with no running reveal, or one whose animation has not started, is drawn
        // normally.
        RevealValues values = targets.get(child);
        if (values == null || !values.clipping) {
            return false;
        }
        path.reset();
        // The centre is in the child's own coordinates and is shifted by the child's position in
        // the parent. Example: a child at x=100, y=40 with centre (50,50) and radius 30 is clipped
        // to a circle at (150,90) with radius 30.
        path.addCircle(child.getX() + values.centerX, child.getY() + values.centerY, values.radius, Path.Direction.CW);
        // The clip stays on the canvas until the caller restores it.
        canvas.clipPath(path);
        return true;
    }

    /**
     * The target view, the reveal centre (in the view's coordinates) and the radius range.
     */
    public static final class RevealValues {
        /**
         * Float property named "radius" through which ObjectAnimator reads and writes
         * RevealValues.radius.
         */
        static final Property<RevealValues, Float> RADIUS = new Property<RevealValues, Float>(Float.class, "radius") {
            @Override
            public Float get(RevealValues values) {
                return values.radius;
            }

            @Override
            public void set(RevealValues values, Float radius) {
                // Invalidating on every set makes each animation frame redraw the child with the
                // new circle.
                values.radius = radius;
                values.target.invalidate();
            }
        };

        final View target;
        final int centerX;
        final int centerY;
        final float startRadius;
        final float endRadius;
        /**
         * The only value that changes during the animation.
         */
        float radius;
        /**
         * Set and cleared only by the listener in createAnimator; transform clips only while it is
         * true.
         */
        boolean clipping;

        public RevealValues(View target, int centerX, int centerY, float startRadius, float endRadius) {
            this.target = target;
            this.centerX = centerX;
            this.centerY = centerY;
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            this.radius = startRadius;
        }
    }

    /**
     * Switches the target to the requested layer type while the reveal runs and restores its own
     * layer type afterwards.
     */
    public static final class LayerTypeListener extends AnimatorListenerAdapter {
        private final RevealValues values;
        private final int layerType;
        /**
         * Read at animation start, so onAnimationEnd restores whatever the view had just before
         * the reveal.
         */
        private int originalLayerType;

        public LayerTypeListener(RevealValues values, int layerType) {
            this.values = values;
            this.layerType = layerType;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            originalLayerType = values.target.getLayerType();
            // Null means no paint is set for the layer.
            values.target.setLayerType(layerType, null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            values.target.setLayerType(originalLayerType, null);
        }
    }
}
