/*
 * Receives Firebase Cloud Messaging pushes for the app: a new registration token is stored in the
 * shared config, and each data message is parsed into a Bundle, matched by name against the sites
 * in BootService's SiteList, and turned into a system notification. The Bundle carries both the
 * alarm fields from the message and the matched site's connection settings, so the regular
 * notification's tap intent can open SiteActivity ready to connect. A status of 1 posts the alert
 * and 0 clears it. Both notification builders use id 1, so a new alert of either kind replaces or
 * removes the previous one.
 */
package com.telbetor.remotecms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Holds the flattened data map of the latest message; each call to onMessageReceived
     * overwrites it.
     */
    String text;
    /**
     * Gives access to the saved site list; one helper instance lives as long as this service
     * object.
     */
    private BootService myService = new BootService();
    /**
     * The site matched for the latest message, or null when no saved site carries the message's
     * name.
     */
    ConfigAccess.ConfigSiteInfo newSite;

    /**
     * Firebase hands the app its token here; push registration sends it (GetDeviceToken).
     */
    @Override
    public void onNewToken(String token) {
        ConfigAccess.myConfig.devToken = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // The data map's toString form is "{k=v, k2=v2}". Braces are stripped, then it is split on
        // ", " and at the first "=". For example "{name=A, status=1}" gives "name=A" and
        // "status=1". Values must not contain ", ".
        text = message.getData().toString();
        text = text.replace("{" , "");
        text = text.replace("}" , "");

        Log.d(TAG, "Message Data : " + text);

        Bundle bundle = new Bundle();
        String[] m_string ;
        int statu = 0;

        m_string = text.split(", ");

        for (int i  = 0 ; i < m_string.length ; i++)
        {
            String[] m_item ;
            m_item = m_string[i].split("=", 2);

            // String.matches tests the whole key against a regex, so with these plain words it
            // acts like equals: a key of "devname" does not match "name".
            if (m_item[0].matches("name"))
            {
                bundle.putString("name" , m_item[1]);
            }
            else if(m_item[0].matches("devname"))
            {
                bundle.putString("devname" , m_item[1]);
            }
            else if (m_item[0].matches("mac"))
            {
                // The MAC is lowercased before it goes into the bundle, so AA:BB becomes aa:bb.
                bundle.putString("mac" , m_item[1].toLowerCase());
            }
            else if (m_item[0].matches("status"))
            {
                // A missing or non-numeric status stays 0, which cancels the notification.
                try {
                    statu = Integer.parseInt(m_item[1]);
                } catch (NumberFormatException e) {
                }
            }
            else if(m_item[0].matches("alarmtype"))
            {
                bundle.putString("alarmtype", m_item[1]);
            }
        }

        myService.setContext(getApplicationContext());
        // The first site whose name equals the message name supplies the connection details;
        // with none, no site alerts. StartOneCH is always set true for the opened site.
        newSite = null;
        for (int j = 0 ; j < myService.SiteList.size() ; j++) {
            if (myService.SiteList.get(j).name.equals(bundle.getString("name"))) {
                newSite = myService.SiteList.get(j);
                bundle.putInt("type", newSite.type);
                bundle.putString("username", newSite.username);
                bundle.putString("password", newSite.password);
                bundle.putString("ip", newSite.ip);
                bundle.putInt("port", newSite.port);
                bundle.putBoolean("resolution", newSite.resolution);
                bundle.putBoolean("StartOneCH", true);
                bundle.putBoolean("notif", newSite.notif);
                bundle.putInt("pbAuthority", newSite.pbAuthority);
                break;
            }
        }

        // Formats the current instant in a fixed GMT+1 zone, regardless of the device's zone, as
        // year/month/day and hour:minute:second on a 24-hour clock. The result is logged and
        // passed to both senders.
        TimeZone tmZone = TimeZone.getTimeZone("GMT+1:00");
        Calendar tmTs = Calendar.getInstance(tmZone);
        Date tmDate = tmTs.getTime();
        SimpleDateFormat msgFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String msgTime = msgFormat.format(tmDate);
        Log.d(TAG, "Message Time : " + msgTime);

        // A site whose notif flag is off gets nothing, not even a cancel, so an alert already
        // shown stays until some other notifying site sends status 0.
        if (newSite != null && newSite.notif) {
            // Comparing from the constant side sends a message without an alarmtype (null) down
            // the regular path.
            if ("VideoServer".equals(bundle.getString("alarmtype"))) {
                Log.d(TAG, "VideoServer Notification");
                sendVedioServerNotification(bundle, statu, msgTime);
            } else {
                sendNotification(bundle, statu, msgTime);
            }
        }
    }
    /**
     * Builds the regular alarm notification. Its title is "name : ip", its text is "devname :
     * alarmtype", and a tap opens SiteActivity with every bundle entry as an extra.
     */
    private void sendNotification(Bundle tmBundle, int status, String dateTime) {
        NotificationManager nMgr = (NotificationManager) BootService.mycontext.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside any
        // activity.
        Intent intent = new Intent(MyFirebaseMessagingService.this, SiteActivity.class);
        intent.putExtras(tmBundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert reuse one PendingIntent and
        // replace its extras, so a tap always opens the site of the latest alert.
        Notification notification = new Notification.Builder(BootService.mycontext)
                .setSmallIcon(R.drawable.img_notif_32)
                .setContentTitle(tmBundle.getString("name") + " : " + tmBundle.getString("ip"))
                .setContentText(tmBundle.getString("devname") + " : " + tmBundle.getString("alarmtype"))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setVibrate(new long[] {0, 700, 1000})
                .setContentIntent(PendingIntent.getActivity(BootService.mycontext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();

        // The fields set after build() add the ticker text, default sound and vibration, and a
        // blinking cyan LED directly on the Notification object.
        notification.tickerText = tmBundle.getString("devname") + " : " + tmBundle.getString("alarmtype");
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.ledARGB = Color.CYAN;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // FLAG_INSISTENT repeats the sound until the user acts on the notification, and
        // FLAG_ONGOING_EVENT keeps it from being swiped away.
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.ledOnMS = 300; //Set led blink
        notification.ledOffMS = 2000; //Set led blink

        // Only 1 and 0 have an effect; any other status leaves the current notification as it is.
        if (status == 1) {
            nMgr.notify(1, notification);
        } else if (status == 0) {
            nMgr.cancel(1);
        }
    }

    /**
     * Uses the same title and text as the regular alert, but with high priority and no tap action.
     * FLAG_ONLY_ALERT_ONCE replaces the insistent and ongoing flags, so an update to id 1 that is
     * already showing does not sound again.
     */
    private void sendVedioServerNotification(Bundle tmBundle, int status, String dateTime) {
        NotificationManager nMgr = (NotificationManager) BootService.mycontext.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification.Builder(BootService.mycontext)
                .setSmallIcon(R.drawable.img_notif_32)
                .setContentTitle(tmBundle.getString("name") + " : " + tmBundle.getString("ip"))
                .setContentText(tmBundle.getString("devname") + " : " + tmBundle.getString("alarmtype"))
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVibrate(new long[] {0, 700, 1000})
                .build();
        notification.tickerText = tmBundle.getString("devname") + " : " + tmBundle.getString("alarmtype");
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.ledARGB = Color.CYAN;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notification.ledOnMS = 300; //Set led blink
        notification.ledOffMS = 2000; //Set led blink

        // Because this shares id 1 with the regular alert, a video server status of 0 also clears
        // a regular alert.
        if (status == 1) {
            nMgr.notify(1, notification);
        } else if (status == 0) {
            nMgr.cancel(1);
        }
    }
}
