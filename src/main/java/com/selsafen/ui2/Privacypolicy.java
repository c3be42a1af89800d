/*
 * Builds the privacy policy screen in code, with no layout file: the policy string sits in a
 * padded TextView inside a ScrollView, so long text scrolls.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.skc.lite.app.R;

/**
 * Shows the app's privacy policy text.
 */
public class Privacypolicy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // 16 dp converted to pixels, for example 32 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(getString(R.string.privacy_policy));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
