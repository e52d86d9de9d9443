package com.telbetor.remotecms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.telbetor.cclientjni.CClientJni;
import com.telbetor.stubs.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/** Runs the app in its host, Robolectric, against the stand-in site server started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected SiteServer server;
    protected MainActivity main;

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new start of the app: its static state is as a new process has it.
        for (String flag : new String[] {"IsLive", "IsFocus", "isPlayback", "isMicOn"})
            ReflectionHelpers.setStaticField(SiteActivity.class, flag, false);
        ReflectionHelpers.setStaticField(SiteActivity.class, "IsUnRegist", true);
        ReflectionHelpers.setStaticField(SiteActivity.class, "return_status", 0);
        ReflectionHelpers.setStaticField(BootService.class, "normalDevicelist", new LinkedList<>());
        ReflectionHelpers.setStaticField(CClientJni.class, "currMode", CClientJni.ViewMode.MODE_LIVE);
    }

    @After
    public void stopServer() throws IOException {
        if (server != null)
            server.close();
    }

    /** Starts the stand-in server on a free port with stubs/site.data, each line passed through edit. */
    protected SiteServer startServer(UnaryOperator<String> edit) throws IOException {
        List<String> data = Files.readAllLines(Paths.get("stubs/site.data")).stream().map(edit).collect(Collectors.toList());
        return server = new SiteServer(data, 0);
    }

    /** One site.config block in the app's own format. */
    protected static String site(String name, int type, int port, boolean notif) {
        return "SITE_INFO\nip=127.0.0.1\nport=" + port + "\nregistport=" + port + "\nusername=admin\npassword=1234\nname=" + name
                + "\ntype=" + type + "\nID=0\nnotif=" + notif + "\nresolution=false\nconnectable=true\npbAuthority=1\n";
    }

    protected void saveSites(String... sites) throws IOException {
        try (FileOutputStream out = app.openFileOutput("site.config", Context.MODE_PRIVATE)) {
            out.write(String.join("", sites).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Idles the main looper, as the phone's does, until the condition holds. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the BootService that MyApplication started, and hands bindService its binder, as the
     * phone's system does.
     */
    protected void bindableBootService() {
        BootService service = Robolectric.buildService(BootService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BootService.class), service.onBind(null));
    }

    /** The site list as the app starts, tapping the row at position: the intent it opens SiteActivity with. */
    protected Intent tapSite(int position) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.phoneB_ListView_ID);
        shadowOf(list).performItemClick(position);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Waits until the stand-in server has printed the event. */
    protected void untilServer(String event) {
        until(() -> server.events.contains(event));
    }

    /** Waits until the stand-in server has printed an event that matches the pattern, and returns it. */
    protected String untilServerMatches(String regex) {
        String[] event = new String[1];
        until(() -> (event[0] = new ArrayList<>(server.events).stream().filter(e -> e.matches(regex)).findFirst().orElse(null)) != null);
        return event[0];
    }

    protected ActivityController<SiteActivity> open(Intent intent) {
        bindableBootService();
        return Robolectric.buildActivity(SiteActivity.class, intent).setup();
    }
}
