/*
 * Shows the saved remote sites in a list, lets the user add, edit and delete them, and opens
 * SiteActivity for the one tapped. Three lists stay index-aligned: siteList holds the row maps
 * shown by the adapter, siteDataList holds one Bundle of connection fields per site, and
 * myService.SiteList holds the ConfigSiteInfo entries that saveSiteList persists. onCreate fills
 * the first two from the third, then binds the adapter. Saves come back from SiteEditDialog
 * through onDialogPositiveClick; deletes come through the context menu and a confirm dialog. For
 * type-0 sites, the device token is registered or unregistered with the site's push server over
 * HTTP on background threads.
 */
package com.telbetor.remotecms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telbetor.cclientjni.CClientJni;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements SiteEditDialog.SiteEditDialogListener {

	/**
	 * Item ids added in onCreateContextMenu and matched again in onMenuItemSelected.
	 */
	private static final int CONTEXT_MENU_EDIT = 0;
	private static final int CONTEXT_MENU_DEL = 1;
	private static final int CONTEXT_MENU_CANCEL = 2;
	ListView site_listView;
	public SimpleAdapter siteAdapter;
	/**
	 * Request code passed to startActivityForResult and checked in onActivityResult.
	 */
	private static final int STIE_ACTIVITY = 1;

	public static final String KEY_DIRECTORY_SELECTED = "com.example.app.DIRECTORY_SELECTED";
	public static final String PACKAGE_NAME = "com.example.app";

	/**
	 * Parallel arrays rebuilt on each showFileListDialog call; entry i of filenameList is the
	 * label of fileList[i], so a dialog position maps straight to a File.
	 */
	private String[] filenameList;
	private File[] fileList;
	Intent serviceIntent;
	/**
	 * Created with new, then given the application context in onCreate before any list or token is
	 * read from it.
	 */
	private BootService myService = new BootService();

	/**
	 * Entry i here, entry i in siteDataList and entry i in myService.SiteList describe the same
	 * site; every insert, set and remove below touches all three at the same index.
	 */
	public ArrayList<HashMap<String, Object>> siteList = new ArrayList<HashMap<String, Object>>();
	public ArrayList<Bundle> siteDataList = new ArrayList<Bundle>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phoneb_activity);
		setHasOptionsMenu(true);
		// Set first because readSavedSite and the register calls use myService right after.
		myService.setContext(getApplicationContext());
		// Fills siteList before PrepareSiteListView hands it to the adapter, so the first draw
		// already shows the saved sites.
		readSavedSite();
		PrepareSiteListView(); // prepare the site list
		PrepareButtons();
		QRscan_button();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public boolean onMenuItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Prepare buttons
	 */
	private void PrepareButtons() {

		// Opens the dialog with only a title and no editMode key, so onDialogPositiveClick treats
		// the result as a new site.
		final ImageButton addSiteButton = (ImageButton) findViewById(R.id.phoneB_add_Button_ID);
		addSiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getSupportFragmentManager();
				Bundle b = new Bundle();
				b.putString("title", getString(R.string.text_newsite));
				SiteEditDialog siteEdit =new SiteEditDialog();
				siteEdit.SetContext(getBaseContext());
				siteEdit.setArguments(b);
				siteEdit.show(fm, getString(R.string.phoneB_add));
			}
		});
	}

	private void QRscan_button() {
		ImageButton QRScanButton = (ImageButton) this.findViewById(R.id.phoneB_qr_Button_ID);
		QRScanButton.setClickable(false);
		QRScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
			}
		});
	}

	/**
	 * 跳出對話窗edit_site_name，回傳設定參數
	 */
	@Override
	public void onDialogPositiveClick(Bundle b) {
		//Add to site list
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("siteImg", R.drawable.img_cms);
		item.put("siteName", b.get("name"));
		item.put("siteAddr", b.get("ip") + ":" + b.get("port"));
		item.put("siteMore", R.drawable.img_more);

		// Edit or Insert controll
		boolean edit = false;
		// A missing key means insert; only the edit path from the context menu sets it.
		if (b.containsKey("editMode")) {
			edit = b.getBoolean("editMode");
		}

		//改變 MyService的SiteList
		ConfigAccess.ConfigSiteInfo newSite = new ConfigAccess.ConfigSiteInfo();
		// Bundle keys must match the ones readSavedSite writes, including the lower-case
		// "registport".
		newSite.ip =b.getString("ip");
		newSite.port =b.getInt("port");
		newSite.registPort =b.getInt("registport");
		newSite.name = b.getString("name");
		newSite.password =b.getString("password");
		newSite.username =b.getString("username");
		newSite.type =b.getInt("type");
		newSite.notif =b.getBoolean("notif");

		newSite.resolution=b.getBoolean("resolution") ;

		newSite.pbAuthority =b.getInt("pbAuthority");



		// In edit mode the position came from onMenuItemSelected, so the same index is replaced in
		// all three lists.
		if (edit) {
			siteList.set(b.getInt("position"), item);
			siteDataList.set(b.getInt("position"), b);
			myService.SiteList.set(b.getInt("position"), newSite);
		} else {
			siteList.add(item);
			siteDataList.add(b);
			myService.SiteList.add(newSite);
		}
		// The adapter is refreshed, then the whole service list is written out, not only the
		// changed entry.
		siteAdapter.notifyDataSetChanged();
		myService.saveSiteList(myService.SiteList);

		//Focus on the last item
		if(!edit)
			site_listView.setSelection(siteAdapter.getCount()-1);


		/*If type is CMS, send Notification Server intent*/
		if (newSite.type ==0) {
			// This runs on every save, so switching notifications off and saving sends an
			// unregister to registPort.
			if (newSite.notif) {
				sendRegistrationToServer(newSite.ip, newSite.registPort, myService.GetDeviceToken(), newSite.name);
			}else {
				sendUnRegistrationToServer(newSite.ip, newSite.registPort, myService.GetDeviceToken(), newSite.name);
			}
		}

	}

	/**
	 * Site Activity onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case STIE_ACTIVITY:
			// SiteActivity returns the connection status that closed it.
			if(resultCode == CClientJni.STATUS_CONNECTING_FAIL || resultCode == CClientJni.STATUS_DISCONNECTED ) {//CMS Connection Failed
				Toast.makeText(this, "Connection Failed", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Prepare site ListView
	 */
	private void PrepareSiteListView() {
		site_listView = (ListView) findViewById(R.id.phoneB_ListView_ID);

		// The from-keys pair with the view ids by position: siteImg to the image, siteName to the
		// name, siteAddr to the address.
		siteAdapter = new SimpleAdapter(this, siteList, // java data to be displayed
				R.layout.listview_sites_row, // XML file to be mapped
				new String[] { "siteImg", "siteName", "siteAddr", "siteMore" }, // Column in data
				new int[] { R.id.siteRow_Img_ID, R.id.siteRow_Name_ID, R.id.siteRow_Addr_ID }); // Column in XML file

		site_listView.setAdapter(siteAdapter);

		// Click
		site_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A null service list or a position past its size makes the service take the
				// context again before the lookup below.
				if(myService.SiteList == null || myService.SiteList.size()<position || position <0){
					myService.setContext(getApplicationContext());
				}

				// Only positions inside siteDataList open SiteActivity; any other tap does
				// nothing.
				if (siteDataList.size() > 0 && siteDataList.size()> position ) {
					Bundle b = siteDataList.get(position);

					// The ID is put into the stored Bundle itself, not a copy, so CClient_ID stays
					// in siteDataList after the activity starts.
					if (myService.SiteList.get(position).notif)
						b.putLong("CClient_ID", myService.SiteList.get(position).ID);


					Intent myintent = new Intent(getBaseContext(),SiteActivity.class);
					myintent.putExtras(b);
					myintent.putExtra("StartOneCH",false);
					// The closing status comes back to onActivityResult under STIE_ACTIVITY.
					startActivityForResult(myintent, STIE_ACTIVITY);
				}
			}
		});

		// Long Click
		site_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the long press unconsumed, so the context menu registered
				// below opens.
				return false;
			}
		});

		registerForContextMenu(this.site_listView);
	}

	/**
	 * Create context menu
	 */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.phoneB_menu_title);
		menu.add(Menu.NONE, CONTEXT_MENU_EDIT, Menu.NONE, getString(R.string.text_edit));
		menu.add(Menu.NONE, CONTEXT_MENU_DEL, Menu.NONE, getString(R.string.text_delete));
		menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, Menu.NONE, getString(R.string.text_cancel));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handles the context menu; any item whose menu info is not adapter row info returns false
		// without acting.
		AdapterView.AdapterContextMenuInfo info;

		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		switch (item.getItemId()) {
		// edit site
		case CONTEXT_MENU_EDIT: {
			FragmentManager fm = getSupportFragmentManager();
			// Get site info
			Bundle spb = new Bundle(siteDataList.get(info.position));
			spb.putString("title", getString(R.string.text_edit_site));
			spb.putBoolean("editMode", true);
			// Carried through the dialog so onDialogPositiveClick replaces the same index.
			spb.putInt("position", info.position);
			SiteEditDialog siteEdit =new SiteEditDialog();
			siteEdit.SetContext(getBaseContext());
			siteEdit.setArguments(spb);
			siteEdit.show(fm, getString(R.string.text_edit_site));
			break;
		}

		// delete site
		case CONTEXT_MENU_DEL:
			ShowAlertDialog(info);
			break;

		default:
			break;
		}

		// True for every id, including cancel, so the selection is always consumed.
		return true;
	}


	private void ShowAlertDialog(final AdapterView.AdapterContextMenuInfo info)
	{
		// Use Android built-in AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Set title
		builder.setTitle(R.string.text_confirm);

		// Set content
		builder.setMessage(R.string.text_confirm_msg);

		// Set button YES
		builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Unregistration reads the site's fields before the removal below deletes them.
				if (siteDataList.get(info.position).getBoolean("notif") && siteDataList.get(info.position).getInt("type") == 0){
					sendUnRegistrationToServer(siteDataList.get(info.position).getString("ip"), siteDataList.get(info.position).getInt("registport") , myService.GetDeviceToken(),siteDataList.get(info.position).getString("name") );
				}

				// Removing at one index from all three lists keeps them aligned; the adapter is
				// refreshed last.
				siteList.remove(info.position);
				siteDataList.remove(info.position);

				myService.SiteList.remove(info.position);
				myService.saveSiteList(myService.SiteList);

				siteAdapter.notifyDataSetChanged();
			};
		});

		// Set button NO
		builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			};
		});

		// Show Dialog
		builder.show();
	}


	/**
	 * Clears both lists first so repeated calls do not duplicate rows, then rebuilds them from
	 * myService.SiteList. It also re-sends register or unregister for every type-0 site each time
	 * it runs.
	 */
	public void readSavedSite() {
		siteDataList.clear();
		siteList.clear();

		for (int i = 0; i < myService.SiteList.size(); i++) {
			ConfigAccess.ConfigSiteInfo infoOri = myService.SiteList.get(i);

			// Insert to site ListView
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("siteImg", R.drawable.img_cms);
			item.put("siteName", infoOri.name );
			item.put("siteAddr", infoOri.ip + ":" + infoOri.port);
			item.put("siteMore", R.drawable.img_more);
			siteList.add(item);

			Bundle info = new Bundle();
			info.putString("ip", infoOri.ip);
			info.putInt("port", infoOri.port);
			info.putInt("registport" , infoOri.registPort);
			info.putString("name", infoOri.name);
			info.putString("username", infoOri.username);
			info.putString("password", infoOri.password);
			info.putInt("type", infoOri.type);
			info.putBoolean("notif", infoOri.notif);
			info.putBoolean("resolution",infoOri.resolution);
			info.putInt("pbAuthority",infoOri.pbAuthority);

			siteDataList.add(info);

			/*If type is Central Manager, send Notification Server intent*/
			if(infoOri.type == 0 ){
				if (infoOri.notif){
					sendRegistrationToServer(infoOri.ip, infoOri.registPort, myService.GetDeviceToken(), infoOri.name);
				}else{
					sendUnRegistrationToServer(infoOri.ip, infoOri.registPort, myService.GetDeviceToken(), infoOri.name);
				}
			}
		}
	}

	/**
	 * Returns only the subdirectories of path; an empty array when the path does not exist or
	 * listFiles returns null, as it does for a non-directory or unreadable path.
	 */
	private File[] loadFileList(String path) {
		File[] f = new File[0];
		File path_f = new File(path);

		if (path_f.exists()) {
			File[] filesAndDirs = path_f.listFiles( new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					return sel.isDirectory();
				}
			});

			return filesAndDirs == null ? f : filesAndDirs;
		} else {
			return f;
		}
	}

	/**
	 * Each tap on a directory opens a new dialog for that directory by calling this method again;
	 * taps on anything else do nothing. Outside "/" the first entry is ".", which points at
	 * upOneDirectory of the current path.
	 */
	public void showFileListDialog(String currentPath, final Context context) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		File[] filesAndDirs = loadFileList(currentPath);
		// Only the exact string "/" counts as root; any other path gets the ".." entry.
		boolean isRoot = currentPath.equals("/");

		// Root path folder, can not up
		if (isRoot) {
			fileList = new File[filesAndDirs.length];
			filenameList = new String[filesAndDirs.length];
			for (int i = 0; i < filesAndDirs.length; i++) {
				fileList[i] = filesAndDirs[i];
				filenameList[i] = filesAndDirs[i].getName();
			}

		// Not root path, lists ".." in first
		} else {
			fileList = new File[filesAndDirs.length + 1];
			filenameList = new String[filesAndDirs.length + 1];
			fileList[0] = new File(upOneDirectory(currentPath)); // In first position
			filenameList[0] = "..";// In first position

			// Fill the rest of items
			for (int i = 0; i < filesAndDirs.length; i++) {
				fileList[i + 1] = filesAndDirs[i];
				filenameList[i + 1] = filesAndDirs[i].getName();
			}
		}

		dialog.setTitle("Choose your file: " + currentPath);

		dialog.setItems(filenameList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which indexes fileList directly because both arrays were filled in the same
				// order.
				File sel = fileList[which];

				if (sel.isDirectory()) {
					showFileListDialog(sel.getAbsolutePath(), context);
				}
			}
		});

		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Go back to parent path
	 */
	public String upOneDirectory(String currentPath) {
		// Drops the last path segment and keeps a trailing separator. Example: "/sdcard/DCIM"
		// splits to "", "sdcard", "DCIM" and gives "/sdcard/"; "/sdcard" gives "/", the root.
		String[] str = currentPath.split(File.separator);
		StringBuilder s = new StringBuilder("");
		for (int i = 0; i < str.length - 1; i++) {
			s.append(str[i]).append(File.separator);
		}

		return s.toString();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			// Back and Home both set result 0 and finish the activity; the super call still runs
			// afterward.
			setResult(0);
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void sendRegistrationToServer(final String ip, final int port, final String token, final String name) {
		if (token != null) {
			Log.d("Regist Device Token = " , token);
			new Thread(new Runnable() {
				public void run() {
					HttpURLConnection urlConnection = null;
					try {
						URL url = new URL("http://" + ip + ":" + port + "/pushserver/regis");
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("POST");
						urlConnection.setRequestProperty("Content-Type", "application/json");
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setReadTimeout(10000 /* milliseconds */);
						urlConnection.setConnectTimeout(10000 /* milliseconds */);
						JSONObject jsonobj = new JSONObject();
						jsonobj.put("token", token);
						jsonobj.put("name", name);
						jsonobj.put("deviceType", "Android");
						Log.i("sendRegistrationToServer json string", jsonobj.toString());
						//send
						DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
						os.writeBytes(jsonobj.toString());
						os.flush();
						os.close();
						//read
						InputStream in = urlConnection.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						Log.i("sendRegistrationToServer status", String.valueOf(urlConnection.getResponseCode()));
						Log.i("sendRegistrationToServer MSG", urlConnection.getResponseMessage());
						Log.i("sendRegistrationToServer getResponseCode", Integer.toString(urlConnection.getResponseCode()));
					} catch (final Exception e) {
						// The toast is posted to the UI thread because this code runs on the
						// background thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),name + getString(R.string.regist_fail), Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					} finally {
						// Runs on success and failure alike, releasing the connection.
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
			}).start();
		} else {
			Log.d("Regist Device Token = " , "null");
		}
	}

	/**
	 * Same flow as sendRegistrationToServer, but POSTs to /pushserver/unregis with 5-second
	 * timeouts and a different failure message.
	 */
	private void sendUnRegistrationToServer(final String ip, final int port, final String token, final String name)
	{
		if (token != null) {
			Log.d("UnRegist Device Token = " , token);
			new Thread(new Runnable() {
				public void run() {
					HttpURLConnection urlConnection = null;
					try {
						URL url = new URL("http://" + ip +":"+port+"/pushserver/unregis");
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("POST");
						urlConnection.setRequestProperty("Content-Type", "application/json");
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setReadTimeout(5000 /* milliseconds */);
						urlConnection.setConnectTimeout(5000 /* milliseconds */);
						JSONObject jsonobj = new JSONObject();
						jsonobj.put("token", token);
						jsonobj.put("name", name);
						jsonobj.put("deviceType", "Android");
						Log.i("sendUnRegistrationToServer json string", jsonobj.toString());
						//send
						DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
						os.writeBytes(jsonobj.toString());
						os.flush();
						os.close();
						//read
						InputStream in = urlConnection.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						Log.i("sendUnRegistrationToServer status", String.valueOf(urlConnection.getResponseCode()));
						Log.i("sendUnRegistrationToServer MSG", urlConnection.getResponseMessage());
						Log.i("sendUnRegistrationToServer getResponseCode", Integer.toString(urlConnection.getResponseCode()));
					} catch (final Exception e) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),name + getString(R.string.unregist_fail), Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					} finally {
						if(urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
			}).start();
		} else {
			Log.d("UnRegist Device Token = " , "null");
		}
	}

	/**
	 * Empty body, so the call in onCreate has no effect; the menu comes from onCreateOptionsMenu.
	 */
	private void setHasOptionsMenu(boolean hasMenu) {}
}
