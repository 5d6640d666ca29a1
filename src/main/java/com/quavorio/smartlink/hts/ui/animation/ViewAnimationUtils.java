/*
 * Builds a circular-reveal Animator for a view whose parent is a RevealViewGroup. It uses either
 * the parent's ViewRevealManager or the platform's native reveal.
 */
package com.quavorio.smartlink.hts.ui.animation;

import android.animation.Animator;
import android.os.Build;
import android.view.View;

public final class ViewAnimationUtils {
    /**
     * Computed once, when the class loads.
     */
    private static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public static Animator createCircularReveal(View view, int x, int y, float startRadius, float endRadius) {
        // Uses the software layer type by default.
        return createCircularReveal(view, x, y, startRadius, endRadius, View.LAYER_TYPE_SOFTWARE);
    }

    public static Animator createCircularReveal(View view, int x, int y, float startRadius, float endRadius, int layerType) {
        if (view.getParent() instanceof RevealViewGroup) {

            ViewRevealManager viewRevealManager = ((RevealViewGroup) view.getParent()).getViewRevealManager();
            // Uses the manager's animator when the manager asks to override, or on SDK levels
            // below Lollipop, where the platform reveal API does not exist.
            if (viewRevealManager.overrideNativeAnimator() || !isLollipopOrLater) {
                ViewRevealManager.RevealValues revealValues = new ViewRevealManager.RevealValues(view, x, y, startRadius, endRadius);
                Animator animator = viewRevealManager.createAnimator(revealValues);
                // A LayerTypeListener is added only when the requested layer type differs from the
                // view's current one.
                if (layerType != view.getLayerType()) {
                    animator.addListener(new ViewRevealManager.LayerTypeListener(revealValues, layerType));
                }
                return animator;
            } else {
                // The native path does not use layerType.
                return android.view.ViewAnimationUtils.createCircularReveal(view, x, y, startRadius, endRadius);
            }

        } else {
            // Any other parent, including a view with no parent, ends up here.
            throw new IllegalArgumentException("Parent must be instance of RevealViewGroup");
        }
    }
}
