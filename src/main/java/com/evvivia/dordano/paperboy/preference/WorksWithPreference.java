/*
 * Preference item that, when clicked, opens a URL read from PropertyStore in whatever app handles
 * ACTION_VIEW for it. Each constructor calls bindOnClick after the Preference constructor.
 */
package com.evvivia.dordano.paperboy.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.evvivia.dordano.paperboy.store.PropertyStore;

/**
 * An informational item about the vertical the app works with.
 */
public class WorksWithPreference extends Preference {

  public WorksWithPreference(Context context) {
    super(context);
    bindOnClick();
  }

  public WorksWithPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    bindOnClick();
  }

  public WorksWithPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    bindOnClick();
  }

  private void bindOnClick() {
    setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // A new PropertyStore is created and queried under WorksWithVerticalURLString on every
        // click, rather than once at construction.
        String worksWithUrl =
            new PropertyStore(getContext()).getPropertyString("WorksWithVerticalURLString", null);
        Uri url = Uri.parse(worksWithUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        getContext().startActivity(intent);
        // Returning true marks the click as consumed.
        return true;
      }
    });
  }
}
