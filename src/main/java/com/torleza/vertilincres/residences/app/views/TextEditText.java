/*
 * Text field built on AppCompatEditText; each constructor only hands its arguments to the matching
 * superclass constructor.
 */
package com.torleza.vertilincres.residences.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Plain text field of the key screens (the transfer validation code).
 */
public class TextEditText extends AppCompatEditText {

    public TextEditText(Context context) {
        super(context);
    }

    /**
     * This two-argument form is the one used when the field is inflated from a layout.
     */
    public TextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
