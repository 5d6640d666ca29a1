/*
 * A LinearLayout that passes every child draw through its ViewRevealManager. The canvas is saved,
 * the manager transforms it, the child is drawn, and the canvas is restored in a finally block.
 * That keeps the transform from reaching later children, even if drawing throws.
 */
package com.quavorio.smartlink.hts.ui.animation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quavorio.smartlink.hts.ui.animation.RevealViewGroup;
import com.quavorio.smartlink.hts.ui.animation.ViewRevealManager;

import java.util.Objects;

public class RevealLinearLayout extends LinearLayout implements RevealViewGroup {

    /**
     * Starts with its own manager; the setter rejects null.
     */
    private ViewRevealManager viewRevealManager = new ViewRevealManager();

    public RevealLinearLayout(Context context) {
        this(context, null);
    }

    public RevealLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        try {
            canvas.save();
            boolean success = viewRevealManager.transform(canvas, child);
            // The result returned is the one from super.drawChild. The canvas change made by
            // transform still applies to this draw.
            success = super.drawChild(canvas, child, drawingTime);
            return success;
        } finally {
            canvas.restore();
        }
    }

    @Override
    public ViewRevealManager getViewRevealManager() {
        return viewRevealManager;
    }

    @Override
    public void setViewRevealManager(ViewRevealManager viewRevealManager) {
        // On null, this throws NullPointerException before the field is assigned, so the current
        // manager stays in use.
        Objects.requireNonNull(viewRevealManager, "ViewRevealManager is null");
        this.viewRevealManager = viewRevealManager;
    }
}
