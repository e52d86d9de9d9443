/*
 * Shows the activity_scan_qr layout in a FragmentActivity; onCreate does nothing beyond calling
 * the superclass and setting that content view.
 */
package com.telbetor.remotecms;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class QRscanActivity extends FragmentActivity{
	Button check_Button;
	Activity current_activity;
	EditText account,password;
	TextView remind;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qr);
	}
}
