/*
 * An EditText that keeps the cursor at the end and reports delete and back-key presses to Desktop.
 */
package com.telvafen.sip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * init must be called before key events arrive, because desktop is used without a null check.
 */
public class UserInput extends EditText {
  private Desktop desktop;
  public void init(Desktop d) {
    desktop = d;
  }
  public UserInput(Context context, AttributeSet attrs,  int defStyle) {
    super(context, attrs, defStyle);
  }
  public UserInput(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public UserInput(Context context) {
    super(context);
  }
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DEL:
        // The null argument goes to Desktop; the event still reaches EditText afterwards.
        desktop.changeNumber(null);
        break;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    // Pinning the cursor to the end after every change makes typed characters always append.
    setSelection(getText().length());
  }
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Caught before the input method consumes it, so Desktop receives the full text as the
    // keyboard closes; the event is still passed on.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      desktop.changeNumber(getText().toString(), null, false);
    }
    return super.onKeyPreIme(keyCode, event);
  }
}
