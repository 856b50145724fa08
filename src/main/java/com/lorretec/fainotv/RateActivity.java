/*
 * Runs a rating screen. On creation it squares the window and records in the default shared
 * preferences that the screen was shown. When the button is pressed, it rounds the star rating,
 * invalidates the channel list through a FainoCore instance, opens the Play Store page for a
 * rating of five, posts the rating with the typed text, and closes.
 */
package com.lorretec.fainotv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

public class RateActivity extends AppCompatActivity {

    /**
     * Stored as true in onCreate, before the user rates anything.
     */
    public static final String RATE_SHOWN_KEY = "faino_rate_dialog_show";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        final FainoCore core = FainoCore.newInstance();
        final RatingBar bar = (RatingBar) findViewById(R.id.ratingBar);
        final EditText editText = (EditText) findViewById(R.id.editText);
        // Make the dialog window as tall as it is wide
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = params.width;
        getWindow().setAttributes(params);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag is saved as soon as the screen opens, even if the user leaves without pressing
        // the button.
        sharedPref.edit().putBoolean(RATE_SHOWN_KEY, true).apply();
        Button button = (Button) findViewById(R.id.button2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float frate = bar.getRating();
                // Math.round rounds half up, so 4.5 stars becomes 5 and opens the store page,
                // while 4.4 becomes 4.
                int rate = Math.round(frate);
                core.invalidateChannelList();
                // A top rating also opens the store page
                if (rate == 5) {
                    String url = "https://play.google.com/store/apps/details?id=com.lorretec.fainotv";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                // Runs for every rating, including 0, after any store intent has started.
                core.postRating(rate, editText.getText().toString());
                RateActivity.this.finish();
            }
        });
    }
}
