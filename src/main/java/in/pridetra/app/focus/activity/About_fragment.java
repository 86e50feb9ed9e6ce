/*
 * Shows the app's name and installed version under a toolbar whose up arrow goes back. The version
 * is read from the package manager once, in onCreate.
 */
package in.pridetra.app.focus.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import in.pridetra.app.focus.R;

/**
 * About screen: the app's name and version.
 */
public class About_fragment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" About ");

        // Starts empty so that, if the package lookup throws, the text still reads "Version " with
        // nothing after it.
        String version = "";
        try {
            // Flags 0 asks only for the basic package info, which is enough to get versionName.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView txt_about = findViewById(R.id.txt_about);
        txt_about.setText(getString(R.string.app_name) + "\nVersion " + version);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home because onCreate enabled it; it is handled as
        // a back press, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
