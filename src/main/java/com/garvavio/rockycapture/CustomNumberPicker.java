/*
 * A NumberPicker whose EditText children get a fixed text color and size as they are added. It
 * also has a helper that recolors a picker's selection divider through reflection.
 */
package com.garvavio.rockycapture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumberPicker(Context context) {
        super(context);
    }

    /**
     * All three addView overloads lead into the three-argument one, so every child passes through
     * setNumberPicker whichever overload adds it. Index -1 appends the child at the end.
     */
    @Override
    public void addView(View child) {
        addView(child, null);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        addView(child, -1, params);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        setNumberPicker(child);
    }

    /**
     * Children that are not EditText are left as they are.
     */
    public void setNumberPicker(View childView) {
        if (childView instanceof EditText) {
            EditText editText = (EditText) childView;

            int NumberPickerTextColor = -0x000001;
            float NumberPickerTextSize = 12;

            editText.setTextColor(NumberPickerTextColor);
            // The one-argument setTextSize uses scaled pixels, so 12 follows the user's font
            // scale.
            editText.setTextSize(NumberPickerTextSize);
        }
    }

    /**
     * Works on the picker passed in, not necessarily this one. It scans NumberPicker's own
     * declared fields for the divider drawable and replaces it with a green ColorDrawable. If no
     * field has that name nothing changes, and failures are only printed.
     */
    public void setNumberPickerDividerColor(NumberPicker numberPicker) {
        Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : numberPickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(numberPicker, new ColorDrawable(Color.GREEN));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops at the first match, since field names are unique within a class.
                break;
            }
        }
    }
}
