/*
 * Preference item that opens SignUpActivity when clicked; each constructor calls bindOnClick after
 * the Preference constructor so every creation path gets the listener.
 */
package com.evvivia.dordano.paperboy.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.evvivia.dordano.paperboy.SignUpActivity;

/**
 * The "Sign up" preference item.
 */
public class SignUpPreference extends Preference {

  public SignUpPreference(Context context) {
    super(context);
    bindOnClick();
  }

  public SignUpPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    bindOnClick();
  }

  public SignUpPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    bindOnClick();
  }

  private void bindOnClick() {
    setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Context context = getContext();
        // An explicit Intent built from the preference's context targets SignUpActivity; returning
        // true tells the preference framework the click was handled.
        context.startActivity(new Intent(context, SignUpActivity.class));
        return true;
      }
    });
  }
}
