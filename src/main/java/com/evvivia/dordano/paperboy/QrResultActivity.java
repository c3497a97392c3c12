/*
 * Shows a scanned link on a button and, when the button is tapped, opens the link as a search
 * result. onCreate stores the url extra in a field and initializeUI puts it on the button. The
 * click handler then passes it to showSearchResult, which wraps it in a Search and starts the
 * intent built by Utils.createResultStartingIntent.
 */
package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.Utils;
import com.calbera.shortcut.unbound.R;

/**
 * Shows a scanned QR code link and opens it as a search result.
 * 
 */
public class QrResultActivity extends Activity {

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qr_result);

        final Bundle extras = getIntent().getExtras();
        // url must be set before initializeUI runs, because that method displays it and the click
        // listener reads the same field later.
        url = extras.getString("url");
        initializeUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.qr_result, menu);
        return true;
    }

    /**
     * Attaches event listeners to the UI elements.
     */
    private void initializeUI() {
        final Button resultButton = (Button) findViewById(R.id.qr_result_button);
        resultButton.setText(url);

        resultButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showSearchResult(url);
            }
        });
    }

    /**
     * Shows the search result for the given URL.
     */
    private void showSearchResult(final String link) {
        // The Search carries only the URL set here; none of its other fields are filled in.
        final Search result = new Search();
        result.setUrl(link);

        final Intent intent = Utils.createResultStartingIntent(this, result);
        startActivity(intent);
        if( LogUtils.isDebugLog() )
            LogUtils.logDebug("Result activity started");
    }

}
