/*
 * Preference item that, when clicked, opens a mail app addressed to the support address with the
 * support subject filled in. Each of the three constructors calls bindOnClick after the Preference
 * constructor, so the listener is set however the item is created or inflated.
 */
package com.evvivia.dordano.paperboy.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.calbera.shortcut.unbound.PaperboyApplication;

/**
 * The "Contact support" preference item.
 */
public class ContactSupportPreference extends Preference {

  public ContactSupportPreference(Context context) {
    super(context);
    bindOnClick();
  }

  public ContactSupportPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    bindOnClick();
  }

  public ContactSupportPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    bindOnClick();
  }

  private void bindOnClick() {
    setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Context context = getContext();
        // ACTION_VIEW on a mailto URI lets the system pick a mail handler, and the subject goes in
        // as EXTRA_SUBJECT; returning true marks the click as handled.
        Intent emailIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("mailto:" + PaperboyApplication.SUPPORT_EMAIL));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, PaperboyApplication.SUPPORT_SUBJECT);
        context.startActivity(emailIntent);
        return true;
      }
    });
  }
}
