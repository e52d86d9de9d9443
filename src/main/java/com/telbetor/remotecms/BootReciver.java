/*
 * Broadcast receiver that starts BootService after boot when a network is connected. When a
 * broadcast arrives with no connected network, it stops the service if it is running. Whatever the
 * action, it gives its own BootService object the application context, which reloads the site list
 * from ConfigAccess. Running-service checks go through ActivityManager, using the context saved in
 * onReceive.
 */
package com.telbetor.remotecms;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class BootReciver extends BroadcastReceiver{
	Context myContext;
	/**
	 * A separate object created with new, not the instance the system runs; only its setContext is
	 * called here.
	 */
	private BootService myService = new BootService();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isAvail = isNetworkAvailable(context);
		// isMyServiceRunning reads myContext, so myContext must be set before either check below.
		myContext = context;
		Log.d("BootReciver","BootReciver");
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			if (isAvail){
				if(!isMyServiceRunning(BootService.class)){
					Log.d("BootReciver","ACTION_BOOT_COMPLETED");
					Intent newIntent = new Intent(context,BootService.class);
					context.startService( newIntent );
				}
			}
		}
		// Without a connection the service is stopped even on the boot action. The else branch
		// only runs when isAvail is true, so setContext is called on every path.
		if(!isAvail){
			myService.setContext(context.getApplicationContext());
			if(isMyServiceRunning(BootService.class)){
				Log.d("BootReciver","Disconnect Service");
				myContext.stopService(new Intent(context, BootService.class));
			}
		}
		else{
			if(isAvail){
				myService.setContext(context.getApplicationContext());
			}
		}
		if(intent.getAction().equals("Answer")){
			Log.d("Answer","Answer");
		}
	}
	
private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);
    // Compares class names against every running service that ActivityManager reports.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.getName().equals(service.service.getClassName())) {
            return true;
        }
    }
    return false;
}


/**
 * A null active network gives false.
 */
public static boolean isNetworkAvailable(Context context) {
	boolean isConnected = false;
	ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
	if (activeNetwork != null) {
		isConnected = activeNetwork.isConnected();
	}
	return isConnected;	
}

}
