/*
 * Foreground service that owns a CClientJni connection and relays its native callbacks to the app
 * as broadcasts. A client binds and calls getServerInstance on the LocalBinder to install the
 * callback object. It then drives the session with normalConnection, SetViewClientInfo and the
 * pass-through calls such as AskPic, AskAudio and GetPic. Each callback becomes a "ToActivity"
 * broadcast limited to this package, whose integer extra methodCallBackID (1 to 11) tells the
 * receiver which extras follow. Site configuration comes from ConfigAccess through setContext,
 * which must run before SiteListInit, saveSiteList or GetDeviceToken.
 */
package com.telbetor.remotecms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telbetor.cclientjni.CClientJni;
import com.telbetor.cclientjni.CClientJni.CClientUpdate;
import com.telbetor.cclientjni.CClientJni.DeviceItem;
import com.telbetor.cclientjni.CClientJni.PlayAction;
import com.telbetor.cclientjni.CClientJni.ViewMode;
import com.telbetor.remotecms.ConfigAccess.ConfigSiteInfo;

import java.util.LinkedList;
import java.util.List;

public class BootService extends Service {	
	
	IBinder mBinder = new LocalBinder();
	/**
	 * Connection id used by SetMode; SetViewClientInfo copies it from thisID.
	 */
	static long CClient_ID;
	private CClientJni theConnection = new CClientJni();
	private CClientUpdate cbInterface;
	private ConfigAccess myConfig;
	private static final String CHANNEL_ID = "ForegroundServiceChannel";
	private final static int NOTIFICATION_ID = 1;
	/**
	 * Static, so every BootService object shares it, including the one BootReciver creates.
	 * methodSiteDeviceListCallBack replaces it as a whole.
	 */
	static List <DeviceItem> normalDevicelist = new LinkedList<DeviceItem>();
	static int deviceType;
	static boolean connectType;
	private static final String ACTION_STRING_ACTIVITY = "ToActivity";
	public boolean isBackground = true;
	public List <ConfigSiteInfo> SiteList;
	/**
	 * Id of the connection most recently created by normalGetID or normalConnection.
	 * normalDisConnection, alarmIsAnswered and getCMSSettings act on it.
	 */
	static long thisID;
	static int position = -1;
	static Context mycontext;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Loads SiteList before SiteListInit, which iterates over it and would throw if it were
		// null.
		setContext(getApplicationContext());    	
		SiteListInit();
		Log.d("onStartCommand","onStartCommand");
		createNotificationChannel();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle("Telbetor Service")
				.setContentText("Service is running...")
				.setSmallIcon(R.drawable.img_cms);

		// The notification's channel must exist before startForeground posts it, so
		// createNotificationChannel runs first.
		startForeground(NOTIFICATION_ID, builder.build());
		// START_NOT_STICKY: if the system kills the process, the service is not recreated until it
		// is started again.
		return START_NOT_STICKY;
	}
	private void createNotificationChannel() {
		// Creating a channel whose id already exists does not add a second one, so this can run on
		// every start command.
		NotificationChannel notificationChannel =
				new NotificationChannel(
						CHANNEL_ID,
						"Foreground Service Channel",
						NotificationManager.IMPORTANCE_MIN);
		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(notificationChannel);

	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	
	public class LocalBinder extends Binder {
		public BootService getServerInstance()
    	{	
    		// Each call replaces the callback object and registers it with the connection again.
    		// Every callback broadcasts through this service's context.
    		cbInterface = new CClientUpdate()  {

				@Override
				public void methodConnectionStatusCallBack(int status, long ThisID){
					Log.d("BootService", "methodConnectionStatusCallBack");
					Intent intent = new Intent();
					// ID 1 carries the connection status only; ThisID is not forwarded.
					intent.putExtra("methodCallBackID", 1);
					intent.putExtra("status", status);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void methodPicUpdateCallBack(int ch){
					Intent intent = new Intent();
					intent.putExtra("methodCallBackID", 2);
					intent.putExtra("PicUpdate_ch", ch);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void methodPicUpdateSizeCallBack(int ch, int w, int h) {
					Log.d("BootService", "methodPicUpdateSizeCallBack");
					Intent intent = new Intent();
					// ID 3 uses the same width and height keys as ID 6.
					intent.putExtra("methodCallBackID", 3);
					intent.putExtra("PicSizeUpdate_ch", ch);
					intent.putExtra("width", w);
					intent.putExtra("height", h);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void PlayBackReadyCallBack(int startTime, int endTime, int offset) {
					Intent intent = new Intent();
					intent.putExtra("methodCallBackID", 4);
					intent.putExtra("getstarttime", startTime);
					intent.putExtra("getendtime", endTime);
					intent.putExtra("offsettime", offset);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void playbackCurrentTimeUpdateCallBack(int frameTime) {
					Intent intent = new Intent();
					intent.putExtra("methodCallBackID", 5);
					intent.putExtra("FrameTime", frameTime);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void playbackPicInfoUpdateCallBack(byte[] buff_ptr, int buff_size, int width, int height, int fps){
					Intent intent = new Intent();
					intent.putExtra("methodCallBackID", 6);
					// ID 6 carries the frame bytes together with size, width, height and fps. ID 7
					// below reuses the buff_ptr and buff_size keys for audio.
					intent.putExtra("buff_ptr", buff_ptr);
					intent.putExtra("buff_size", buff_size);
					intent.putExtra("width", width);
					intent.putExtra("height", height);
					intent.putExtra("fps", fps);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void updateAudioFrameCallBack(byte[] audioframe, int audioframeSize) {
					Intent intent = new Intent();
					intent.putExtra("methodCallBackID", 7);
					intent.putExtra("buff_ptr", audioframe);
					intent.putExtra("buff_size", audioframeSize);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void methodSiteDeviceListCallBack(long thisID, List<DeviceItem> deviceList) {
					// Stores the list in the shared field before broadcasting ID 8, so receivers
					// can read it through GetDeviceCount, GetCh and GetChName.
					normalDevicelist = deviceList;
					Intent intent = new Intent();
					intent.putExtra("methodCallBackID", 8);
					intent.putExtra("ID", thisID);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void UpdateCMSSettingsCallBack(byte[] sendbuffer, int audioEnable, long id) {
					Intent intent = new Intent();
					intent.putExtra("methodCallBackID", 9);
					// Only audioEnable is forwarded. The buffer and id are not sent.
					intent.putExtra("AudioEnable", audioEnable);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void methodPlayBackSettingsCallBack(int playbackAuthority, long id) {
					// Sets pbAuthority on the first site whose ID matches. The change stays in
					// memory; SiteList is not saved here.
					for (int i=0 ; i < SiteList.size() ; i++) {
						if(SiteList.get(i).ID == id){
							SiteList.get(i).pbAuthority = playbackAuthority;
							break;
						}
					}
					Intent intent = new Intent();
					intent.putExtra("methodCallBackID", 10);
					intent.putExtra("pbAuth", playbackAuthority);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}

				@Override
				public void UpdateDvrAuthorityCallBack(String superoperatorPwd, String administratorPwd) {
					Log.d("BootService", "UpdateDvrAuthorityCallBack");
					Intent intent = new Intent();
					intent.putExtra("methodCallBackID", 11);
					intent.putExtra("SuperoperatorPwd", superoperatorPwd);
					intent.putExtra("AdministratorPwd", administratorPwd);
					intent.setAction(ACTION_STRING_ACTIVITY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
			};
			theConnection.SetCB(cbInterface, false);
	        return BootService.this;
    	}
    }
	
	/*normal*/
	public long normalGetID(){
		// Creates a connection and records its id in thisID, replacing any earlier id.
		Log.d("BootService","normalGetID");
		thisID = theConnection.CreateConnection();
		return thisID;
	}
	public void normalConnection(Bundle siteInfo){
		Log.d("BootService","normalGetID");
		// Type 0 creates a plain connection and type 1 a DVR client. Any other type keeps the
		// previous thisID and still connects with it.
		if(siteInfo.getInt("type") == 0){
			thisID = theConnection.CreateConnection();
		}
		else if(siteInfo.getInt("type") == 1){
			thisID = theConnection.CreateClientDVR();
		}
		// Reads the Bundle keys type, username, password, ip and port.
		theConnection.ConnectServer(thisID, siteInfo.getInt("type"), siteInfo.getString("username"), siteInfo.getString("password"), siteInfo.getString("ip"), siteInfo.getInt("port"));
		Log.d("BootService","normalConnection");
		theConnection.ClientConnect(siteInfo.getInt("type"), thisID);
		
	}
	public void normalDisConnection(Bundle siteInfo){
		// Closes the connection held in thisID; only the type is read from siteInfo.
		CloseSite(siteInfo.getInt("type"), thisID);
	}
	public void SiteListInit(){
		// Resets every site's ID to 0, then saves the list if it has entries. An empty list is not
		// written.
		for(int i = 0 ; i < SiteList.size() ; i ++) {
			if(SiteList.get(i).ID != 0) {
				SiteList.get(i).ID = 0;
			}
		}
		if (!SiteList.isEmpty()) {
			saveSiteList(SiteList);
		}
	}
	public void setContext(Context c){
		mycontext = c;
		// Each call builds a new ConfigAccess and reloads SiteList. Clearing the old list first
		// empties it for anyone still holding that reference.
		myConfig = new ConfigAccess(mycontext);
		if (SiteList != null) SiteList.clear();
		myConfig.InitConfig();
		SiteList = myConfig.GetSiteList();
	}
	public void saveSiteList(List <ConfigSiteInfo> SiteList){
		if (SiteList != null) {
			myConfig.SaveSiteList(SiteList);
		}
	}
	
	public String GetDeviceToken(){
		return myConfig.GetDeviceToken();
	}
	public int GetDeviceCount(){
		return normalDevicelist.size();
	}
	/**
	 * Name and tMac are compared as plain text. With no match it returns 0, the same as a match on
	 * the first device.
	 */
	public int GetCh(String tMac, String Name){
		int ch = 0;
		for(int i=0; i < normalDevicelist.size(); i++){
			// Both name and mac must match, and the first matching index wins.
			if(normalDevicelist.get(i).name.equals(Name) && normalDevicelist.get(i).mac.equals(tMac)){
				ch = i;
				Log.d("Device mac", normalDevicelist.get(i).mac);
				Log.d("Device mac", normalDevicelist.get(i).tMac.toString());
				break;
			}
		}
		return ch;
	}
	public String GetChName(int ch){
		// Out-of-range channels give an empty string instead of throwing. With 4 devices, ch 4 or
		// -1 returns "".
		if(ch < normalDevicelist.size() && ch >= 0){
			return normalDevicelist.get(ch).name;
		}else{
			return "";
		}
		
	}
	public int GetDeviceCount_pb(){
		return theConnection.GetDeviceCount_pb();
	}
	public String GetChName_pb(int ch){
		return theConnection.GetDevice_pb(ch).name;
	}
	public DeviceItem GetDevice_pb(int ch){
		return theConnection.GetDevice_pb(ch);
	}	
	public void SetMode(ViewMode _mode){
		theConnection.SetMode(CClient_ID, _mode);
	}
	public void SetCB(){
		// Passes the callback last built by getServerInstance, which is still null if no client
		// has bound yet.
		theConnection.SetCB(cbInterface, false);
	}
	public void GetCurrCH(int index, boolean showD){
		theConnection.GetCurrCH(index, showD);
	}
	public void SetViewClientInfo(int type){
		connectType = true;
		theConnection.CleanViewClientInfo();
		// Old view info is cleared first. The current thisID then becomes CClient_ID for later
		// SetMode calls, and the stored device list is passed along with the type.
		CClient_ID = thisID;
		deviceType = type;
		theConnection.SetViewClientInfo(type, CClient_ID, normalDevicelist);
	}	
	public void CloseSite(int type, long ID) {
		theConnection.DisConnectServer(type, ID);
	}
	
	public void AudioTrackStop(){
		theConnection.AudioTrackStop();
	}
	public void AudioTrackStart(Context c, Intent i){
		theConnection.AudioTrackStart(c, i);
	}

	public void IsUpdatingView(int ch) {
		theConnection.IsUpdatingView(ch);
	}
	public void AskPic(int ch, boolean isaskData, int reserved) {
		theConnection.AskPic(ch, isaskData, reserved);
	}
	public void AskPic_PB(DeviceItem[] deviceitem, PlayAction playaction, int tstartime, int tendtime, int offsettime){
		theConnection.AskPic_PB(deviceitem, playaction, tstartime, tendtime, offsettime);
	}
	public void AskPic_OneCh(DeviceItem deviceitem, PlayAction playaction, int tstartime, int tendtime){
		theConnection.AskPic_OneCh(deviceitem, playaction, tstartime, tendtime);
	}
	public void ClearPBPic(DeviceItem[] deviceitem){
		theConnection.ClearPBPic(deviceitem);
	}
	public void ClearPBPic_OneCh(DeviceItem deviceitem){
		theConnection.ClearPBPic_OneCh(deviceitem);
	}
	public void SetAudioDeviceMac(int ch, boolean viewInMulti){
		theConnection.SetAudioDeviceMac(ch, viewInMulti);
	}
	public void AskAudio(int ch, boolean isOn, int picType) {
		// picType is ignored and 0 is always passed.
		theConnection.AskAudio(ch, isOn, 0);
		
	}
	public void AskPBAudio(int ch, boolean isOn, int picType) {
		// picType is ignored and 0 is always passed.
		theConnection.AskPBAudio(ch, isOn, 0);
		
	}
	public void SendAudio(byte[] buffer, boolean encode){
		theConnection.SendAudio(buffer, encode);
	}

	public void PlayClose(DeviceItem[] deviceitem){
		theConnection.PlayClose(deviceitem);
	}

	public void GetPic(int ch, Bitmap bitmapPicR){
		theConnection.GetPic(ch, bitmapPicR);
	}
	public void GetPBPic(int ch, Bitmap bitmapPicR){
		theConnection.GetPBPic(ch, bitmapPicR);
	}
	
	public void alarmIsAnswered(long ID, int ch){
		// ch must be a valid index into normalDevicelist, or get throws. As in getCMSSettings, the
		// answer goes to the open connection thisID.
		DeviceItem deviceitem = normalDevicelist.get(ch);
		theConnection.alarmIsAnswered(thisID, deviceitem.tMac);
	}
	public void getCMSSettings(long ID, int ch){
		// Like alarmIsAnswered, this passes thisID and the tMac of device ch; the ID parameter is
		// not read.
		DeviceItem deviceitem = normalDevicelist.get(ch);
		theConnection.getCMSSettings(thisID, deviceitem.tMac);
	}
}
