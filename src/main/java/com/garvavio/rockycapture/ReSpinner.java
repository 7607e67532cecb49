/*
 * A spinner that reports a selection to its listener even when the chosen position is already
 * selected, which the base spinner does not do. It also keeps a public flag that performClick sets
 * to true and that only setDropDownMenuShown clears.
 */
package com.garvavio.rockycapture;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class ReSpinner extends androidx.appcompat.widget.AppCompatSpinner {

    /**
     * Set true whenever the spinner is clicked open; nothing in this class sets it back to false,
     * so callers must reset it with setDropDownMenuShown.
     */
    public boolean isDropDownMenuShown = false;

    public ReSpinner(Context context) {
        super(context);
    }

    public ReSpinner(Context context, int mode) {
        super(context, mode);
    }

    public ReSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The comparison is made before calling super, because super updates the selected
        // position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);

        // When the position changed, the normal selection mechanism notifies the listener, so the
        // manual callback is made only for a repeated position, and only when a listener is set.
        if (sameSelected && this.getOnItemSelectedListener() != null) {
            // 通过模拟调用 OnItemSelectedListener 的 onItemSelected 回调
            this.getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);

        if (sameSelected && this.getOnItemSelectedListener() != null) {
            // 通过模拟调用 OnItemSelectedListener 的 onItemSelected 回调
            this.getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public boolean performClick() {
        // Marks the drop-down as shown before the base class handles the click.
        isDropDownMenuShown = true;
        return super.performClick();
    }

    public boolean isDropDownMenuShown() {
        return isDropDownMenuShown;
    }

    public void setDropDownMenuShown(boolean dropDownMenuShown) {
        isDropDownMenuShown = dropDownMenuShown;
    }
}
