/*
 * Preference item offering the three standard constructor forms; each passes its arguments to
 * Preference and then calls bindOnClick, so click behaviour is set in one place for every way the
 * item is created.
 */
package com.evvivia.dordano.paperboy.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The "Debug preferences" preference item.
 */
public class DebugPreference extends Preference {

  public DebugPreference(Context context) {
    super(context);
    bindOnClick();
  }

  public DebugPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    bindOnClick();
  }

  public DebugPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    bindOnClick();
  }

  private void bindOnClick() {
  }
}
