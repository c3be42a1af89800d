package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.skc.lite.app.R;
import com.selsafen.sip.CallSession;

/**
 * Incoming-call screen opened for result by MainActivity: Answer returns RESULT_OK, Reject
 * RESULT_CANCELED.
 */
public class IncomingCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call);
        ((TextView) findViewById(R.id.caller_name)).setText(CallSession.remoteUser);
    }

    public void onAnswerClick(View v) {
        // MainActivity.onResume shows the in-call view for state "2".
        MainActivity.callState = "2";
        setResult(RESULT_OK);
        finish();
    }

    public void onRejectClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
