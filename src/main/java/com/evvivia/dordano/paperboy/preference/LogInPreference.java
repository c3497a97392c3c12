/*
 * Preference item with the three standard constructor forms, each of which hands its arguments to
 * Preference and then calls bindOnClick, the single place for its click behaviour.
 */
package com.evvivia.dordano.paperboy.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The "Log in" preference item.
 */
public class LogInPreference extends Preference {

  public LogInPreference(Context context) {
    super(context);
    bindOnClick();
  }

  public LogInPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    bindOnClick();
  }

  public LogInPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    bindOnClick();
  }

  private void bindOnClick() {
  }
}
