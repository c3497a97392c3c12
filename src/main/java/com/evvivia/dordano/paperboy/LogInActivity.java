/*
 * Logs a user in as a chain of two background tasks. The login button saves the username to
 * preferences, hides the keyboard, shows a progress dialog and starts AuthenticateTask. When it
 * succeeds, the session cookie is stored and FetchSettingsTask starts; when that also succeeds,
 * the title is updated and the activity finishes. Any failure shows one of two error dialogs
 * instead. lastStartedTask tracks the current task. onSaveInstanceState cancels a running task and
 * records its class, and onRestoreInstanceState, or onResume when the instance was not destroyed,
 * starts a fresh task of that class.
 */
package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvivia.dordano.paperboy.account.AccountSettings;
import com.evvivia.dordano.paperboy.account.DordanoAccountManager;
import com.evvivia.dordano.paperboy.session.AuthenticationResponse;
import com.evvivia.dordano.paperboy.session.Authenticator;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.Utils;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Allows users to enter their login credentials for their dordano account.
 * 
 */
public class LogInActivity extends Activity {

  // Dialog IDs
  public static final int DIALOG_AUTH_REQUEST = 100;
  public static final int DIALOG_LOGON_FAILED = 101;
  public static final int DIALOG_LOGON_ERROR = 102;

  /**
   * Key under which onSaveInstanceState records the class name of a task it had to cancel.
   */
  public static final String STATE_RUNNING_TASK = "running_task";

  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";
  /**
   * Preference key for the session cookie, which is stored as name=value after a successful
   * authentication.
   */
  public static final String LOGIN_COOKIE = "login_cookie";

  private PaperboyApplication application;

  /** Preferences that store the authorization data. */
  private SharedPreferences preferences;

  /**
   * Holds the most recently started task. Cancelling, state saving and chaining all go through
   * this one reference, so only one task is tracked at a time.
   */
  protected AsyncTask<?, ?, ?> lastStartedTask;
  ProgressDialog authProgressDialog;
  AlertDialog loginFailedDialog;
  AlertDialog loginErrorDialog;

  private EditText usernameText;
  private EditText passwordText;
  private TextView loginButton;

  /**
   * Keeps the saved state when the activity stopped without being destroyed, so that onResume can
   * restart the cancelled task. It is null otherwise.
   */
  private Bundle savedState = null;

  /**
   * Called when activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    application = (PaperboyApplication)getApplication();

    usernameText = (EditText)findViewById(R.id.login_username);
    passwordText = (EditText)findViewById(R.id.login_password);
    loginButton = (TextView)findViewById(R.id.login_button);
    attachEvents();
  }

  @Override
  protected void onDestroy() {
    if( LogUtils.isDebugLog() )
      LogUtils.logDebug("Destroying " + this);
    cancelCurrentTask();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Utils.updateTitle(this, preferences);
    Utils.setOrientationBasedOnSetting(this);

    // Android calls onRestoreInstanceState only after re-creation. This call replays it for the
    // case where the task was cancelled but the instance survived.
    if( savedState != null )
      onRestoreInstanceState(savedState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if( lastStartedTask != null
        && lastStartedTask.getStatus() == AsyncTask.Status.RUNNING ){
      // The running task is cancelled and its class name recorded. The restore step later starts a
      // new task of that class, which repeats the whole request from the beginning.
      lastStartedTask.cancel(true);
      outState.putString(STATE_RUNNING_TASK, lastStartedTask.getClass().getName());
      savedState = outState;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Cleared first so that onResume does not replay the same state a second time.
    savedState = null;
    String taskClassNameToRestart = savedInstanceState.getString(STATE_RUNNING_TASK);
    if( taskClassNameToRestart != null ){
      if( LogUtils.isDebugLog() )
        LogUtils.logDebug("Resuming " + taskClassNameToRestart);
      // Matching is by class name, so a restarted AuthenticateTask reads the username from
      // preferences and the password from the field as they are at restart time.
      if( taskClassNameToRestart.equals(AuthenticateTask.class.getName()) )
        lastStartedTask = new AuthenticateTask().execute();
      else if( taskClassNameToRestart.equals(FetchSettingsTask.class.getName()) )
        lastStartedTask = new FetchSettingsTask().execute();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.login_menu, menu);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean overridden;
    if( item.getItemId() == R.id.login_menu_back ){
      finish();
      overridden = true;
    }
    else
      overridden = super.onMenuItemSelected(featureId, item);
    return overridden;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch( id ){
      case DIALOG_AUTH_REQUEST:
        authProgressDialog = Utils.createLoadingDialog(this, R.string.logging_in);
        // Cancelling the progress dialog stops whichever task is currently running.
        authProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            cancelCurrentTask();
          }
        });
        dialog = authProgressDialog;
        break;
      case DIALOG_LOGON_FAILED:
        loginFailedDialog = Utils.createErrorDialog(this, R.string.error_login_failed);
        dialog = loginFailedDialog;
        break;
      case DIALOG_LOGON_ERROR:
        loginErrorDialog = Utils.createErrorDialog(this, R.string.error_service);
        dialog = loginErrorDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Pending or finished tasks are left alone. cancel(true) also interrupts the worker thread.
   */
  private void cancelCurrentTask() {
    if( lastStartedTask != null
        && lastStartedTask.getStatus() == AsyncTask.Status.RUNNING )
      lastStartedTask.cancel(true);
  }

  private void attachEvents() {
    loginButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        SharedPreferences.Editor editor = preferences.edit();
        // The username must be in preferences before the task starts, because doInBackground reads
        // it from there.
        editor.putString(USERNAME, usernameText.getText().toString());
        editor.remove(PASSWORD); // the password stays on the screen, it is not stored
        editor.commit();

        hideKeyboard();
        authenticateUserAndShowProgress();
      }

    });
  }

  private void authenticateUserAndShowProgress() {
    if( LogUtils.isDebugLog() )
      LogUtils.logDebug("Starting authentication action");
    if( LogUtils.isDebugLog() )
      LogUtils.logDebug("Showing progress dialog on " + this);
    showDialog(DIALOG_AUTH_REQUEST);
    lastStartedTask = new AuthenticateTask().execute();
  }

  private void hideKeyboard() {
    InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
  }

  class AuthenticateTask extends AsyncTask<Void, Void, AuthenticationResponse> {

    private Authenticator authenticator;
    private boolean loginFailed;
    /**
     * Read when the task is constructed on the UI thread, so doInBackground never touches the view
     * from its worker thread.
     */
    private final String password = passwordText.getText().toString();

    public AuthenticateTask() {
      super();
      authenticator = application.getAuthenticatorFactory().newAuthenticator();
    }

    @Override
    protected void onPostExecute(AuthenticationResponse result) {
      super.onPostExecute(result);

      // On success the progress dialog stays up, because FetchSettingsTask continues behind it and
      // dismisses it itself.
      if( isCancelled() || result == null )
        dismissDialog(DIALOG_AUTH_REQUEST);
      if( !isCancelled() ){
        // A null result has two causes. If the authenticator returned null, loginFailed is set and
        // the failed-login message shows. If an IOException occurred, loginFailed stays false and
        // the service error shows.
        if( result == null ){
          if (this.loginFailed) {
            showDialog(DIALOG_LOGON_FAILED);
          } else {
            showDialog(DIALOG_LOGON_ERROR);
          }
        }
        else {
          SharedPreferences.Editor editor = preferences.edit();
          // The cookie is flattened to name=value: a cookie named sid with value abc is stored as
          // sid=abc.
          editor.putString(LOGIN_COOKIE, result.getCookie().getName() + "=" + result.getCookie().getValue());
          editor.commit();
          lastStartedTask = new FetchSettingsTask().execute();
        }
      }
    }

    @Override
    protected AuthenticationResponse doInBackground(Void... params) {
      AuthenticationResponse response;
      try{
        response = authenticator.query(preferences.getString(USERNAME, null), password);
        
        if(response == null){
          loginFailed = true;
        }
      }
      catch( IOException ioe ){
        // When the task was cancelled, the IOException is rethrown as a CancellationException
        // instead of being logged and returned as a failed login.
        if( isCancelled() )
          throw new CancellationException();
        LogUtils.logError("Failed to authenticate", ioe);
        response = null;
      }
      return response;
    }

    @Override
    protected void onCancelled() {
      if( LogUtils.isDebugLog() )
        LogUtils.logDebug("Cancelling " + this.getClass().getSimpleName());
      // Passes the cancellation on to the authenticator through cancelRequest.
      authenticator.cancelRequest();
      super.onCancelled();
    }

  }

  class FetchSettingsTask extends AsyncTask<Void, Void, AccountSettings> {

    private DordanoAccountManager accountManager;

    public FetchSettingsTask() {
      super();
      accountManager = application.getAccountManagerFactory().newDordanoAccountManager();
    }

    @Override
    protected void onPostExecute(AccountSettings result) {
      super.onPostExecute(result);

      // Dismissed without condition, because this task starts after a successful AuthenticateTask,
      // which leaves the dialog showing.
      dismissDialog(DIALOG_AUTH_REQUEST);

      if( !isCancelled() ){
        // A null result, whether from an IOException or from fetchAccountSettings itself, shows
        // the service error. Otherwise the login is complete and the activity closes.
        if( result == null )
          showDialog(DIALOG_LOGON_ERROR);
        else{
          // authentication was successfull
          Utils.updateTitle(LogInActivity.this, preferences);
          finish();
        }
      }
    }

    @Override
    protected AccountSettings doInBackground(Void... params) {
      AccountSettings settings;
      try{
        settings = accountManager.fetchAccountSettings(LogInActivity.this);
      }
      catch( IOException ioe ){
        if( isCancelled() )
          throw new CancellationException();
        LogUtils.logError("Failed to authenticate", ioe);
        settings = null;
      }
      return settings;
    }

    @Override
    protected void onCancelled() {
      if( LogUtils.isDebugLog() )
        LogUtils.logDebug("Cancelling " + this.getClass().getSimpleName());
      // Same cancellation handling as in AuthenticateTask, passed on to the account manager
      // instead.
      accountManager.cancelRequest();
      super.onCancelled();
    }
  }

}
