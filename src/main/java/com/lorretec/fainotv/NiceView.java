/*
 * Linear layout that starts out holding one TextView whose text is a single space.
 */
package com.lorretec.fainotv;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NiceView extends LinearLayout {
    public NiceView(Context context) {

        super(context);
        TextView tv=new TextView(context);
        tv.setText(" ");
        this.addView(tv);




    }
}
