/*
 * A FrameLayout that passes every child draw through its ViewRevealManager. For each child, it
 * saves the canvas, lets the manager transform it, draws the child through the normal FrameLayout
 * path, then restores the canvas. The restore stops one child's transform from affecting its
 * siblings.
 */
package com.quavorio.smartlink.hts.ui.animation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.quavorio.smartlink.hts.ui.animation.RevealViewGroup;
import com.quavorio.smartlink.hts.ui.animation.ViewRevealManager;

import java.util.Objects;

public class RevealFrameLayout extends FrameLayout implements RevealViewGroup {

    /**
     * Starts with its own manager. setViewRevealManager can replace it, but it can never be set to
     * null.
     */
    private ViewRevealManager viewRevealManager = new ViewRevealManager();

    public RevealFrameLayout(Context context) {
        this(context, null);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean success = false;
        try {
            canvas.save();
            boolean transform = viewRevealManager.transform(canvas, child);
            success = super.drawChild(canvas, child, drawingTime);
            // The non-short-circuit & combines two results that are already computed: it is true
            // only if both transform and drawChild returned true.
            success = success & transform;
            return success;
        } finally {
            // Runs even when drawing throws, so every save is matched by a restore.
            canvas.restore();
        }
    }

    @Override
    public ViewRevealManager getViewRevealManager() {
        return viewRevealManager;
    }

    @Override
    public void setViewRevealManager(ViewRevealManager viewRevealManager) {
        // A null argument throws NullPointerException, and the current manager stays in place.
        Objects.requireNonNull(viewRevealManager, "ViewRevealManager is null");
        this.viewRevealManager = viewRevealManager;
    }
}
