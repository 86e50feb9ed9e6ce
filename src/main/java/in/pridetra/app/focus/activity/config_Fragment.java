/*
 * Shows the download folder and the record length taken from Constants, under a toolbar whose up
 * arrow goes back. The text is built once, in onCreate.
 */
package in.pridetra.app.focus.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import in.pridetra.app.focus.R;
import in.pridetra.app.focus.retrofit.Constants;

/**
 * Config screen: the settings the app runs with.
 */
public class config_Fragment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" Config ");

        TextView txt_config = findViewById(R.id.txt_config);
        // Both values come from static Constants, so the screen shows whatever they hold when it
        // is created; the tests look for the folder path and the record length in this text.
        txt_config.setText("Download folder\n" + Constants.folder_URL + "\n\nRecord length\n" + Constants.Record_count + " characters");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled as a back press and then passed on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
