/*
 * Robolectric tests for the site list screen and the pieces around it: BootService and
 * BootReciver, the rows MainActivity builds from saved sites, its add, edit and delete dialogs,
 * ConfigAccess's site file, the directory chooser and the QR screen. Most tests store sites with
 * AppTest's saveSites, start MainActivity and act through its buttons, dialogs or context menu.
 * They then check both the rendered rows and the text of site.config in the app's files directory.
 * Dialogs are fetched with ShadowDialog.getLatestDialog, and each wait on a dialog or the list
 * goes through until, so an assertion runs only once its condition holds.
 */
package com.telbetor.remotecms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * AppTest supplies app, saveSites, site and until, which every test here relies on.
 */
public class SiteListTest extends AppTest {

    /**
     * Reads all of site.config from the app's files directory, decoded with the platform default
     * charset, so tests can match the saved key=value lines; it throws if the file has not been
     * written yet.
     */
    private String savedConfig() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "site.config").toPath()));
    }

    /**
     * setup() carries the activity through create, start and resume and onto the screen, so the
     * list is laid out and row can find its child views.
     */
    private MainActivity startList() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * getChildAt counts the row views attached to the ListView, not adapter positions, so position
     * matches a site's index only while the list shows from its first row, as it does for these
     * short lists.
     */
    private static String row(MainActivity main, int position, int id) {
        ListView list = main.findViewById(R.id.phoneB_ListView_ID);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Clicks the add button and waits until a dialog is showing; the cast fails if the latest
     * dialog is not an AlertDialog.
     */
    private static AlertDialog addDialog(MainActivity main) {
        main.findViewById(R.id.phoneB_add_Button_ID).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * An id the dialog lacks gives null from findViewById, and so a NullPointerException here.
     */
    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** The system's context menu hands MainActivity the item with the row it was opened on. */
    private static void contextMenu(MainActivity main, int itemId, int position) {
        ListView list = main.findViewById(R.id.phoneB_ListView_ID);
        View rowView = list.getChildAt(position);
        // The item carries the chosen row the way a context menu's item does: getMenuInfo returns
        // an AdapterContextMenuInfo for that row view, with position used as both position and id.
        // itemId picks the action; the tests below use 0 to edit and 1 to delete.
        main.onMenuItemSelected(0, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(rowView, position, position);
            }
        });
        // Both actions open a dialog, so the helper returns only once one is showing.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startRunsBootServiceInTheForegroundAndClearsSiteIds() throws Exception {
        // site() writes the record with ID=0, so swapping in ID=7 stores an ID the service has to
        // reset: the last assertion expects ID=0 in the file again.
        saveSites(site("Home", 1, 1, false).replace("ID=0", "ID=7"));
        // The first service start recorded on the application must be BootService; its intent is
        // then reused to run the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BootService.class.getName(), started.getComponent().getClassName());
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1.
        BootService service = Robolectric.buildService(BootService.class, started).create().startCommand(0, 1).get();
        // Running in the foreground must post a notification with this title and create a channel
        // with this id, both read back through Robolectric's shadows.
        assertEquals("Telbetor Service", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ForegroundServiceChannel"));
        assertTrue(savedConfig().contains("ID=0\n"));
    }

    @Test
    public void bootStartsTheServiceWhenOnlineAndNetworkLossStopsIt() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops starts recorded earlier, so the next check sees only the one the boot broadcast
        // causes.
        shadowOf(app).clearStartedServices();
        // A connected Wi-Fi network is the online state in which the boot broadcast must start the
        // service.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new BootReciver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BootService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Lists BootService among the running services and then clears the active network, the
        // state in which the connectivity broadcast must stop it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BootService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(cm).setActiveNetworkInfo(null);
        new BootReciver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(BootService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void listShowsTheSavedSites() throws Exception {
        saveSites(site("Home", 0, 6741, false), site("Shop", 1, 5000, false));
        MainActivity main = startList();
        assertEquals("Shop", row(main, 1, R.id.siteRow_Name_ID));
        assertEquals("127.0.0.1:5000", row(main, 1, R.id.siteRow_Addr_ID));
    }

    @Test
    public void addWarnsOnAnEmptyFormAndSavesAValidOne() throws Exception {
        // The controller is kept so the activity can be recreated while the add dialog is open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        addDialog(controller.get());
        // rotating rebuilds the list and the dialog, which the system creates without SetContext
        controller.recreate();
        MainActivity main = controller.get();
        // The old dialog stays latest until the rebuilt one is shown, so the wait is for a dialog
        // owned by the new activity.
        until(() -> ShadowDialog.getLatestDialog().getOwnerActivity() == main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(dialog, R.id.siteE_ip_ID, "127.0.0.1");
        // With only the IP filled in, the positive button must show the warning toast and leave
        // the dialog open instead of saving.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.text_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        type(dialog, R.id.siteE_name_ID, "Office");
        ((Switch) dialog.findViewById(R.id.notif_switch)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !dialog.isShowing());
        assertEquals("Office", row(main, 0, R.id.siteRow_Name_ID));
        String saved = savedConfig();
        // Port and registport were never typed, yet the file must hold 6741 and 80 for them, so
        // the form supplies these values itself.
        assertTrue(saved.contains("name=Office\n") && saved.contains("port=6741\n") && saved.contains("registport=80\n"));
    }

    @Test
    public void editOpensFilledInAndReplacesTheSite() throws Exception {
        saveSites(site("Home", 0, 6741, false));
        MainActivity main = startList();
        // Item 0 on row 0 opens the edit dialog for Home, filled in from the saved site.
        contextMenu(main, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.siteE_name_ID);
        assertEquals("Home", name.getText().toString());
        name.setText("Cottage");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !dialog.isShowing());
        assertEquals("Cottage", row(main, 0, R.id.siteRow_Name_ID));
        assertTrue(savedConfig().contains("name=Cottage\n"));
        // The edit must replace the record rather than add one, so Home must be gone from the
        // file.
        assertFalse(savedConfig().contains("name=Home\n"));
    }

    @Test
    public void deleteRemovesTheSiteAfterYes() throws Exception {
        saveSites(site("Home", 1, 6741, false), site("Shop", 1, 5000, false));
        MainActivity main = startList();
        // Item 1 on row 0 asks to delete Home; the positive button below confirms it.
        contextMenu(main, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion is checked once the list's count drops from 2 to 1; Shop then moves up to row
        // 0.
        until(() -> ((ListView) main.findViewById(R.id.phoneB_ListView_ID)).getCount() == 1);
        assertEquals("Shop", row(main, 0, R.id.siteRow_Name_ID));
        assertFalse(savedConfig().contains("name=Home"));
    }

    @Test
    public void formFillsDefaultsByDeviceType() throws Exception {
        MainActivity main = startList();
        AlertDialog dialog = addDialog(main);
        ((Spinner) dialog.findViewById(R.id.siteE_type_ID)).setSelection(1);
        // The wait lets the form react to the type 1 selection; it must then disable username and
        // fill it with Not Needed.
        until(() -> !dialog.findViewById(R.id.siteE_username_ID).isEnabled());
        assertEquals("Not Needed", ((EditText) dialog.findViewById(R.id.siteE_username_ID)).getText().toString());
        type(dialog, R.id.siteE_name_ID, "Dvr");
        type(dialog, R.id.siteE_ip_ID, "127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second add dialog, left at the default type 0, saves a site with the typed port 7000.
        AlertDialog cms = addDialog(main);
        type(cms, R.id.siteE_name_ID, "Cms");
        type(cms, R.id.siteE_ip_ID, "127.0.0.1");
        type(cms, R.id.siteE_port_ID, "7000");
        cms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String saved = savedConfig();
        // The Dvr record must come first in the file: port 6741 though none was typed, registport
        // 0, username saved as null rather than Not Needed, password 00000000 and type 1.
        assertTrue(saved.startsWith("SITE_INFO\nip=127.0.0.1\nport=6741\nregistport=0\nusername=null\npassword=00000000\nname=Dvr\ntype=1\n"));
        // The Cms record, later in the file, keeps port 7000 and gets registport 0, password
        // 99999999 and type 0.
        assertTrue(saved.contains("port=7000\nregistport=0\nusername=null\npassword=99999999\nname=Cms\ntype=0\n"));
    }

    @Test
    public void siteFileReadsBackWhatItWrote() {
        ConfigAccess config = new ConfigAccess(app);
        ConfigAccess.ConfigSiteInfo site = new ConfigAccess.ConfigSiteInfo();
        site.ip = "127.0.0.1";
        site.port = 6741;
        site.registPort = 80;
        site.username = "admin";
        // A password holding '=' checks that a value containing the key=value separator comes back
        // whole.
        site.password = "a=b";
        site.name = "Home";
        site.type = 1;
        site.ID = 42;
        site.notif = true;
        site.resolution = true;
        site.connectable = false;
        site.pbAuthority = 0;
        // After SaveSiteList writes the file, InitConfig is expected to reload the list, so the
        // values compared below are the ones read back.
        config.SaveSiteList(new java.util.ArrayList<>(Collections.singletonList(site)));
        config.InitConfig();
        ConfigAccess.ConfigSiteInfo read = config.GetSiteList().get(0);
        assertEquals(1, config.GetSiteList().size());
        // All twelve fields are joined with spaces into one string, so a single assertion shows
        // any that came back changed.
        assertEquals("127.0.0.1 6741 80 admin a=b Home 1 42 true true false 0", read.ip + " " + read.port + " " + read.registPort + " " + read.username + " "
                + read.password + " " + read.name + " " + read.type + " " + read.ID + " " + read.notif + " " + read.resolution + " " + read.connectable + " " + read.pbAuthority);
    }

    @Test
    public void directoryChooserListsSubfoldersUnderUp() throws Exception {
        // One subfolder and one plain file: the chooser must list .. first and then only the
        // subfolder, 2 entries in all.
        File root = Files.createTempDirectory("dirs").toFile();
        new File(root, "photos").mkdir();
        new File(root, "notes.txt").createNewFile();
        MainActivity main = startList();
        main.showFileListDialog(root.getPath(), main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals(2, items.getCount());
        assertEquals("..", items.getItemAtPosition(0));
        assertEquals("photos", items.getItemAtPosition(1));
    }

    @Test
    public void qrScreenOpensWithItsLayout() {
        QRscanActivity qr = Robolectric.buildActivity(QRscanActivity.class).setup().get();
        // A single child under android.R.id.content shows the activity set its content view.
        assertEquals(1, ((android.view.ViewGroup) qr.findViewById(android.R.id.content)).getChildCount());
    }
}
