/*
 * Shows the settings screen with two cards: the about card opens About_fragment and the config
 * card opens config_Fragment, each started as an activity through callFragment. The toolbar serves
 * as the action bar, and its up arrow acts as back. Each resume shows a toast when no internet
 * connection is detected, without blocking the screen.
 */
package in.pridetra.app.focus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import in.pridetra.app.focus.R;
import in.pridetra.app.focus.internetconnection.ConnectionDetector;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    CardView card_config,card_about;
    Fragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" Settings ");

        card_config=findViewById(R.id.card_config);
        card_about=findViewById(R.id.card_about);

        card_about.setOnClickListener(this);
        card_config.setOnClickListener(this);



    }

    @Override
    public void onClick(View view) {
        Log.e("TAG","onclick=="+view.getId());

        // Card ids map to codes for callFragment: about gives 1, config gives 2; clicks on other
        // views are only logged.
        switch (view.getId()) {
            case R.id.card_about:

                callFragment(1);

                break;

            case R.id.card_config:
                callFragment(2);


                break;

        }


    }
    public void callFragment(int DashMenuId) {
        // Only 1 opens the about screen; every other value, including 2, opens the config screen.
        if (DashMenuId == 1) {
            startActivity(new Intent(SettingActivity.this,About_fragment.class));
        } else{
            startActivity(new Intent(SettingActivity.this,config_Fragment.class));
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate, and only warns.
        if(!new ConnectionDetector(SettingActivity.this).isConnectingToInternet()){
            Toast.makeText(SettingActivity.this, "Internet connection is not available", Toast.LENGTH_SHORT).show();
        }

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow reports android.R.id.home and is turned into a back press; the item is
            // still passed on to the superclass afterwards.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
