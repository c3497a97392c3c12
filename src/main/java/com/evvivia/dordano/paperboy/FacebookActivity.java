/*
 * Shares a Facebook post. onCreate builds a Facebook client, passes it to SessionStore.restore,
 * and takes the post attachment string from the launching intent or, after re-creation, from the
 * saved state. If isSessionValid reports a live session, the stream.publish dialog opens at once.
 * Otherwise authorization starts, and FbLoginDialogListener opens the dialog only after a
 * successful login. FacebookListener turns the dialog outcome into RESULT_OK or RESULT_CANCELED
 * and closes the activity, so the caller learns from the activity result whether the post went
 * through.
 */
package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.os.Bundle;

import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.SessionEvents;
import com.evvivia.dordano.paperboy.util.SessionStore;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.calbera.shortcut.unbound.PaperboyApplication;

public class FacebookActivity extends Activity {

    public static final String BUNDLE_FACEBOOK_PARAMS = "facebook_params";
    public static final String BUNDLE_BACKGROUND = "background";

    private Facebook mFacebook;
    private String mFbParams;
    private static final String FACEBOOK_ATTACHMENT = "attachment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFacebook = new Facebook(PaperboyApplication.FACEBOOK_APP_ID);
        SessionStore.restore(mFacebook, getApplicationContext());

        // mFbParams must be set before either branch below runs, because launchSharingDialog reads
        // it. A re-created activity uses its saved copy, so the intent extras are read only on
        // first creation.
        if (savedInstanceState == null) {
            mFbParams = getIntent().getExtras().getString(BUNDLE_FACEBOOK_PARAMS);
            
        } else {
            mFbParams = savedInstanceState.getString(BUNDLE_FACEBOOK_PARAMS);
        }

        if (mFacebook.isSessionValid()) {
            launchSharingDialog();
        } else {
            // FORCE_DIALOG_AUTH makes the SDK log in through its own web dialog instead of the
            // installed Facebook app.
            mFacebook.authorize(this,
                    SettingsActivity.FB_PERMISSIONS,
                    Facebook.FORCE_DIALOG_AUTH, new FbLoginDialogListener());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the attachment across re-creation, and onCreate reads it back under the same key.
        outState.putString(BUNDLE_FACEBOOK_PARAMS, mFbParams);
    }


    private void launchSharingDialog() {
        Bundle params = new Bundle();
        // The whole string from the intent becomes the single attachment parameter of the dialog.
        params.putString(FACEBOOK_ATTACHMENT, mFbParams);
        LogUtils.logWarn( mFbParams );
        mFacebook.dialog(this, "stream.publish", params, new FacebookListener());
    }

    private final class FbLoginDialogListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            // The session is saved before sharing so that a later onCreate can hand it to
            // SessionStore.restore.
            SessionStore.save(mFacebook, getApplicationContext());
            SessionEvents.onLoginSuccess();

            launchSharingDialog();
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
            // Login failures finish without setResult, so the caller gets Android's default
            // RESULT_CANCELED.
            finish();
            
        }

        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
            finish();
            
        }

        public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
            finish();
        }
    }

    private class FacebookListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            setResult(RESULT_OK);
            finish();
            
        }

        public void onFacebookError(FacebookError e) {
            if( LogUtils.isDebugLog() )
                LogUtils.logError("Facebook error", e);
            setResult(RESULT_CANCELED);
            finish();
        }

        public void onError(DialogError e) {
            if( LogUtils.isDebugLog() )
                LogUtils.logError("Facebook dialog error", e);
            setResult(RESULT_CANCELED);
            finish();
        }

        public void onCancel() {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
}
