/*
 * Connects to one remote recording site through BootService and shows its cameras as live video or
 * recorded playback. Live video appears in pages of six tiles, and a tapped tile opens a
 * single-channel focus view with screenshot and two-way microphone. Recorded video appears in
 * pages of four tiles with its own focus view. The service reports back by broadcast, and
 * activityReceiver4Service hands each report to a callback chosen by methodCallBackID. A
 * ViewFlipper switches between the load, live grid, live focus, playback grid and playback focus
 * panels. Every handler reads the shared static flags IsFocus, IsLive, isPlayback and IsUnRegist
 * to decide which views and streams to touch, and button_action holds the playback state.
 */
package com.telbetor.remotecms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;

import com.telbetor.cclientjni.CClientJni;
import com.telbetor.cclientjni.CClientJni.DeviceItem;
import com.telbetor.cclientjni.CClientJni.PlayAction;
import com.telbetor.cclientjni.CClientJni.ViewMode;
import com.telbetor.remotecms.AudioIn.AudioInListener;
import com.telbetor.remotecms.BootService.LocalBinder;
import com.telbetor.remotecms.CamImageView.ViewType;
import com.telbetor.remotecms.SetPlayback.TimeSetCallBack;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SiteActivity extends Activity implements  DialogInterface.OnDismissListener, TimeSetCallBack, AudioInListener {
	/**
	 * Both actions pass the receiver's filter, but onReceive acts only on intents whose action is
	 * ACTION_STRING_ACTIVITY.
	 */
	private final static String ACTION_STRING_ACTIVITY = "ToActivity";	/*for init receiver*/
	private final static String ACTION_NOTIF_CONTROL = "GetNotification";
	public Intent intent;
	
	/**
	 * onKeyDown compares each key press with this uptime. Every screen switch resets it to 0, so
	 * the first key press afterwards counts as far apart from the last one.
	 */
	private long mLastClickTime;  /*for delete too fast click*/
	/**
	 * Milliseconds that must pass between two key presses before onKeyDown acts on the second one.
	 */
	private static final long MIN_CLICK_INTERVAL=5000;
	
	/*-----for BootService-----*/
	private final BootService myService = new BootService();
	/**
	 * True while the service is not bound and the receiver is not registered. onDestroy and the
	 * exit path in onKeyDown check it so they call unbindService and unregisterReceiver only once,
	 * because Android throws IllegalArgumentException for a connection or receiver it no longer
	 * holds.
	 */
	public static boolean IsUnRegist = true;	
	Intent serviceIntent = null;
	
	/*-----for Live Views-----*/
	private static ViewFlipper vf = null;
	/**
	 * Channel ch is drawn in tile ch % 6 on page ch / 6 + 1. For example, channel 8 lands in tile
	 * 2 of page 2.
	 */
	private static final int TOTAL_VIEW = 6;
	/**
	 * Static lists indexed by tile. InitActiveView clears and refills them from whatever layout is
	 * currently inflated, so they must be rebuilt after every setContentView.
	 */
	private static final List<CamImageView> ViewList = new ArrayList<CamImageView>();
	private static final List<TextView> TextList = new ArrayList<TextView>();	
	/**
	 * Channel shown in the live focus view. It stays -1 until a channel is first focused, and
	 * ExitFocusView stops this channel's stream.
	 */
	private static int FocusCh = -1;  //通道號
	private static CamImageView FocusImageView; 
	public static boolean IsFocus = false;
	public static boolean IsLive = false; 	
	/**
	 * Result code handed to setResult when the activity finishes. methodConnectionStatusCallBack
	 * stores the failing status here so the posted Runnable can still read it after that method
	 * has returned.
	 */
	private static int return_status = 0;
	static boolean isMicOn = false;
	static ImageButton mic_button;
	AudioIn audio_input;
	int deviceType;
	public ProgressDialog myDialogMicOff;
	
	/*-----for PlayBack Views-----*/
	public static boolean isPlayback = false;
	/**
	 * Playback tiles per page. playback_aryList holds one DeviceItem per tile of the current page
	 * and leaves null where the page has no channel.
	 */
	private static final int PLAYBACK_TOTAL_VIEW = 4;
	private static final List<CamImageView> playback_ViewList = new ArrayList<CamImageView>();
	private static final List<TextView> playback_TextList = new ArrayList<TextView>();
	private DeviceItem[] playback_aryList;
	ImageButton rewine_button, start_pause_button, ff_button, search_button;
	ImageButton rewine_btn_focus, start_pause_btn_focus, ff_btn_focus, search_btn_focus, playback_button;
	boolean isStart = false;
	boolean isStart_focus = false;
	/**
	 * Times in whole seconds. Handlers derive them with Date.getTime() / 1000, and the broadcast
	 * path multiplies by 1000 to turn them back into a Date. int_searchTime is cleared to 0 after
	 * StartAllStream_pb has used it once.
	 */
	int int_startTime = 0;
	int int_endTime = 0;
	int int_searchTime = 0;
	DateFormat dateFormatter;
	Date currTime = null;
	/**
	 * keep_currTime holds the newest frame time seen while playing, or the time picked in the
	 * search dialog. Every play, pause and seek handler copies it into int_startTime so playback
	 * resumes from that point.
	 */
	Date keep_currTime = null;
	Date preTime = null;
	String currentTime = "";
	String showStart = "";
	String showEnd = "";
	String showCurrent = "";
	String showSearchTime = "";
	Date PBStartTime;
	Date PBEndTime;
	TextView text_starttime, text_endtime, text_currenttime;
	TextView text_starttime_focus, text_endtime_focus, text_currenttime_focus;
	Activity current_activity;
	SetPlayback alert;
	PlayAction button_action;
	private CamImageView PBFocusImageView;
	private int PBFocusCh = -1;
	boolean dialogIsShow = false;
	/**
	 * Picks the third AskPic argument for focus streams: 0 when true, as the "Big Stream" log
	 * says, and 1 when false, as the "Small Stream" log says.
	 */
	boolean res_HD = false;							/*顯示高or標清*/
	/**
	 * Starts from the intent extra "pbAuthority" and is later overwritten by broadcasts 10 and 11.
	 * A value of 0 hides and disables playback_button.
	 */
	int pbAuth = 1;									/*是否有使用回放的權限*/
	long CClient_ID = 0;
	
	/*-----for BroadcastReceiver-----*/
	private final BroadcastReceiver activityReceiver4Service = new BroadcastReceiver() {
		// Dispatches on the int extra methodCallBackID, which runs from 1 to 11. A missing extra
		// reads as 0, and 0 or any other unknown id matches no case and is ignored.
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals(ACTION_STRING_ACTIVITY)){
				switch (intent.getIntExtra("methodCallBackID", 0)){
				case 1: {	// connection status
					// This local variable shadows the static return_status. Only
					// methodConnectionStatusCallBack writes the field.
					int return_status = intent.getIntExtra("status", 0);
					methodConnectionStatusCallBack(return_status);
					break;
				}
				case 2: {	// picture update
					int PicUpdate_ch = intent.getIntExtra("PicUpdate_ch", 0);
					methodPicUpdateCallBack(PicUpdate_ch);
					break;
				}
				case 3: {	// picture size update
					int PicSizeUpdate_ch = intent.getIntExtra("PicSizeUpdate_ch", 0);
					int width = intent.getIntExtra("width", 0);
					int height = intent.getIntExtra("height", 0);
					methodPicUpdateSizeCallBack(PicSizeUpdate_ch, width, height);
					break;
				}
				case 4: {	// playback ready
					int getstarttime = intent.getIntExtra("getstarttime", 0);
					int getendtime = intent.getIntExtra("getendtime", 0);
					int offsettime = intent.getIntExtra("offsettime", 0);
					PlayBackReadyCallBack(getstarttime, getendtime, offsettime);
					break;
				}
				case 5: {	// playback current time
					int videoFrameTime = intent.getIntExtra("FrameTime", 0);
					// The cast to long comes before the multiplication so the product cannot
					// overflow an int. For example, 1,700,000,000 s times 1000 is far beyond
					// Integer.MAX_VALUE, but it fits in a long as milliseconds.
					Date fs = new Date((long)videoFrameTime * 1000);
					playbackCurrentTimeUpdateCallBack(fs);
					break;
				}
				case 6: {	// playback picture info
					byte[] buff_ptr = intent.getByteArrayExtra("buff_ptr");
					int buff_size = intent.getIntExtra("buff_size", 0);
					int width = intent.getIntExtra("width", 0);
					int height = intent.getIntExtra("height", 0);
					int fps = intent.getIntExtra("fps", 0);
					playbackPicInfoUpdateCallBack(buff_ptr, buff_size, width, height, fps);
					break;
				}
				case 7: {	// audio frame update
					byte[] buff_ptr = intent.getByteArrayExtra("buff_ptr");
					int buff_size = intent.getIntExtra("buff_size", 0);
					updateAudioFrameCallBack(buff_ptr, buff_size);
					break;
				}
				case 8: {	// auto connection
					// Reads "type" from the activity's launching intent, not from the broadcast.
					// This branch starts the live screen while IsLive is false, which is its
					// initial value and also what onNewIntent sets before it rebinds.
					myService.SetViewClientInfo(SiteActivity.this.intent.getIntExtra("type", 0));
					myService.SetMode(ViewMode.MODE_LIVE);
					TotalCamNum = myService.GetDeviceCount();
					
					if( IsLive == false ){
						runOnUiThread(new Runnable() {
							public void run() {     // 判斷從菜單跳進主畫面啟動數量
								if(StartOneCH == false){  
									StartAllStream();
									vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_view)));
									mLastClickTime = 0; 
								}
								else if(StartOneCH == true){
									serviceIntent = new Intent(getApplicationContext(), BootService.class);
									bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
									IntentFilter intentFilter = new IntentFilter();
									intentFilter.addAction(ACTION_STRING_ACTIVITY);
									intentFilter.addAction(ACTION_NOTIF_CONTROL);
									registerServiceReceiver(intentFilter);
									IsUnRegist = false; 
									Bundle bundle = SiteActivity.this.intent.getExtras();
									res_HD = bundle.getBoolean("resolution");
									String Mac = bundle.getString("mac");
									String ch_name = bundle.getString("devname");
									final int ch = myService.GetCh(Mac, ch_name);
									// A focus stream is stopped with the same third argument it
									// was opened with. Because this Runnable runs on the UI
									// thread, the one-second sleep holds the UI before the new
									// channel is requested.
									if (IsFocus == true) {   // 從其他畫面跳進主畫面，關閉原串流
										myService.GetCurrCH(FocusCh, true);
										FocusImageView.SetChannel(-1);
										if (res_HD == true) {
											Log.d("Big Stream", "Big Stream");
											myService.AskPic(FocusCh, false, 0);
										} else {
											Log.d("Small Stream", "Small Stream");
											myService.AskPic(FocusCh, false, 1);
										}
										IsFocus = false;
										SystemClock.sleep(1000);
									} else {
										StopAllStream();
									}

									FocusImageView.SetChannel(ch);
									IsFocus = true;
									isMicOn = false;
									if(deviceType == 0){
										mic_button.setImageResource(R.drawable.img_mic_off);
									}
									if (res_HD == true) {
										Log.d("Big Stream", "Big Stream");
										myService.AskPic(ch, true, 0);
									} else {
										Log.d("Small Stream", "Small Stream");
										myService.AskPic(ch, true, 1);
										
									}
									FocusCh = ch;
									myService.GetCurrCH(FocusCh, false);
									myService.getCMSSettings(CClient_ID, FocusCh);
									FocusImageView.ch_name = myService.GetChName(ch);
									// Posting the switch makes it run after the current UI work,
									// once the focus view already has its channel.
									vf.post(new Runnable() {
										public void run() {
											vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_focus)));
										}
									});
									mLastClickTime = 0;
									myService.alarmIsAnswered(CClient_ID, ch);
								}
							}
						});  /*Live Mode*/
					}
					break;
				}
				case 9: {	// audio enable
					int EnableAudio = intent.getIntExtra("AudioEnable", 0);
					// The icon changes only while the mic is off, so an open talk session keeps
					// its "on" icon. EnableAudio 0 blanks and disables the button, and 1 shows the
					// "off" icon and makes it clickable again.
					if(isMicOn == false){    // mic關閉情況
						if(EnableAudio == 0){   // 此通道所屬裝置 不支援麥克風
							runOnUiThread(new Runnable() {
								public void run() {
									mic_button.setImageResource(0);
									mic_button.setClickable(false);
								}	
							});
						} else if(EnableAudio == 1){  // 此通道所屬裝置 支援麥克風
							runOnUiThread(new Runnable() {
								public void run() {
									mic_button.setImageResource(R.drawable.img_mic_off);
									mic_button.setClickable(true);
								}	
							});
						}
					}
					break;
				} /*callback audio*/
				case 10: {	// playback authority
					// The playback button sits on the live grid panel, so authority updates are
					// skipped while a focus view is showing.
					if(IsFocus == false){
						pbAuth = intent.getIntExtra("pbAuth", 0);  //是否有使用回放的權限
						if(pbAuth == 0){
							playback_button.setClickable(false);
							playback_button.setVisibility(View.GONE);
						}else{
							playback_button.setClickable(true);
							playback_button.setVisibility(View.VISIBLE);
						}
					}
					break;
				} /*callback playback authority*/
				case 11: {	// setting authority
					Bundle bundle = SiteActivity.this.intent.getExtras();
				    // The password from the launching intent is compared with the two role
				    // passwords carried by the broadcast. Matching either one grants playback, and
				    // any other value sets pbAuth to 0 and hides the button.
				    String password = bundle.getString("password");    
					String SuperoperatorPwd = intent.getStringExtra("SuperoperatorPwd");
					String AdministratorPwd = intent.getStringExtra("AdministratorPwd");
					if(password.equals(SuperoperatorPwd) || password.equals(AdministratorPwd)){  //可回放
						pbAuth = 1;
						playback_button.setClickable(true);
						playback_button.setVisibility(View.VISIBLE);
					}else {
						pbAuth = 0;
						playback_button.setClickable(false);
						playback_button.setVisibility(View.GONE);
					}
					break;
				}
				}/*methodCallBackID*/
			}/*ACTION_STRING_ACTIVITY*/
		}/*onReceive*/
	};
	
	/**
	 * Read from the launching intent in onServiceConnected. When true, the live screen opens
	 * straight into the focus view of the channel named by the "mac" and "devname" extras instead
	 * of the six-tile grid.
	 */
	boolean StartOneCH = false;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		// Runs on the main thread after binding. It hands the launch extras to normalConnection,
		// forces live mode and reads the camera count. A count of -1 shows a toast, unbinds,
		// unregisters and finishes with return_status.
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder myBinder = (LocalBinder) service;
			myBinder.getServerInstance();
			IsUnRegist = false;
			if( IsUnRegist == true ){
				serviceIntent = new Intent(getApplicationContext(), BootService.class);
				bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ACTION_STRING_ACTIVITY);
				intentFilter.addAction(ACTION_NOTIF_CONTROL);
				registerServiceReceiver(intentFilter);
				IsUnRegist = false;
			}
			
			myService.setContext(getApplicationContext());
			myService.normalConnection(intent.getExtras());
			myService.SetMode(ViewMode.MODE_LIVE); // 進入畫面固定為MODE_LIVE
			TotalCamNum = myService.GetDeviceCount(); // 總共可用的攝影機數量
			
			if(TotalCamNum == -1){ // 無法連接
				Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
				unbindService(mServiceConnection);
				unregisterReceiver(activityReceiver4Service);
				IsUnRegist = true; IsLive = false;
				setResult(return_status);
				finish();
			}
			
			StartOneCH =  intent.getBooleanExtra("StartOneCH", false);

			// Streams start here only when IsLive is already true. Otherwise the broadcast with
			// methodCallBackID 8 starts them, and its case 8 runs the same steps.
			if(IsLive == true){
				runOnUiThread(new Runnable() {
					public void run() {     // 判斷從菜單跳進主畫面啟動數量
						if(StartOneCH == false){  // 預設全部進入主畫面
							StartAllStream();
							vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_view)));
							mLastClickTime = 0; 
						}
						else if(StartOneCH == true){  // 只進入一台
							if( IsUnRegist == true ){
								serviceIntent = new Intent(getApplicationContext(), BootService.class);
								bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
								IntentFilter intentFilter = new IntentFilter();
								intentFilter.addAction(ACTION_STRING_ACTIVITY);
								intentFilter.addAction(ACTION_NOTIF_CONTROL);
								registerServiceReceiver(intentFilter);
								IsUnRegist = false; 
							}
							Bundle bundle = intent.getExtras();
							res_HD = bundle.getBoolean("resolution");
							String Mac = bundle.getString("mac");
							String ch_name = bundle.getString("devname");
							final int ch = myService.GetCh(Mac, ch_name);
							if (IsFocus == true) {   // 從其他畫面跳進主畫面，關閉原串流
								myService.GetCurrCH(FocusCh, true);
								FocusImageView.SetChannel(-1);
								if (res_HD == true) {
									Log.d("Big Stream", "Big Stream");
									myService.AskPic(FocusCh, false, 0);
								} else {
									Log.d("Small Stream", "Small Stream");
									myService.AskPic(FocusCh, false, 1);
								}
								IsFocus = false;
								SystemClock.sleep(1000);
							} else {
								StopAllStream();
							}
							FocusImageView.SetChannel(ch);
							IsFocus = true;
							isMicOn = false;
							if(deviceType == 0){
								mic_button.setImageResource(R.drawable.img_mic_off);
							}
							if (res_HD == true) {
								Log.d("Big Stream", "Big Stream");
								myService.AskPic(ch, true, 0);
							} else {
								Log.d("Small Stream", "Small Stream");
								myService.AskPic(ch, true, 1);
							}
							FocusCh = ch;
							myService.GetCurrCH(FocusCh, false);
							myService.getCMSSettings(CClient_ID, FocusCh);
							FocusImageView.ch_name = myService.GetChName(ch);
							vf.post(new Runnable() {
								public void run() {
									vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_focus)));
								}
							});
							mLastClickTime = 0; 
							myService.alarmIsAnswered(CClient_ID, ch);
						}
					}
				});  /*Live Mode*/
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {}
	};
	
	/**
	 * Saved page numbers for the live and playback grids. InitActiveView and InitPlaybackView
	 * reset the current page from these, so handlers copy the current page into them before
	 * rebuilding or entering a focus view.
	 */
	int current_page = 1;
	int current_page_pb = 1;

	/**
	 * Binding is requested before the views are built. The connection callback is delivered on the
	 * main thread, so it cannot run until onCreate has finished wiring the panels it touches.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_activity);
		// Keeps the display awake while video is on screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/*-----getIntent of CClient_ID and title name-----*/
		intent = getIntent();
		CClient_ID = intent.getLongExtra("CClient_ID", 0);
		String siteName = intent.getStringExtra("name");   // title
		// Defaults to 3 when the extra is absent. In the code below, 0 enables the microphone, and
		// 1 hides the mic, requests stream 0 for focus and sends an extra VIEWBIGCH request in
		// playback.
		deviceType = intent.getIntExtra("type",3);  // 從site帶入此裝置類別
		getActionBar().setTitle(siteName);
		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		
		/*-----Register BroadcastReceiver for BootService.class-----*/
		serviceIntent = new Intent(getApplicationContext(), BootService.class);
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_STRING_ACTIVITY);
		intentFilter.addAction(ACTION_NOTIF_CONTROL);
		registerServiceReceiver(intentFilter);
		
		/*-----Set flipper and initial for connect-----*/
		dateFormatter = new SimpleDateFormat("yyyy.MM.dd  HH:mm:ss");
		// Kept as a typed AudioInListener for the AudioIn created in the mic handler.
		// dateFormatter, built just above, puts two spaces between date and time, while the start
		// and end labels use a single-space formatter.
		current_activity = this;
		vf = (ViewFlipper) findViewById(R.id.siteA_ViewFlipper_ID);
		vf.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left));
		vf.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right));
		isMicOn = false;
		Bundle bundle = intent.getExtras();
		res_HD =  bundle.getBoolean("resolution");
		// A missing "pbAuthority" extra reads as 0, which hides the playback button once
		// InitActiveView runs.
		pbAuth = bundle.getInt("pbAuthority");
		button_action = PlayAction.STOP;
		// All four panels are wired once here. Each tile view is handed myService, and the static
		// view lists are filled from this layout.
		InitActiveView();
		InitFocusView();
		InitPlaybackView();
		InitPBFocusView();
		vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_load)));			
		// Recorded so onConfigurationChanged rebuilds the layout only when the orientation really
		// changes.
		lastConfig = getResources().getConfiguration().orientation;
	}
	
	/**
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver, so only this
	 * app's intents reach onReceive.
	 */
	private void registerServiceReceiver(IntentFilter filter) {
		ContextCompat.registerReceiver(SiteActivity.this, activityReceiver4Service, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private boolean checkRecordAudioPermission()
	{
		// Needed before AudioIn starts.
		String permission = Manifest.permission.RECORD_AUDIO;
		// Only reports whether RECORD_AUDIO is already granted and never asks for it. When it is
		// not granted, the mic handler shows a toast instead.
		int res = getApplicationContext().checkCallingOrSelfPermission(permission);
		return ( res == PackageManager.PERMISSION_GRANTED );    
	}

	@Override
	public void onPause() {
		// Turns an open talk session fully off before the activity leaves the foreground: the
		// flag, the icon, the service's audio request, the playback track and the capture. Without
		// this, capture would keep running in the background.
		if(isMicOn == true && deviceType==0){
			isMicOn = false;
			mic_button.setImageResource(R.drawable.img_mic_off);
			myService.SetAudioDeviceMac(FocusCh, isMicOn);
			myService.AskAudio(FocusCh, isMicOn, 0);
			myService.AudioTrackStop();
			audio_input.AudioStop();
		}
		super.onPause();
	}
	
	public void onDestroy() {
		Log.d("onDestroy", "onDestroy");
		// Skipped when the exit path in onKeyDown has already unbound and unregistered.
		if(IsUnRegist == false){
			Log.d("onDestroy", "onDestroy unbindService");
			unbindService(mServiceConnection);
			unregisterReceiver(activityReceiver4Service);
			IsUnRegist = true;
		}
		super.onDestroy();
	}
	
	/**
	 * Handles a new launch while this activity is running. The old extras are compared on ip, name
	 * and port. The same site reuses the connection and only refocuses the requested channel. A
	 * different site tears everything down, disconnects, rebinds and rebuilds the live grid for
	 * the new extras.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		Log.d("onNewIntent", "onNewIntent");
		// Read from the intent field before it is replaced, so these are the old site's extras.
		Bundle bundle = intent.getExtras();
		
		Bundle Newbundle = newIntent.getExtras();
		if (bundle.getString("ip").equals(Newbundle.getString("ip")) && 
				bundle.getString("name").equals(Newbundle.getString("name")) &&
				bundle.getInt("port") == Newbundle.getInt("port")){
			Log.d("onNewIntent", "Same Site");
			intent = newIntent;
			bundle = intent.getExtras();
			res_HD =  bundle.getBoolean("resolution");			
			if(isPlayback == true){
				if(IsFocus == true){
					Log.d("onNewIntent", "Same Site isPlayback Focus");
					// Teardown runs from the inside out: pause the focused channel and clear its
					// picture, leave focus, then pause, clear and close the grid streams before
					// detaching the tiles.
					PausePlaybackFocus();  /*PausePlaybackFocus*/
					myService.ClearPBPic_OneCh(myService.GetDevice_pb(PBFocusImageView.GetChannel()));
					ExitFocusView_pb();
					if(playback_aryList != null){
						PauseAllStream_pb();
						myService.ClearPBPic(playback_aryList);
						StopAllStream_pb();
					}
					if(playback_ViewList != null && playback_ViewList.size() > 0){
						for(int index = 0; index < PLAYBACK_TOTAL_VIEW; index++){
							// Each tile is detached from the service before the static lists are
							// emptied, so its drawing no longer reaches into myService.
							playback_ViewList.get(index).SetCClient(null);
						}
					    playback_ViewList.clear();
					    playback_TextList.clear();
					    SystemClock.sleep(500);
					}
					isPlayback = false; IsLive = true;
					text_currenttime.setText("");
					myService.SetMode(ViewMode.MODE_LIVE);
					// Switches back to live mode and reloads the live camera count, because
					// TotalCamNum held the playback count.
					TotalCamNum = myService.GetDeviceCount();
					InitFocusView();
				}else{
					Log.d("onNewIntent", "Same Site isPlayback");
					if(playback_aryList != null){
						PauseAllStream_pb();
						myService.ClearPBPic(playback_aryList);
						StopAllStream_pb();
					}
					if(playback_ViewList != null && playback_ViewList.size() > 0){
						for(int index = 0; index < PLAYBACK_TOTAL_VIEW; index++){
							playback_ViewList.get(index).SetCClient(null);
						}
					    playback_ViewList.clear();
					    playback_TextList.clear();
					    SystemClock.sleep(500);
					}

					isPlayback = false; IsLive = true;
					text_currenttime.setText("");
					myService.SetMode(ViewMode.MODE_LIVE);
					TotalCamNum = myService.GetDeviceCount();
					InitFocusView();
				}
			}	
			else{
				Log.d("onNewIntent", "Same Site Live");
				if(IsFocus == true){
					Log.d("onNewIntent", "Same Site IsFocus");
					myService.GetCurrCH(FocusCh, true);
					FocusImageView.SetChannel(-1);
					if(res_HD == true){
						Log.d("Big Stream", "Big Stream");
						myService.AskPic(FocusCh, false, 0);
					}else{
						Log.d("Small Stream", "Small Stream");
						myService.AskPic(FocusCh, false, 1);
					}
					IsFocus = false;
					SystemClock.sleep(1000);
				}else{
					StopAllStream();
				}
			}
			
			// Focuses the channel the new intent names, looked up by its "mac" and "devname"
			// extras, whichever branch ran above.
			final int ch = myService.GetCh(bundle.getString("mac"), bundle.getString("devname"));
			FocusImageView.SetChannel(ch);
			IsFocus = true;
			isMicOn = false;
			if(deviceType == 0){  
				mic_button.setImageResource(R.drawable.img_mic_off);
			}
			if(res_HD == true){
				Log.d("Big Stream", "Big Stream");
				myService.AskPic(ch, true, 0);
			}else{
				Log.d("Small Stream", "Small Stream");
				myService.AskPic(ch, true, 1);
			}
			FocusCh = ch;
			myService.GetCurrCH(FocusCh, false);
			myService.getCMSSettings(CClient_ID, FocusCh);
			FocusImageView.ch_name = myService.GetChName(ch);
			vf.post(new Runnable() {
				public void run() {
					vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_focus)));
				}
			});
			mLastClickTime = 0; 
			myService.alarmIsAnswered(CClient_ID, ch);
		} else {  //跳到另一台DVR
			Log.d("onNewIntent", "Different Site");
			if(isPlayback == true){
				if(IsFocus == true){
					Log.d("onNewIntent", "Different Site isPlayback Focus");
					PausePlaybackFocus();  /*PausePlaybackFocus*/
					myService.ClearPBPic_OneCh(myService.GetDevice_pb(PBFocusImageView.GetChannel()));
					ExitFocusView_pb();
					if(playback_aryList != null){
						PauseAllStream_pb();
						myService.ClearPBPic(playback_aryList);
						StopAllStream_pb();
					}
					if(playback_ViewList != null && playback_ViewList.size() > 0){
						for(int index = 0; index < PLAYBACK_TOTAL_VIEW; index++){
							playback_ViewList.get(index).SetCClient(null);
						}
					    playback_ViewList.clear();
					    playback_TextList.clear();
					    SystemClock.sleep(500);
					}
					isPlayback = false; IsLive = true;
					text_currenttime.setText("");
					myService.SetMode(ViewMode.MODE_LIVE);
					TotalCamNum = myService.GetDeviceCount();
				}else{
					Log.d("onNewIntent", "Different Site isPlayback");
					if(playback_aryList != null){
						PauseAllStream_pb();
						myService.ClearPBPic(playback_aryList);
						StopAllStream_pb();
					}
					if(playback_ViewList != null && playback_ViewList.size() > 0){
						for(int index = 0; index < PLAYBACK_TOTAL_VIEW; index++){
							playback_ViewList.get(index).SetCClient(null);
						}
					    playback_ViewList.clear();
					    playback_TextList.clear();
					    SystemClock.sleep(500);
					}

					isPlayback = false; IsLive = true;
					text_currenttime.setText("");
					myService.SetMode(ViewMode.MODE_LIVE);
					TotalCamNum = myService.GetDeviceCount();
				}
			}
			else{
				Log.d("onNewIntent", "Different Site Live");
				if(IsFocus == true){
					Log.d("onNewIntent", "Different Site IsFocus");
					myService.GetCurrCH(FocusCh, true);
					FocusImageView.SetChannel(-1);
					if(res_HD == true){
						Log.d("Big Stream", "Big Stream");
						myService.AskPic(FocusCh, false, 0);
					}else{
						Log.d("Small Stream", "Small Stream");
						myService.AskPic(FocusCh, false, 1);
					}
					IsFocus = false;
					SystemClock.sleep(1000);
				}else{
					StopAllStream();
				}
			}
			myService.normalDisConnection(intent.getExtras());
			unbindService(mServiceConnection);
			unregisterReceiver(activityReceiver4Service);
			intent = newIntent;
			
			CClient_ID = intent.getLongExtra("CClient_ID", 0);
			String siteName = intent.getStringExtra("name");   // title
			getActionBar().setTitle(siteName);
		
			serviceIntent = new Intent(getApplicationContext(), BootService.class);
			bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_STRING_ACTIVITY);
			intentFilter.addAction(ACTION_NOTIF_CONTROL);
			registerServiceReceiver(intentFilter);
			IsUnRegist = false; 
			
			// With IsLive false, onServiceConnected skips its start block and the broadcast with
			// id 8 brings up the new site's streams.
			IsLive = false;
			InitActiveView();
		}
		super.onNewIntent(newIntent);
	}
	
	
	/**
	 * Idle, connecting, connected and login are only logged. STATUS_CONNECTING_FAIL has no break:
	 * it shows its toast and then runs STATUS_DISCONNECTED's case too, so both end the activity
	 * with the status as its result.
	 */
	public void methodConnectionStatusCallBack(int status){
		 switch(status){
			case CClientJni.STATUS_IDLE:
			case CClientJni.STATUS_CONNECTING:
			case CClientJni.STATUS_CONNECTED:
			case CClientJni.STATUS_LOGIN:
				Log.d("STATUS_LOGIN", "status:" + status);
				break;
			case CClientJni.STATUS_CONNECTING_FAIL:
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
					}
				});
			case CClientJni.STATUS_DISCONNECTED:
				// Stored in the static field because the posted Runnable reads it later to pass to
				// setResult.
				return_status = status;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
						setResult(return_status);
						finish();
					}
				});
				
				break;
		}
	}

	/**
	 * Chooses the view to redraw. In focus it is the live or playback focus view. In a grid it is
	 * tile ch % 6 or ch % 4, so channel 9 redraws live tile 3 or playback tile 1. postInvalidate
	 * is used because it may be called from any thread.
	 */
	public void methodPicUpdateCallBack(int ch) {
		Log.d("methodPicUpdateCallBack", "methodPicUpdateCallBack");
		CamImageView view = null;
		if(IsFocus){
			if(!isPlayback)
				view = FocusImageView;
			else
				view = PBFocusImageView;
		}
		else if(!isPlayback)
			view = (CamImageView) findViewById(CamImageViewID[ch%TOTAL_VIEW]);
		else
			view = (CamImageView) findViewById(CamImageViewID_playback[ch%PLAYBACK_TOTAL_VIEW]);
		// findViewById returns null when the tile's id is not part of the current layout.
		if(view == null)
			return;
	    view.postInvalidate();
	    Log.d("methodPicUpdateCallBack", "methodPicUpdateCallBack out");
	}
	
	/**
	 * Size changes are applied only to the focus views. Grid tiles ignore them.
	 */
	public void methodPicUpdateSizeCallBack(int ch, int w, int h) {
		if(IsFocus){
			if(!isPlayback)
				FocusImageView.forceBitmapSize(w, h);
			else
				PBFocusImageView.forceBitmapSize(w, h);
		}
	}
	
	/**
	 * Times arrive in seconds and the offset is subtracted after converting to milliseconds. For
	 * example, start 1000 and offset 500 give a Date at 999,500 ms. The callback also switches
	 * TotalCamNum to the playback device count and shows the playback grid.
	 */
	public void PlayBackReadyCallBack(int starttime, int endtime, final int offset) {
		TotalCamNum = myService.GetDeviceCount_pb();
		int_startTime = starttime;
		int_endTime = endtime;
		// Rewind restarts from the range start.
		rangeStartTime = starttime;
		
		if(isPlayback == true){
			runOnUiThread(new Runnable() {
				public void run() {
					vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.playback_VF_view)));
					mLastClickTime = 0; 
					
					PBStartTime = new Date((long)int_startTime * 1000 - offset);
					PBEndTime = new Date((long)int_endTime * 1000 - offset);
					
					DateFormat dateFormatter2=new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
					showStart = dateFormatter2.format(PBStartTime);
					showEnd = dateFormatter2.format(PBEndTime);
					text_starttime.setText(getString(R.string.textforactivity_starttime) +" "+ showStart);
					text_endtime.setText(getString(R.string.textforactivity_endtime) +" "+ showEnd);
				}
			});
		}
	}

	public void playbackCurrentTimeUpdateCallBack (Date FrameTime) {
		// currTime trails one frame behind, and preTime holds the newest frame. After frames t1
		// and then t2, currTime is t1 and preTime is t2. On the very first frame both are t1.
		if(preTime == null)
			currTime = FrameTime;
		else
			currTime = preTime;
		preTime = FrameTime;

		// The label and resume point update only while the grid (isStart) or the focus view
		// (isStart_focus) is playing.
		if(isPlayback == true && ((isStart == true) || (isStart_focus == true))){
			keep_currTime = FrameTime;
			runOnUiThread(new Runnable() {
				public void run() {
					currentTime = dateFormatter.format(preTime);
					showCurrent = currentTime;
					if(IsFocus == false)
						text_currenttime.setText(getString(R.string.textforactivity_currenttime) +" "+ currentTime);
					else if(IsFocus == true)
						text_currenttime_focus.setText(getString(R.string.textforactivity_currenttime) +" "+ currentTime);
					
					// Rewind and fast-forward stop themselves only when a frame time equals the
					// range bound to the millisecond. Equal times then pause the grid or the focus
					// channel and reset the button icons.
					if((button_action == PlayAction.BACKWARD && FrameTime.equals(PBStartTime)) || (button_action == PlayAction.FASTFORWARD && FrameTime.equals(PBEndTime))){
						button_action = PlayAction.STOP;
						if(IsFocus == false){
							PauseAllStream_pb();
							ff_button.setImageResource(R.drawable.img_fast_forward);
							rewine_button.setImageResource(R.drawable.img_rewine);
						}else{
							PausePlaybackFocus();
							start_pause_btn_focus.setImageResource(R.drawable.img_pause);
							ff_btn_focus.setImageResource(R.drawable.img_fast_forward);
							rewine_btn_focus.setImageResource(R.drawable.img_rewine);
						}
					}
				}
			});
		}
	}

	public void playbackPicInfoUpdateCallBack (byte[]MAC, int CHs, int w, int h, int fps) {
		// Frames reporting 0 or more than 30 fps are ignored.
		if(fps > 30 || fps == 0)
			return;
		
		// In the grid, the reported bytes are matched against each tile device's tMac. Only the
		// first matching tile is updated, and null tiles are skipped. Nothing is updated while
		// button_action is STOP.
		if (IsFocus==false && button_action != PlayAction.STOP)
		{
			for(int i=0; i< PLAYBACK_TOTAL_VIEW; i++){
				if(playback_aryList[i] == null)
					continue;
				if((Arrays.equals(playback_aryList[i].tMac, MAC))){
					playback_ViewList.get(i).playbakcPicInfoUpdate(fps, false, w, h);
					break;
				}
			}
		}else if(IsFocus == true && button_action != PlayAction.STOP)
		{
			PBFocusImageView.playbakcPicInfoUpdate(fps, true, w, h);
		}
	}

	public void updateAudioFrameCallBack (byte[] audio, int audiolen) {
		// Acts only while playing forward.
		if(button_action != PlayAction.START)
			return;
		
		if(IsFocus==false){
			// Rebuilds the request array from the current page. With page 2 and six cameras, ich
			// runs 4 and 5, filling ids 0 and 1 and leaving ids 2 and 3 null. All three time
			// arguments are passed as 0.
			int id = 0;
			DeviceItem[] pb_ary = new DeviceItem[PLAYBACK_TOTAL_VIEW];
			for (int ich = (CurrentViewPage_p - 1) * PLAYBACK_TOTAL_VIEW; ich < TotalCamNum && ich < (CurrentViewPage_p * PLAYBACK_TOTAL_VIEW); ich++) {
				id = ich % PLAYBACK_TOTAL_VIEW;
				pb_ary[id] = playback_aryList[id];
			}
			myService.AskPic_PB(pb_ary, button_action, 0, 0, 0);
		}else if(IsFocus == true){
			int cur_ch= PBFocusImageView.GetChannel();
			myService.AskPic_OneCh(myService.GetDevice_pb(cur_ch), button_action, 0, 0);
		}
	}
	
	int lastConfig;
	/**
	 * Rebuilds the whole screen in the new orientation. IsUpdatingView(1) and IsUpdatingView(0)
	 * bracket the work. The page numbers, mic state and play state are saved, streams are paused
	 * or stopped, the layout is inflated again and every panel is rewired. The saved mode is then
	 * restored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation != lastConfig) {
			myService.IsUpdatingView(1);
			current_page = CurrentViewPage;
			current_page_pb = CurrentViewPage_p;
			boolean tmp_isMicOn = isMicOn;
			// The pauses below set button_action to STOP, so the play state is kept to resume it.
			PlayAction tmp_action = button_action;
			if (isPlayback == true) {
				if (playback_aryList != null)
					PauseAllStream_pb();
			}
			else
				StopAllStream(); /* Stop Video */
			// dialogIsShow is left true through the rebuild, so the grid playback branch below
			// opens a fresh search dialog on the new layout.
			if(dialogIsShow){
				alert.dismiss();
			}
			setContentView(R.layout.site_activity);
			vf = (ViewFlipper) findViewById(R.id.siteA_ViewFlipper_ID);
			vf.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left));
			vf.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right));
			InitActiveView();
			InitFocusView();
			InitPlaybackView();
			InitPBFocusView();
			// The Init calls above reset the pages from current_page and current_page_pb, so the
			// saved values are put back explicitly.
			CurrentViewPage = current_page;
			CurrentViewPage_p = current_page_pb;

			if(IsFocus == true){
				if(isPlayback == true){
					// PausePlaybackFocus sets the focused channel from ch_tmp before the focus
					// panel is shown. Only START is resumed; rewind and fast-forward come back
					// paused.
					PausePlaybackFocus();  /*PausePlaybackFocus*/
					SetFocusView_pb();
					if(tmp_action == PlayAction.START){
						button_action = tmp_action;
						StartPlaybackFocus();
					}
				} else {
					ExitFocusView();
					// FocusCh holds the live channel in focus, however it was chosen.
					SetFocusView(FocusCh);
					// SetFocusView clears isMicOn, so the saved state is put back afterwards. The
					// capture and service audio were never stopped during the rebuild.
					if(tmp_isMicOn == true){	
						isMicOn = true;
						mic_button.setImageResource(R.drawable.img_mic_on);
					}
				}
			} else {
				if(isPlayback == true) {
					vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.playback_VF_view)));
					text_starttime.setText(getString(R.string.textforactivity_starttime) +" "+ showStart);
					text_endtime.setText(getString(R.string.textforactivity_endtime) +" "+ showEnd);
					button_action = tmp_action;
					if(button_action == PlayAction.START || button_action == PlayAction.BACKWARD || button_action == PlayAction.FASTFORWARD){
						// Resumes from the last frame seen rather than from the original start
						// time.
						if(keep_currTime != null)
							int_startTime= (int)(keep_currTime.getTime() / 1000);
						StartAllStream_pb();
						start_pause_button.setImageResource(R.drawable.img_playing);
						text_currenttime.setText(getString(R.string.textforactivity_currenttime) +" "+ showCurrent);
					}else if(button_action == PlayAction.STOP){
						if(keep_currTime != null && playback_aryList != null){
							int_startTime= (int)(keep_currTime.getTime() / 1000);
							PauseAllStream_pb();
						}
						if(showCurrent != "")
							text_currenttime.setText(getString(R.string.textforactivity_currenttime) +" "+ showCurrent);
					}
					if(dialogIsShow){
						FragmentManager fm = getFragmentManager();
						alert = new SetPlayback();
						alert.GetSiteDate(PBStartTime, PBEndTime);
						alert.show(fm, "Alert_Dialog");
					}
				}
				else {
					vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_view)));
					mLastClickTime = 0; 
					StartAllStream();
				}
			}

			myService.IsUpdatingView(0);
		}
		lastConfig = newConfig.orientation;
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Clears all six tiles and sends a stop for every index on the current page, including indices
	 * beyond TotalCamNum. Page 2 sends stops for 6 to 11. Call it before CurrentViewPage changes
	 * so the page being left is the one stopped.
	 */
	public void StopAllStream() {
		int index;
		for (int i = 0; i < TOTAL_VIEW; i++) {
			ViewList.get(i).SetChannel(-1);
			index = (CurrentViewPage - 1) * TOTAL_VIEW + i;
			myService.AskPic(index, false, 1);
			TextList.get(i).setText("");
		}
	}

	/**
	 * Requests only the channels that exist on the current page. With eight cameras on page 2,
	 * channels 6 and 7 go to tiles 0 and 1, and tiles 2 to 5 keep the -1 set by StopAllStream.
	 * Grid streams always use third argument 1.
	 */
	public void StartAllStream() {
		IsLive = true;
		int index;
		for (int ich = (CurrentViewPage - 1) * TOTAL_VIEW; ich < TotalCamNum && ich < (CurrentViewPage * TOTAL_VIEW); ich++) {
			index = ich % TOTAL_VIEW;
			
			ViewList.get(index).SetChannel(ich);
			myService.AskPic(ich, true, 1);
			TextList.get(index).setText(myService.GetChName(ich));
		}
	}
	
	/**
	 * CurrentViewPage starts at 1. TotalCamNum holds the live count or the playback count
	 * depending on the mode, and -1 from GetDeviceCount means the connection failed.
	 */
	private int CurrentViewPage = 1;
	private int TotalCamNum = 0;

	/**
	 * Index i holds the view id of live tile i, the same index ViewList and TextList use.
	 */
	private final int[] CamImageViewID = {
			R.id.siteAView_View1_CamImageView_ID,
			R.id.siteAView_View2_CamImageView_ID,
			R.id.siteAView_View3_CamImageView_ID,
			R.id.siteAView_View4_CamImageView_ID,
			R.id.siteAView_View5_CamImageView_ID,
			R.id.siteAView_View6_CamImageView_ID };

	private final int[] CamTextViewID = {
			R.id.siteAView_Title1_TextView_ID,
			R.id.siteAView_Title2_TextView_ID,
			R.id.siteAView_Title3_TextView_ID,
			R.id.siteAView_Title4_TextView_ID,
			R.id.siteAView_Title5_TextView_ID,
			R.id.siteAView_Title6_TextView_ID };
	
	/**
	 * Rebinds the live grid to the current layout and restores CurrentViewPage from current_page.
	 * A tile click opens focus only when its channel is at least 0, because empty tiles hold -1.
	 */
	private void InitActiveView() {	/*for 6 views*/
		ViewList.clear();
		TextList.clear();
		CurrentViewPage = current_page;
		for (int index = 0; index < TOTAL_VIEW; index++) {
			final CamImageView view = (CamImageView) findViewById(CamImageViewID[index]);
			view.SetCClient(myService);
			view.SetMode(ViewType.ViewTypeLive);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int ch = ((CamImageView) v).GetChannel();
					if (ch >= 0) {
						SetFocusView(ch);
					}
				}
			});			
			ViewList.add(view);
			TextView tv4CH = ((TextView) findViewById(CamTextViewID[index]));
			TextList.add(tv4CH);
			TextList.get(index).setClickable(false);
		}

		/*-----Right-Button-----*/
		ImageButton right_button = (ImageButton) findViewById(R.id.siteAView_next_ImageButton_ID);
		right_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// There is no next page once the current page already reaches the last camera.
				// With eight cameras on page 2, 8 <= 12, so the click is ignored.
				if (TotalCamNum <= (CurrentViewPage * TOTAL_VIEW)) {
					return;
				}
				StopAllStream(); /* Stop Video */
				CurrentViewPage++; /* Add Page */
				StartAllStream(); /* Start Video */
			}
		});

		/*-----Left-Button-----*/
		ImageButton left_button = (ImageButton) findViewById(R.id.siteAView_prev_ImageButton_ID);
		left_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (CurrentViewPage <= 1) {
					return;
				}
				StopAllStream(); /* Stop Video */
				CurrentViewPage--; /* Sub Page */
				StartAllStream(); /* Start Video */
			}
		});
		
		playback_button = (ImageButton) findViewById(R.id.siteAView_playback_Button_ID);
		playback_button.setImageResource(R.drawable.img_playback);
		if(pbAuth == 0){
			playback_button.setClickable(false);
			playback_button.setVisibility(View.GONE);
		}else{
			playback_button.setClickable(true);
			playback_button.setVisibility(View.VISIBLE);
		}
		// Stops live video, rebuilds the playback panel and shows the loader while the service
		// switches to playback. The service's ready report, broadcast 4, then flips the display to
		// the playback grid.
		playback_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				StopAllStream();
				InitPlaybackView();
				vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_load)));
				isPlayback = true;
				IsLive = false;
				// Clears the frame times so a new playback session does not resume from the
				// previous session's position.
				currTime = null;
				preTime = null;
				keep_currTime = null;
				text_currenttime.setText("");
				myService.SetMode(ViewMode.MODE_PLAYBACK);
			}
		});
	}
	
	/*-----for Focus View-----*/
	private void InitFocusView() {
		/*-----Focus View-----*/
		FocusImageView = (CamImageView) findViewById(R.id.siteAFocus_View_CamImageView_ID);
		// Every call rewires all focus buttons on the current layout. InitFocusView runs again
		// after layout rebuilds and before a tap-to-focus.
		FocusImageView.SetCClient(myService); 

		/*-----Back-----*/
		ImageButton back_button = (ImageButton) findViewById(R.id.siteAFocus_return_ImageButton_ID);
		back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Turning the mic off here hands the slow track and capture shutdown to
				// ShowAlertDialog_spanning_MicOff, which shows a wait dialog meanwhile.
				if (isMicOn==true && deviceType==0){
					isMicOn = false;
					runOnUiThread(new Runnable() {
						public void run() {     
							mic_button.setImageResource(R.drawable.img_mic_off);
						}
					});
					myService.SetAudioDeviceMac(FocusCh, isMicOn);
					myService.AskAudio(FocusCh, isMicOn, 0);
					
					ShowAlertDialog_spanning_MicOff();
				}
				// Restores the saved pages, because ExitFocusView rebuilds the grid from
				// current_page before StartAllStream requests it.
				CurrentViewPage = current_page;
				CurrentViewPage_p = current_page_pb;
				ExitFocusView();   /*退出Focus*/ 
				StartAllStream(); 
			}			
		});
		
		/*-----ScreenShot-----*/
		ImageButton shot_button = (ImageButton) findViewById(R.id.siteAFocus_screenshot_ImageButton_ID);
		shot_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FocusImageView.ScreenShot();
			}
		});
		
		/*-----mic-----*/
		mic_button = (ImageButton) findViewById(R.id.siteAFocus_mic_ImageButton_ID);
		// Devices of type 1 get a blank, unclickable mic. Broadcast 9 can change this later for
		// other types.
		if(deviceType == 1){   
			mic_button.setImageResource(0);
			mic_button.setClickable(false);
		}else{
			mic_button.setImageResource(R.drawable.img_mic_off);
			mic_button.setClickable(true);
		}
		
		mic_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Acts only for device type 0 with a clickable button; broadcast 9 disables the
				// button on devices without audio. Turning on creates a new AudioIn with this
				// activity as listener, so captured data flows into onAudioData and on to
				// SendAudio.
				if(checkRecordAudioPermission() == true) {  // 開啟麥克風權限
					if(mic_button.isClickable() == true && deviceType == 0){
						if(isMicOn == true){
							isMicOn = false;
							runOnUiThread(new Runnable() {
								public void run() {     
									mic_button.setImageResource(R.drawable.img_mic_off);
								}
							});
							myService.SetAudioDeviceMac(FocusCh, isMicOn);
							myService.AskAudio(FocusCh, isMicOn, 0);
							
							ShowAlertDialog_spanning_MicOff();
						}
						else if(isMicOn == false){
							isMicOn = true;
							runOnUiThread(new Runnable() {
								public void run() {     
									mic_button.setImageResource(R.drawable.img_mic_on);
								}
							});
							mic_button.setImageResource(R.drawable.img_mic_on);
							audio_input = new AudioIn((AudioInListener) current_activity, getApplicationContext());
							myService.AudioTrackStart(getApplicationContext(), getIntent());
							myService.AskAudio(FocusCh, isMicOn, 0);
							myService.SetAudioDeviceMac(FocusCh, isMicOn);
							audio_input.start();
						}						
					}
				} else{  
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_check), Toast.LENGTH_SHORT).show();
					
				}
			}
		});
		
		if(deviceType == 0){
			mic_button.setImageResource(R.drawable.img_mic_off);   //預設mic按鈕為可開啟
		}		
	}

	/**
	 * Stops the grid, waits 300 ms on the caller's thread and posts the switch to the focus panel
	 * before requesting the channel. The stream is 0 when res_HD is set, otherwise 0 for device
	 * type 1 and 1 for others. The channel is kept in FocusCh for later exit and audio calls.
	 */
	public void SetFocusView(final int ch) {
		StopAllStream(); /* Stop Video */
		SystemClock.sleep(300);
		vf.post(new Runnable() {
			public void run() {
				vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_focus)));
			}
		});
		mLastClickTime = 0; 
		FocusImageView.SetChannel(ch);
		IsFocus = true;
		isMicOn = false;
		if(deviceType == 0){
			mic_button.setImageResource(R.drawable.img_mic_off);
		}
		if(res_HD == true){
			Log.d("Big Stream", "Big Stream");
			myService.AskPic(ch, true, 0);
		}else{
			Log.d("Small Stream", "Small Stream");
			if(deviceType == 1)
				myService.AskPic(ch, true, 0);
			else
				myService.AskPic(ch, true, 1);
		}
		FocusCh = ch;
		myService.GetCurrCH(FocusCh, false);
		myService.getCMSSettings(CClient_ID, FocusCh);
		FocusImageView.ch_name = myService.GetChName(ch);
	}

	/**
	 * Releases the focused channel with the res_HD-based argument, then shows the grid.
	 * InitActiveView rebinds the tile lists, and the caller is expected to call StartAllStream
	 * afterwards.
	 */
	private void ExitFocusView() {
		myService.GetCurrCH(FocusCh, true);
		FocusImageView.SetChannel(-1);
		if(res_HD == true)
		{
			Log.d("Big Stream", "Big Stream");
			myService.AskPic(FocusCh, false, 0);
		}
		else 
		{
			Log.d("Small Stream", "Small Stream");
			myService.AskPic(FocusCh, false, 1);
		}
		
		IsFocus = false;
		SystemClock.sleep(300);
		vf.post(new Runnable() {
			public void run() {
				vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_view)));
			}
		});
		mLastClickTime = 0; 
		InitActiveView();
	}
	
	
	@Override   // 傳資料至service
	public void onAudioData(byte[] data, boolean appointFlag) {
		myService.SendAudio(data, appointFlag);
	}

	/**
	 * Applies the 5-second rule to every key. The timestamp is updated even on a rejected press,
	 * so quick repeats keep extending the block. Presses at 10,000, 13,000 and 17,000 ms are all
	 * rejected, the last one because it is 4,000 ms after the second.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		long currentClickTime= SystemClock.uptimeMillis();
		long elapseTimer=currentClickTime-mLastClickTime;
		mLastClickTime=currentClickTime;
		Log.d("Too fast 1", Long.toString(elapseTimer));
		if ((elapseTimer <= MIN_CLICK_INTERVAL)) {
			Log.d("Too fast ", Long.toString(elapseTimer));
			Toast.makeText(getApplicationContext(), getString(R.string.operation_frequently), Toast.LENGTH_SHORT).show();
			return false;
		}  //5秒點一次
		
		// Back steps out one level: playback grid to live grid, playback focus to playback grid,
		// live focus to live grid. On the live grid it disconnects, unbinds, returns to
		// MainActivity and finishes. Handled keys return true.
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
			if(isPlayback == true){
				if(IsFocus == false){
					if(playback_aryList != null){
						PauseAllStream_pb();
						myService.ClearPBPic(playback_aryList);
						StopAllStream_pb();
					}
					for(int index = 0; index < PLAYBACK_TOTAL_VIEW; index++){
						playback_ViewList.get(index).SetCClient(null);
					}
					playback_ViewList.clear();
					playback_TextList.clear();
					SystemClock.sleep(500);
					isPlayback = false; IsLive = true;
					text_currenttime.setText("");
					myService.SetMode(ViewMode.MODE_LIVE);
					TotalCamNum = myService.GetDeviceCount();
					CurrentViewPage = current_page;
					CurrentViewPage_p = current_page_pb;
					vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_view)));
					mLastClickTime = 0; 
					InitActiveView();
					StartAllStream();
				}
				else{
					PausePlaybackFocus();  /*PausePlaybackFocus*/
					myService.ClearPBPic_OneCh(myService.GetDevice_pb(PBFocusImageView.GetChannel()));
					ExitFocusView_pb();
					CurrentViewPage = current_page;
					CurrentViewPage_p = current_page_pb;
					if(button_action == PlayAction.START)
						StartAllStream_pb();
					else
						PauseAllStream_pb();
				}
			}else{
				if (IsFocus == true) {
					if (isMicOn == true){
						isMicOn = false;
						if((deviceType == 0)){
							mic_button.setImageResource(R.drawable.img_mic_off);
						}
						myService.SetAudioDeviceMac(FocusCh, isMicOn);
						myService.AskAudio(FocusCh, isMicOn, 0);
						myService.AudioTrackStop();
						audio_input.AudioStop();
					}
					ExitFocusView(); /*退出Focus*/
					CurrentViewPage = current_page;
					CurrentViewPage_p = current_page_pb;
					StartAllStream();
				} else if (IsLive == true) {
					vf.post(new Runnable() {
						public void run() {
							vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_load)));
						}
					});

					// Does the work of StopAllStream and also detaches each tile from the service,
					// because the activity is about to finish.
					if (ViewList != null && ViewList.size() > 0){
						for (int index = 0; index < TOTAL_VIEW; index++) {
							ViewList.get(index).SetChannel(-1);
							int ch = (CurrentViewPage - 1) * TOTAL_VIEW + index;
							myService.AskPic(ch, false, 1);
							TextList.get(index).setText("");
							ViewList.get(index).SetCClient(null);
						}
						ViewList.clear();	
						TextList.clear();
					}
					// Disconnects from the site while still bound. The binding and receiver are
					// released only if they are still registered.
					myService.normalDisConnection(intent.getExtras());
					if (IsUnRegist == false) {
						if (mServiceConnection != null)
							unbindService(mServiceConnection);
						if (activityReceiver4Service != null)
							unregisterReceiver(activityReceiver4Service);
					}
					IsUnRegist = true;
					IsLive = false;
					Intent intent = new Intent(getApplicationContext(),
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
					setResult(return_status);
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	float x1 = 0, x2 = 0;
	float y1 = 0, y2 = 0;
	boolean isSwipe = false;
	View v;
	
	/**
	 * Tracks a down and up pair in grid panels. Horizontal travel over 30 px changes the page:
	 * down at x 200 and up at x 150 is 50 px, which moves to the next page. Shorter travel counts
	 * as a tap on a tile. In focus panels, the event goes to the focus view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int index=MotionEventCompat.getActionIndex(event);
		int action=MotionEventCompat.getActionMasked(event);
		
		if(IsFocus == false){
			switch(action) {
				case MotionEvent.ACTION_DOWN :{
					x1 = MotionEventCompat.getX(event,index);
					y1 = MotionEventCompat.getY(event,index);
					break;
				}
				case MotionEvent.ACTION_UP: { 
					x2 = MotionEventCompat.getX(event, index);
					y2 = MotionEventCompat.getY(event, index);
					
					if(isPlayback == false){
						//讓使用者可以左右滑動換頁
						if (x1 - x2 > 30) {
							if (TotalCamNum <= (CurrentViewPage * TOTAL_VIEW)) {
								return false;
							}
							StopAllStream(); /* Stop Video */
							CurrentViewPage++; /* Add Page */
							StartAllStream(); /* Start Video */
						} else if (x2 - x1 > 30) {
							if (CurrentViewPage <= 1) {
								return false;
							}
							StopAllStream(); /* Stop Video */
							CurrentViewPage--; /* Sub Page */
							StartAllStream(); /* Start Video */
						}
						//反之，讓使用者點擊全螢幕顯示
						else {
							// Finds the leaf view under the raw screen point, then accepts only a
							// clickable live tile or the live focus view.
							v = findViewAtPosition(vf, (int) event.getRawX(), (int) event.getRawY());
						   	if( v != null && (
									v.getId() == CamImageViewID[0] || v.getId() == CamImageViewID[1] || v.getId() == CamImageViewID[2] ||
									v.getId() == CamImageViewID[3] || v.getId() == CamImageViewID[4] || v.getId() == CamImageViewID[5] ||
									v.getId() == R.id.siteAFocus_View_CamImageView_ID ) && v.isClickable() ){
								int ch = ((CamImageView)v).GetChannel();
							    if (ch >= 0) {
							    	// Rewires the focus controls on the current layout before
							    	// focusing. The tapped channel is kept in ch_tmp and the pages
							    	// are saved for the way back.
							    	InitFocusView();
							    	ch_tmp = ch;
							    	SetFocusView(ch);
								}
								current_page = CurrentViewPage;
								current_page_pb = CurrentViewPage_p;
							}
						}	
					}else if(isPlayback == true && playback_aryList != null){
						//讓使用者可以左右滑動換頁
						if (x1 - x2 > 30) {
							if (TotalCamNum <= (CurrentViewPage_p * PLAYBACK_TOTAL_VIEW)) {
								return false;
							}
						if(playback_aryList != null)
							myService.ClearPBPic(playback_aryList);
						// A playback swipe clears the pictures and pauses. isSwipe makes
						// PauseAllStream_pb blank the page being left before the page number
						// changes. The new page stays idle until play is pressed.
						button_action = PlayAction.STOP;  //暫停顯示影像
						isSwipe = true;    //清黑畫面
						PauseAllStream_pb();
						CurrentViewPage_p++; /* Add Page */
						} else if (x2 - x1 > 30) {
							if (CurrentViewPage_p <= 1) {
								return false;
							}
						if(playback_aryList != null)
							myService.ClearPBPic(playback_aryList);
						button_action = PlayAction.STOP;
						isSwipe = true;    //清黑畫面
						PauseAllStream_pb();
						CurrentViewPage_p--; /* Sub Page */
						} else {
							int[] location = new int[2];
							CamImageView civ = null;
							// Takes the first tile, in array order, whose right and bottom edges
							// both lie past the touch point. With tiles at x 0–500 and 500–1000, a
							// tap at x 700, y 300 skips tile 0 because its right edge is 500.
							for(int i = 0; i < 4; i++)
							{
								v = vf.findViewById(CamImageViewID_playback[i]);
								v.getLocationOnScreen(location);
								float v_x1 = location[0];	
								float v_y1 = location[1];
								float v_x2 = v_x1 + v.getWidth();
								float v_y2 = v_y1 + v.getHeight();
								if(v_x2 > x2 && v_y2 > y2)
								{
									civ = (CamImageView) v;
									break;
								}
							}
							if( civ != null ){
								InitPBFocusView();
								int ch = civ.GetChannel();
								if (ch >= 0)
								{
									PauseAllStream_pb();
									ch_tmp = ch;
									SetFocusView_pb();
									if(button_action == PlayAction.START)
										StartPlaybackFocus();
									current_page = CurrentViewPage;
									current_page_pb = CurrentViewPage_p;
								}
							}
						}	
					}
					break;
				}
				default:{
					break;
				}
			}// switch
		}else if(IsFocus==true){
			if(isPlayback == false)
				FocusImageView.TouchEvent(event);
			else if(isPlayback == true)
				PBFocusImageView.TouchEvent(event);
		}
		return false;
	}
	
	//for touch views of flipper page
	private View findViewAtPosition(View parent, int x, int y) {
	    // Searches depth first in child order and returns the first non-ViewGroup view whose
	    // visible screen rectangle contains the point. A ViewGroup itself is never returned.
	    if (parent instanceof ViewGroup) {
	        ViewGroup vg = (ViewGroup) parent;
	        for (int i = 0; i < vg.getChildCount(); i++) {
	            View child = vg.getChildAt(i);
	            View foundView = findViewAtPosition(child, x, y);
	            if (foundView != null) {
	                return foundView;
	            }
	        }
	        return  null;
	    } else {
	        Rect viewRect = new Rect();
	        parent.getGlobalVisibleRect(viewRect);
	        if (viewRect.contains(x, y)) {
	            return parent;
	        } else {
	            return null;
	        }
	    }
	} 
	
	private int CurrentViewPage_p = 1;
	int rangeStartTime;
	/**
	 * Channel chosen for focus. PausePlaybackFocus and StartPlaybackFocus read it, so it must be
	 * set before entering the playback focus view.
	 */
	int ch_tmp;
	
	private final int[] CamImageViewID_playback = {
			R.id.playback_View1_CamImageView_ID,
			R.id.playback_View2_CamImageView_ID,
			R.id.playback_View3_CamImageView_ID,
			R.id.playback_View4_CamImageView_ID};

	private final int[] CamTextViewID_playback = {
			R.id.playback_Title1_TextView_ID,
			R.id.playback_Title2_TextView_ID,
			R.id.playback_Title3_TextView_ID,
			R.id.playback_Title4_TextView_ID };
	
	/**
	 * Rebinds the four playback tiles and every playback control to the current layout, and
	 * restores CurrentViewPage_p from current_page_pb. Tiles are looked up through vf.
	 */
	private void InitPlaybackView() {
		playback_ViewList.clear();
		playback_TextList.clear();
		CurrentViewPage_p = current_page_pb;
		for (int index_pb = 0; index_pb < PLAYBACK_TOTAL_VIEW; index_pb++) {
			final CamImageView view_pb = (CamImageView) vf.findViewById(CamImageViewID_playback[index_pb]);
			view_pb.SetCClient(myService);
			view_pb.SetMode(ViewType.ViewTypePlay);
			view_pb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int ch = ((CamImageView) v).GetChannel();
					if (ch >= 0) {
						SetFocusView_pb();
					}
				}	
			});
			playback_ViewList.add(view_pb);
			TextView tv4CH = ((TextView) findViewById(CamTextViewID_playback[index_pb]));
			playback_TextList.add(tv4CH);
			playback_TextList.get(index_pb).setClickable(false);
		}
		
		rewine_button = (ImageButton)findViewById(R.id.playback_rewine);		
		rewine_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(keep_currTime != null)
					int_startTime= (int)(keep_currTime.getTime() / 1000);
				// A second rewind press pauses. Otherwise rewind starts from rangeStartTime, which
				// overrides the resume time copied just above.
				if(button_action == PlayAction.BACKWARD){
					rewine_button.setImageResource(R.drawable.img_rewine);
					button_action = PlayAction.STOP;
					PauseAllStream_pb();
				}else{	
					ff_button.setImageResource(R.drawable.img_fast_forward);
					rewine_button.setImageResource(R.drawable.img_rewine_start);
					button_action = PlayAction.BACKWARD;
					int_startTime = rangeStartTime;
					StartAllStream_pb();		
				}
			}
		});
		
		start_pause_button = (ImageButton)findViewById(R.id.playback_start);		
		start_pause_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(keep_currTime != null)
					int_startTime = (int)(keep_currTime.getTime() / 1000);
				// STOP starts forward play from int_startTime. Any moving state pauses. TIMESEARCH
				// starts, pauses and clears the pictures, then starts forward play again.
				if(button_action == PlayAction.STOP){	
					button_action = PlayAction.START;
					StartAllStream_pb();					
				}
				else if(button_action == PlayAction.START || button_action == PlayAction.BACKWARD || button_action == PlayAction.FASTFORWARD){	
					ff_button.setImageResource(R.drawable.img_fast_forward);
					rewine_button.setImageResource(R.drawable.img_rewine);
					button_action = PlayAction.STOP;
					PauseAllStream_pb();			
				}
				else if(button_action == PlayAction.TIMESEARCH){
					StartAllStream_pb();
					PauseAllStream_pb();
					myService.ClearPBPic(playback_aryList);
					button_action = PlayAction.START;
					StartAllStream_pb();
				}
			}
		});
		
		ff_button = (ImageButton)findViewById(R.id.playback_fast_forward);		
		ff_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(keep_currTime != null)
					int_startTime = (int)(keep_currTime.getTime() / 1000);
				if(button_action == PlayAction.FASTFORWARD){	
					ff_button.setImageResource(R.drawable.img_fast_forward);
					button_action = PlayAction.STOP;
					PauseAllStream_pb();					
				}else{	
					rewine_button.setImageResource(R.drawable.img_rewine);
					ff_button.setImageResource(R.drawable.img_fast_forward_start);
					button_action = PlayAction.FASTFORWARD;
					StartAllStream_pb();			
				}
			}
		});
		
		search_button = (ImageButton)findViewById(R.id.playback_search);		
		search_button.setOnClickListener(new View.OnClickListener() {
			// Pauses before the dialog opens. The chosen time comes back through onTimeSetted and
			// onDismiss, which set TIMESEARCH for the next play press.
			public void onClick(View view) {
				if(playback_aryList != null)
					PauseAllStream_pb();

				FragmentManager fm = getFragmentManager();
				alert = new SetPlayback();    // 搜尋時間
				alert.GetSiteDate(PBStartTime, PBEndTime);
				dialogIsShow = true;
				alert.show(fm, "Alert_Dialog");			
			}
		});
		
		ImageButton next_button = (ImageButton)findViewById(R.id.playback_next_ImageButton_ID_playback);		
		next_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (TotalCamNum <= (CurrentViewPage_p * PLAYBACK_TOTAL_VIEW)) {
					return;
				}
				// Pages only after streams have been set up once, meaning playback_aryList exists.
				// The new page stays blank until play is pressed.
				if(playback_aryList != null){
					myService.ClearPBPic(playback_aryList);
					button_action = PlayAction.STOP;
					isSwipe = true;
					PauseAllStream_pb();
					CurrentViewPage_p++; /* Add Page */
				}
			}
		});
		
		ImageButton prev_button = (ImageButton)findViewById(R.id.playback_prev_ImageButton_ID_playback);		
		prev_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (CurrentViewPage_p <= 1) {
					return;
				}
				if(playback_aryList != null){
					myService.ClearPBPic(playback_aryList);
					button_action = PlayAction.STOP;
					isSwipe = true;
					PauseAllStream_pb();
					CurrentViewPage_p--; /* Sub Page */
				}
			}
		});
		
		ImageButton exit_button = (ImageButton)findViewById(R.id.playback_return_ImageButton_ID);		
		exit_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Returns to live: pauses, clears and closes playback, detaches the tiles,
				// switches the service to live mode, reloads the live count and restarts the saved
				// live page.
				if(playback_aryList != null){
					PauseAllStream_pb();
					myService.ClearPBPic(playback_aryList);
					StopAllStream_pb();
				}
				if(playback_ViewList != null && playback_ViewList.size() > 0){
					for(int index = 0; index < PLAYBACK_TOTAL_VIEW; index++){
						playback_ViewList.get(index).SetCClient(null);
					}
					playback_ViewList.clear();
					playback_TextList.clear();
					SystemClock.sleep(500);
				}
				isPlayback = false; IsLive = true;
				text_currenttime.setText("");
				myService.SetMode(ViewMode.MODE_LIVE);
				TotalCamNum = myService.GetDeviceCount();
				vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.siteA_VF_view)));
				mLastClickTime = 0; 
				InitActiveView();
				CurrentViewPage = current_page;
				CurrentViewPage_p = current_page_pb;
				StartAllStream();
			}
		});
		
		text_starttime = (TextView)findViewById(R.id.textView_starttime);
		text_endtime = (TextView)findViewById(R.id.textView_endtime);
		text_currenttime = (TextView)findViewById(R.id.textView_currenttime);
	}
	
	public void StopAllStream_pb() {	
		isStart = false;
		button_action = PlayAction.STOP;
		
		// Rounds the page count up: nine cameras give 9 / 4 = 2 with remainder 1, so 3 pages.
		// PlayClose gets the current request array once per page, and all tiles are blanked.
		int page_tmp = TotalCamNum / PLAYBACK_TOTAL_VIEW;
		if(TotalCamNum % PLAYBACK_TOTAL_VIEW != 0)
			page_tmp++;
		start_pause_button.setImageResource(R.drawable.img_pause);
		if(playback_TextList != null && playback_TextList.size() > 0){
			for(int i = 0; i < page_tmp; i++){
				myService.PlayClose(playback_aryList);
				for (int ich = i * PLAYBACK_TOTAL_VIEW ; ich < TotalCamNum && ich < ((i + 1) * PLAYBACK_TOTAL_VIEW); ich++) {
					int id = ich % PLAYBACK_TOTAL_VIEW;
					playback_TextList.get(id).setText("");
					playback_ViewList.get(id).SetChannel(-1);
				}
			}
		}
	}
	
	/**
	 * Pauses only the tiles of the current page. When a swipe or a search set the flags, it blanks
	 * them too, and it clears both flags every time. It always leaves button_action at STOP, so
	 * callers that need the previous state must save it first.
	 */
	public void PauseAllStream_pb() {
		isStart = false;
		button_action = PlayAction.STOP;
		if(playback_ViewList != null && playback_ViewList.size() > 0){
			for (int ich = (CurrentViewPage_p - 1) * PLAYBACK_TOTAL_VIEW; ich < TotalCamNum && ich < (CurrentViewPage_p * PLAYBACK_TOTAL_VIEW); ich++) {
				int id = ich % PLAYBACK_TOTAL_VIEW;
				playback_ViewList.get(id).Timer_pause();
				if(isSwipe == true || getSearchTime == true){
					playback_TextList.get(id).setText("");
					playback_ViewList.get(id).SetChannel(-1);
				}
			}
		}
		isSwipe = false;
		getSearchTime = false;
		myService.AskPic_PB(playback_aryList, button_action, int_startTime, int_endTime, 0);
		
		start_pause_button.setImageResource(R.drawable.img_pause);
		ff_button.setImageResource(R.drawable.img_fast_forward);
		rewine_button.setImageResource(R.drawable.img_rewine);
	}
	
	public void StartAllStream_pb() {
		isStart = true;
		if(keep_currTime != null)
			int_startTime = (int)(keep_currTime.getTime() / 1000);

		// A fresh array is built on every start, so devices from a previous page never stay in a
		// slot that this page does not fill.
		playback_aryList = new DeviceItem[]{null, null, null, null};
		if(playback_ViewList != null && playback_ViewList.size() > 0){
			for (int ich = (CurrentViewPage_p - 1) * PLAYBACK_TOTAL_VIEW; ich < TotalCamNum && ich < (CurrentViewPage_p * PLAYBACK_TOTAL_VIEW); ich++) {
				int id = ich % PLAYBACK_TOTAL_VIEW;
				playback_ViewList.get(id).SetChannel(ich);
				playback_TextList.get(id).setText(myService.GetChName_pb(ich));
				playback_aryList[id] = myService.GetDevice_pb(playback_ViewList.get(id).GetChannel());	
			} 
		}
		
		// Device type 1 gets a VIEWBIGCH request before the play request.
		if(deviceType == 1){
			myService.AskPic_PB(playback_aryList, PlayAction.VIEWBIGCH, int_searchTime, int_endTime, int_searchTime);
		}
		// TIMESEARCH starts from the picked time and other actions from int_startTime.
		// int_searchTime is then cleared, so a search time is used for one start only.
		if(button_action == PlayAction.TIMESEARCH)
			myService.AskPic_PB(playback_aryList, button_action, int_searchTime, int_endTime, int_searchTime);
		else
			myService.AskPic_PB(playback_aryList, button_action, int_startTime, int_endTime, int_searchTime);
		int_searchTime = 0; // for start search time
		start_pause_button.setImageResource(R.drawable.img_playing);
	}
	
	/**
	 * Set by the search dialog. It tells PauseAllStream_pb to blank the tiles and tells onDismiss
	 * that a time was picked.
	 */
	boolean getSearchTime = false;
	
	/**
	 * Stores the picked time in seconds and as the resume point, so later play presses start from
	 * it even without TIMESEARCH.
	 */
	@Override
	public void onTimeSetted(Date time, boolean status) {
		getSearchTime = status;
		int_searchTime = (int)(time.getTime() / 1000);
		keep_currTime = time;
		showSearchTime = dateFormatter.format(time);	
	}
	
	/**
	 * Acts only when a time was picked. It shows that time in the label of the visible panel and
	 * sets TIMESEARCH so the next play press takes the search branch.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(getSearchTime == true){
			dialogIsShow = false;
			if(IsFocus == false)
				text_currenttime.setText(getString(R.string.textforactivity_currenttime) +" "+ showSearchTime);
			else if(IsFocus == true)
				text_currenttime_focus.setText(getString(R.string.textforactivity_currenttime) +" "+ showSearchTime);
			button_action = PlayAction.TIMESEARCH;		
		}
	}
	
	/**
	 * Wires the playback focus controls to the channel in ch_tmp. Only the play/pause button
	 * starts and stops playback audio. Rewind and fast-forward change the video alone.
	 */
	private void InitPBFocusView() {
		/*-----Focus View-----*/
		PBFocusImageView = (CamImageView) findViewById(R.id.PBfocus_View_CamImageView_ID);
		PBFocusImageView.SetCClient(myService); 
		PBFocusImageView.SetMode(ViewType.ViewTypePlay);

		rewine_btn_focus = (ImageButton)findViewById(R.id.playback_rewine_focus);		
		rewine_btn_focus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(keep_currTime != null)
					int_startTime = (int)(keep_currTime.getTime() / 1000);
				if(button_action == PlayAction.BACKWARD){
					rewine_btn_focus.setImageResource(R.drawable.img_rewine);
					button_action = PlayAction.STOP;
					PausePlaybackFocus();
				}else{
					ff_btn_focus.setImageResource(R.drawable.img_fast_forward);
					rewine_btn_focus.setImageResource(R.drawable.img_rewine_start);
					button_action = PlayAction.BACKWARD;
					StartPlaybackFocus();
				}
			}
		});
				
		start_pause_btn_focus = (ImageButton)findViewById(R.id.playback_start_focus);		
		start_pause_btn_focus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(keep_currTime != null)
					int_startTime = (int)(keep_currTime.getTime() / 1000);
				if(button_action == PlayAction.STOP){
					start_pause_btn_focus.setImageResource(R.drawable.img_playing);
					button_action = PlayAction.START;
					// Asks the service for audio of the focused channel and starts the playback
					// track before the video request is sent.
					myService.AskPBAudio(ch_tmp, true, 0);
					myService.AudioTrackStart(getApplicationContext(), getIntent());
					StartPlaybackFocus();
				}
				else if(button_action == PlayAction.START || button_action == PlayAction.BACKWARD || button_action == PlayAction.FASTFORWARD){	
					start_pause_btn_focus.setImageResource(R.drawable.img_pause);
					ff_btn_focus.setImageResource(R.drawable.img_fast_forward);
					rewine_btn_focus.setImageResource(R.drawable.img_rewine);
					button_action = PlayAction.STOP;
					if(keep_currTime != null)
						int_startTime = (int)(keep_currTime.getTime() / 1000);
					myService.AskPBAudio(ch_tmp, false, 0);
					myService.AudioTrackStop();
					PausePlaybackFocus();
				}
				else if(button_action == PlayAction.TIMESEARCH){
					StartPlaybackFocus();
					myService.ClearPBPic(playback_aryList);
					button_action = PlayAction.START;
					StartPlaybackFocus();
				}
			}
		});
		
		ff_btn_focus = (ImageButton)findViewById(R.id.playback_fast_forward_focus);		
		ff_btn_focus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(keep_currTime != null)
					int_startTime = (int)(keep_currTime.getTime() / 1000);
				if(button_action == PlayAction.FASTFORWARD){
					ff_btn_focus.setImageResource(R.drawable.img_fast_forward);
					button_action = PlayAction.STOP;
					PausePlaybackFocus();				
				}else{	
					rewine_btn_focus.setImageResource(R.drawable.img_rewine);
					ff_btn_focus.setImageResource(R.drawable.img_fast_forward_start);
					button_action = PlayAction.FASTFORWARD;
					StartPlaybackFocus();
				}
			}
		});
		
		search_btn_focus = (ImageButton)findViewById(R.id.playback_search_focus);		
		search_btn_focus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PausePlaybackFocus();
				FragmentManager fm = getFragmentManager();
				alert = new SetPlayback();
				dialogIsShow = true;
				alert.GetSiteDate(PBStartTime, PBEndTime);
				alert.show(fm, "Alert_Dialog");

			}
		});
		
		ImageButton pb_shot_button = (ImageButton) findViewById(R.id.pb_screenshot_ImageButton_ID_focus);
		pb_shot_button.setOnClickListener(new View.OnClickListener() {
			// Takes the screenshot, then pauses and re-sends the focus request after 300 ms.
			public void onClick(View view) {
				Toast.makeText(getApplicationContext(), getString(R.string.text_screenShot), Toast.LENGTH_SHORT).show();
				PBFocusImageView.ScreenShot();
				PausePlaybackFocus();
				SystemClock.sleep(300);   /*delay*/
				StartPlaybackFocus();
			}
		});
		
		ImageButton exit_button = (ImageButton)findViewById(R.id.pb_return_ImageButton_ID_focus);		
		exit_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clears the focused channel's picture before the grid becomes visible again.
				PausePlaybackFocus();  /*PausePlaybackFocus*/
				myService.ClearPBPic_OneCh(myService.GetDevice_pb(PBFocusImageView.GetChannel()));
				ExitFocusView_pb();
				CurrentViewPage = current_page;
				CurrentViewPage_p = current_page_pb;
				if(button_action == PlayAction.START)
					StartAllStream_pb();
				else
					PauseAllStream_pb();
			}
		});
		
		text_starttime_focus = (TextView)findViewById(R.id.textView_starttime_focus);
		text_endtime_focus = (TextView)findViewById(R.id.textView_endtime_focus);
		text_currenttime_focus = (TextView)findViewById(R.id.textView_currenttime_focus);
	}
	
	/**
	 * Clears the grid pictures and shows the focus panel with the stored start, end and current
	 * labels. The channel itself is set by PausePlaybackFocus or StartPlaybackFocus from ch_tmp.
	 */
	public void SetFocusView_pb() {
		SystemClock.sleep(300);
		myService.ClearPBPic(playback_aryList);
		vf.post(new Runnable() {
			public void run() {
				vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.playback_VF_focus)));
			}
		});
		mLastClickTime = 0; 
		text_starttime_focus.setText(getString(R.string.textforactivity_starttime) +" "+ showStart);
		text_endtime_focus.setText(getString(R.string.textforactivity_endtime) +" "+ showEnd);
		text_currenttime_focus.setText(getString(R.string.textforactivity_currenttime) +" "+ showCurrent);
		IsFocus = true;
	}
	
	/**
	 * Saves the resume point before the focus view gives up its channel, then restores the grid
	 * labels.
	 */
	private void ExitFocusView_pb() {	
		if(keep_currTime != null)
			int_startTime = (int)(keep_currTime.getTime() / 1000);
		PBFocusImageView.SetChannel(-1);
		IsFocus = false;
		SystemClock.sleep(300);
		vf.post(new Runnable() {
			public void run() {
				vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.playback_VF_view)));
			}
		});
		mLastClickTime = 0; 
		text_starttime.setText(getString(R.string.textforactivity_starttime) +" "+ showStart);
		text_endtime.setText(getString(R.string.textforactivity_endtime) +" "+ showEnd);
		text_currenttime.setText(getString(R.string.textforactivity_currenttime) +" "+ showCurrent);
	}
	
	/**
	 * Also serves to show a paused channel on entering focus. It reassigns the focused channel and
	 * its name from ch_tmp each time, then sends STOP with the current range.
	 */
	public void PausePlaybackFocus() {
		isStart_focus = false;
		button_action = PlayAction.STOP;
		PBFocusCh = ch_tmp;
		PBFocusImageView.SetChannel(PBFocusCh);
		PBFocusImageView.ch_name = myService.GetChName_pb(ch_tmp);
		PBFocusImageView.Timer_pause();
		myService.AskPic_OneCh(myService.GetDevice_pb(PBFocusImageView.GetChannel()), button_action, int_startTime, int_endTime);
		start_pause_btn_focus.setImageResource(R.drawable.img_pause);
	}
	
	/**
	 * TIMESEARCH requests start from int_searchTime, and every other action from the resume point.
	 * Unlike StartAllStream_pb, this method leaves int_searchTime unchanged.
	 */
	public void StartPlaybackFocus() {
		if(keep_currTime != null)
			int_startTime = (int)(keep_currTime.getTime() / 1000);
		isStart_focus = true;
		PBFocusImageView.SetChannel(ch_tmp);
		PBFocusCh = ch_tmp;
		PBFocusImageView.ch_name = myService.GetChName_pb(PBFocusCh);
		if(button_action == PlayAction.TIMESEARCH){			
			myService.AskPic_OneCh(myService.GetDevice_pb(PBFocusImageView.GetChannel()), button_action, int_searchTime, int_endTime);
		}else{
			myService.AskPic_OneCh(myService.GetDevice_pb(PBFocusImageView.GetChannel()), button_action, int_startTime, int_endTime);
		}
		start_pause_btn_focus.setImageResource(R.drawable.img_playing);
	}
	
	@SuppressLint("NewApi")   //setforeground or background color for dialog
	private void ShowAlertDialog_spanning_MicOff() {
		
		String strTitle = getString(R.string.plz_wait);   // title 
		 String strMessage= getString(R.string.plz_wait);   // message 
		 
		 SpannableString spanText = new SpannableString(strTitle); 
		 spanText.setSpan(new RelativeSizeSpan(2f), 0, spanText.length(), 0);
		 spanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanText.length(), 0);
		 
		 SpannableString messageText = new SpannableString(strMessage); 
		 messageText.setSpan(new RelativeSizeSpan(2f), 0, messageText.length(), 0);
		 messageText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, messageText.length(), 0);
		
		 // Non-cancelable, so the user waits until the worker thread below finishes stopping
		 // audio. Title and message both show plz_wait at twice the size, in black.
		 myDialogMicOff = new ProgressDialog(this);
		 myDialogMicOff.setCancelable(false);
		 myDialogMicOff.setTitle(spanText); 
		 myDialogMicOff.setMessage(messageText); 
		 myDialogMicOff.show(); 

	     // Stopping the track and capture runs off the UI thread so the dialog can draw meanwhile.
	     Thread thread = new Thread(){ 
	          public void run(){
	                try{
	                		isMicOn = false;
	                		myService.AudioTrackStop();
	                		audio_input.AudioStop();
	                }
	                catch (Exception e){
	                     e.printStackTrace();
	                }
	                finally{
	                     // The finally block dismisses the dialog even when a stop call throws, so
	                     // a failure cannot leave the screen covered.
	                     myDialogMicOff.dismiss();
	                }
	          }

	     };
	     thread.start();
	}

}
