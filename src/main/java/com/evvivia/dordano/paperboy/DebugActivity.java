/*
 * Lets a user edit the query server URL stored in the default shared preferences under
 * DEBUG_SERVER_URL. The field is filled with the stored value. The button saves the entered text
 * after swapping an empty entry for the ParameterStore value (which also updates
 * PaperboyApplication.QUERY_SERVER_URL) and removing one trailing slash. It then hides the
 * keyboard and shows the saved URL in a toast.
 */
package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evvivia.dordano.paperboy.store.ParameterStore;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

public class DebugActivity extends Activity {
	/**
	 * Preference key for the URL; the same key string is used for the ParameterStore lookup.
	 */
	public static String DEBUG_SERVER_URL = "query_server_url";
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug);
    
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        String queryServerUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(DEBUG_SERVER_URL, null);
        
        final EditText mQueryServerUrl = (EditText) findViewById(R.id.query_server_url);
        mQueryServerUrl.setText(queryServerUrl);
        // Puts the cursor at the end of the prefilled text.
        mQueryServerUrl.setSelection(mQueryServerUrl.getText().length());
        Button setServerButton = (Button) findViewById(R.id.set_server_button);
        
        setServerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String queryServer = mQueryServerUrl.getText().toString();
				// For an empty entry, the stored parameter is used, or the current
				// QUERY_SERVER_URL when none is stored.
				if (queryServer.equals("") || queryServer == null || queryServer.length() == 0) {
					ParameterStore store = new ParameterStore(PaperboyApplication.getApplication());
					PaperboyApplication.QUERY_SERVER_URL = store.getParameterString("query_server_url", PaperboyApplication.QUERY_SERVER_URL);
					queryServer = PaperboyApplication.QUERY_SERVER_URL;
					
				}
				
				//if the url contains the ending "/", its deleted
				if (queryServer.endsWith("/")) {
					queryServer = queryServer.substring(0, queryServer.length() - 1);
				}
				editor.putString(DEBUG_SERVER_URL, queryServer);
				// commit writes to storage before the toast is shown.
				editor.commit();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				//hide the keyboard
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				Toast.makeText(DebugActivity.this, "Ok, query server is now " + queryServer, Toast.LENGTH_SHORT).show();
			}
		});
        
    }
}
