/*
 * A button that stores a Digit, set by a chainable init call, and plays that digit using the
 * button's own context.
 */
package com.telvafen.sip.ui;

import android.content.Context;
import android.util.AttributeSet;

public class DigitButton extends FancyButton {

    private Digit digit;

    public DigitButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DigitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitButton(Context context) {
        super(context);
    }

    public Digit digit() {
        return digit;
    }

    /**
     * Returns this so that init can be chained right after the view is created or looked up.
     */
    public DigitButton init(Digit digit) {
        this.digit = digit;
        return this;
    }

    public void play() {
        // Does nothing until init has set a digit.
        if (digit != null) digit.play(getContext(), null);
    }

}
