package com.torleza.vertilincres.residences.app.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Field for the Mobile Keys invitation code; the text is sent as typed.
 */
public class InviteCodeEditText extends TextEditText {

    public InviteCodeEditText(Context context) {
        super(context);
    }

    public InviteCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InviteCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
