package com.lorretec.fainotv;

import android.os.Bundle;

/**
 * A category screen: the programs of the "tag" extra, with the same drawer as the main screen.
 */
public class TagChannelActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = getIntent().getStringExtra("tag");
        setDrawerContentView(R.layout.activity_tag_channel, tag);
        core.setTagChannelActivity(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, TagChannelFragment.newInstance(tag)).commit();
        }
    }
}
