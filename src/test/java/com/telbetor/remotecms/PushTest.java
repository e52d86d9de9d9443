package com.telbetor.remotecms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ViewFlipper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class PushTest extends AppTest {

    /**
     * Fixed devname and MAC; alarmtype is added only when type is non-null.
     */
    private static RemoteMessage alarm(String name, String status, String type) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("name", name).addData("devname", "Garage")
                .addData("mac", "001A2B003").addData("status", status);
        return (type == null ? message : message.addData("alarmtype", type)).build();
    }

    @Test
    public void registrationSendsTheTokenFirebaseHandedTheApp() throws Exception {
        startServer(l -> l);
        // The token handed to onNewToken is the one sent when registering.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.phoneB_add_Button_ID).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.siteE_name_ID)).setText("Home");
        ((EditText) dialog.findViewById(R.id.siteE_ip_ID)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.siteE_port_ID)).setText(Integer.toString(server.getPort()));
        ((EditText) dialog.findViewById(R.id.siteE_regist_port_ID)).setText(Integer.toString(server.getPort()));
        ((Switch) dialog.findViewById(R.id.notif_switch)).setChecked(true);
        // Saving with notifications on registers the token under the site's name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilServer("regis token=token-42 name=Home deviceType=Android");

        // With the server closed, a stored site with notifications on fails to register, and the
        // start shows a toast of the site name followed by the failure text.
        server.close();
        saveSites(site("Home", 0, server.getPort(), true));
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> ShadowToast.showedToast("Home" + main.getString(R.string.regist_fail)));
    }

    @Test
    public void turningNotificationsOffUnregisters() throws Exception {
        startServer(l -> l);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-7");
        // notif=false makes the start unregister the token.
        saveSites(site("Home", 0, server.getPort(), false));
        Robolectric.buildActivity(MainActivity.class).setup();
        untilServer("unregis token=token-7 name=Home deviceType=Android");
    }

    @Test
    public void unreachableSiteClosesWithConnectionFailed() throws Exception {
        int port;
        // Takes a free port and closes it, so nothing listens there.
        try (ServerSocket gone = new ServerSocket(0)) {
            port = gone.getLocalPort();
        }
        saveSites(site("Down", 1, port, false));
        Intent opened = tapSite(0);
        SiteActivity site = open(opened).get();
        until(site::isFinishing);
        // Result code 2 is what MainActivity turns into the Connection Failed toast.
        assertEquals(2, shadowOf(site).getResultCode());
        assertTrue(ShadowToast.showedToast(site.getString(R.string.connect_fail)));
        shadowOf(main).receiveResult(opened, shadowOf(site).getResultCode(), null);
        assertEquals("Connection Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmPushPostsTheNotificationThatOpensTheCamera() throws Exception {
        startServer(l -> l);
        saveSites(site("Home (2)", 0, server.getPort(), true));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onMessageReceived(alarm("Shop", "1", "Motion"));
        // Shop is not a stored site, so nothing is posted.
        assertNull(shadowOf(nm).getNotification(1));
        fcm.onMessageReceived(alarm("Home (2)", "1", "VideoServer"));
        // A stored site's alarm posts notification 1 at high priority.
        assertEquals(Notification.PRIORITY_HIGH, shadowOf(nm).getNotification(1).priority);
        fcm.onMessageReceived(alarm("Home (2)", "0", null));
        // status 0 removes the notification.
        assertNull(shadowOf(nm).getNotification(1));
        // a site that isn't stored alerts no more after a stored one's message
        fcm.onMessageReceived(alarm("Shop", "1", "Motion"));
        assertNull(shadowOf(nm).getNotification(1));
        fcm.onMessageReceived(alarm("Home (2)", "1", "Motion"));
        Notification notification = shadowOf(nm).getNotification(1);
        // The text joins devname and alarmtype with " : ".
        assertEquals("Garage : Motion", shadowOf(notification).getContentText());

        // Sending the content intent starts the activity the notification opens.
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        SiteActivity site = open(tapped).get();
        // the phone calls onServiceConnected once a binding exists; Robolectric would call it again
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BootService.class));
        // The server sees the alarm answered for the message's MAC.
        untilServer("alarm answered 00:1a:2b:00:00:03");
        ViewFlipper vf = site.findViewById(R.id.siteA_ViewFlipper_ID);
        until(() -> vf.getCurrentView().getId() == R.id.siteA_VF_focus);
        CamImageView focus = site.findViewById(R.id.siteAFocus_View_CamImageView_ID);
        // The focus shows channel 2, named after the message's devname.
        assertEquals(2, focus.GetChannel());
        assertEquals("Garage", focus.ch_name);
    }
}
