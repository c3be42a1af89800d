/*
 * An activity that only shows the activity_aftercall layout when it is created.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;

import com.skc.lite.app.R;

public class AfterCall  extends Activity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aftercall);
		 
	}

}
