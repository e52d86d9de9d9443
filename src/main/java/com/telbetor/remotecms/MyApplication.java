/*
 * At process start, starts BootService as a foreground service unless ActivityManager already
 * lists it among running services.
 */
package com.telbetor.remotecms;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class MyApplication extends Application {
	Intent serviceIntent ;

	@Override
	public void onCreate() {
		if (!this.isMyServiceRunning(BootService.class)) {
			serviceIntent = new Intent(getApplicationContext(), BootService.class);
			startForegroundService(serviceIntent);
		}
	}

	/**
	 * Compares class names against every running service the ActivityManager reports.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
