/*
 * Keeps at most one RadioButton checked among all RadioButtons anywhere under this layout, however
 * deeply nested. After inflation, attachButtons walks the view tree, records any button already
 * checked and gives every button the same childListener. A user's check then flows through
 * childListener into setCheckedId, which unchecks the previous button by id and tells the group
 * listener. check() goes the other way: it checks the button itself and lets that same listener
 * path do the bookkeeping.
 */
package com.quavorio.smartlink.hts.authentication.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A LinearLayout that, like RadioGroup, keeps one RadioButton checked, but also finds the buttons
 * nested in child layouts (RadioGroup only sees its direct children).
 */
public class RadioGroupPlus extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroupPlus group, int checkedId);
    }

    /**
     * Id of the last button reported checked; NO_ID until one is.
     */
    private int checkedId = View.NO_ID;
    /**
     * True only while setCheckedId unchecks the old button, so childListener drops the callback
     * that uncheck causes.
     */
    private boolean protectFromCheckedChange;
    private OnCheckedChangeListener onCheckedChangeListener;

    /**
     * One instance shared by every attached button; only check events (isChecked true) change the
     * group's state.
     */
    private final CompoundButton.OnCheckedChangeListener childListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // unchecking the previous button below calls back here; ignore that
                    if (protectFromCheckedChange || !isChecked) {
                        return;
                    }
                    setCheckedId(buttonView.getId());
                }
            };

    public RadioGroupPlus(Context context) {
        super(context);
    }

    public RadioGroupPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Buttons are wired up only here, so only those present at inflation take part in the
        // group.
        attachButtons(this);
    }

    /**
     * Depth-first: RadioButtons are not descended into, other ViewGroups are. A checked button
     * goes through setCheckedId before its listener is attached, so a second checked button found
     * later unchecks the first.
     */
    private void attachButtons(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                if (button.isChecked()) {
                    setCheckedId(button.getId());
                }
                button.setOnCheckedChangeListener(childListener);
            } else if (child instanceof ViewGroup) {
                attachButtons((ViewGroup) child);
            }
        }
    }

    /**
     * Example: checkedId 5 and id 7 unchecks button 5 under the guard flag, then reports 7.
     * Calling it again with 7 changes nothing and reports nothing.
     */
    private void setCheckedId(int id) {
        int previous = checkedId;
        checkedId = id;
        if (previous != View.NO_ID && previous != id) {
            // findViewById searches the whole subtree, so nested buttons are found; if the old id
            // is no longer a RadioButton, nothing is unchecked.
            View old = findViewById(previous);
            if (old instanceof RadioButton) {
                protectFromCheckedChange = true;
                ((RadioButton) old).setChecked(false);
                protectFromCheckedChange = false;
            }
        }
        // Without a listener the state still updates.
        if (onCheckedChangeListener != null && previous != id) {
            onCheckedChangeListener.onCheckedChanged(this, id);
        }
    }

    /**
     * Checks the button with this id and unchecks the one checked before.
     */
    public void check(int id) {
        // An id with no RadioButton under the group is ignored, and checkedId stays as it was.
        if (id == checkedId) {
            return;
        }
        View button = findViewById(id);
        if (button instanceof RadioButton) {
            ((RadioButton) button).setChecked(true);
        }
    }

    /**
     * NO_ID while no button is checked.
     */
    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }
}
