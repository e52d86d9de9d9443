/*
 * Shows a dialog with date and time pickers for choosing a playback search time. The pickers start
 * at the current time and write each change into the fields. OK rebuilds a Calendar from those
 * fields and, only if it lies within the range given to GetSiteDate, hands it to the host activity
 * through TimeSetCallBack and closes the dialog.
 */
package com.telbetor.remotecms;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SetPlayback extends DialogFragment {
	
	/**
	 * Month follows Calendar's zero-based numbering, which DatePicker and Calendar.set both use,
	 * so March is 2.
	 */
	int year = 0, month = 0, date = 0, hour = 0, min = 0;
	/**
	 * Bounds of the searchable range. GetSiteDate must run before OK is pressed, because the check
	 * reads both bounds.
	 */
	Date start, end ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.time_picker_dialog, container);
		getDialog().setTitle(R.string.text_set_searchtime);
		getDialog().setCanceledOnTouchOutside(false);
		Calendar tmp = Calendar.getInstance();
		year = tmp.get(Calendar.YEAR);
		month = tmp.get(Calendar.MONTH);
		date = tmp.get(Calendar.DATE);
		hour = tmp.get(Calendar.HOUR_OF_DAY);
		min = tmp.get(Calendar.MINUTE);
		
		DatePicker picker = (DatePicker) v.findViewById(R.id.datePicker);
		picker.init(year, month, date, new OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int yr, int mon, int dt) {
				year = yr;
				month = mon;
				date = dt;
			}
		});
		TimePicker tmPicker = (TimePicker) v.findViewById(R.id.timePicker);
		tmPicker.setCurrentHour(hour);
		tmPicker.setCurrentMinute(min);
		tmPicker.setOnTimeChangedListener(new OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hr, int mn) {
				hour = hr;
				min = mn;
			}
		});
		
		Button ok = (Button) v.findViewById(R.id.playback_settime_ok);
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar settingTime = GregorianCalendar.getInstance();
				// Seconds are set to zero, but the milliseconds of the moment OK was pressed stay
				// in the Calendar.
				settingTime.set(year, month, date, hour, min, 0);
				// Both comparisons are strict, so a time equal to start or end passes. A time
				// outside the range shows a toast and leaves the dialog open.
				if (settingTime.getTime().after( end ) || settingTime.getTime().before(start)) {
					Toast.makeText(getActivity(), getString(R.string.text_searchtime_msg), Toast.LENGTH_SHORT).show();
				} else {
					// The host activity must implement TimeSetCallBack, or this cast throws.
					TimeSetCallBack callBackActivity = (TimeSetCallBack) getActivity();
					callBackActivity.onTimeSetted(settingTime.getTime(), true);
					dismiss();
				}
			}
		});
		
		Button cancel = (Button) v.findViewById(R.id.playback_settime_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return v;
	}
	
	public void GetSiteDate(Date _start, Date _end){
		start = _start;
		end = _end;
	}

	public static interface TimeSetCallBack {
		public void onTimeSetted(Date theDate, boolean ok);
	}

	/**
	 * Passes the dismissal on to a host that listens for it, so the host learns of closing by OK,
	 * Cancel or the back key alike.
	 */
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
        final Activity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
	}
}
