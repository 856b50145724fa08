package com.lorretec.fainotv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shown for a channel of a paid group that has no source: names the group, and its button opens
 * the subscription page for this device in the browser.
 */
public class UnpaidActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unpaid);
        ChannelGroup group = (ChannelGroup) getIntent().getSerializableExtra("group");
        final String deviceToken = getIntent().getStringExtra("deviceToken");
        TextView text = (TextView) findViewById(R.id.unpaid_text);
        text.setText("Пакет «" + group.group_name + "» не оплачен");
        findViewById(R.id.button_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FainoCore.URL_CHAN_SUB + deviceToken)));
            }
        });
    }
}
