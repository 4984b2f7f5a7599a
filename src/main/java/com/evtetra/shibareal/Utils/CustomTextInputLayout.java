/*
 * Extends TextInputLayout with one helper that strips any colour filter from the wrapped
 * EditText's background, leaving the layout's own error text as it is.
 */
package com.evtetra.shibareal.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

public class CustomTextInputLayout extends TextInputLayout {

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Clears the colour filter that an error leaves on the EditText's background
    public void clearEditTextColorfilter() {
        // getEditText() is null until an EditText child is attached.
        Drawable background = getEditText().getBackground();
        if (background != null) {
            background.clearColorFilter();
        }
    }
}
