/*
 * Base class for the site screen's tests, holding shared helpers and the ActivityController of the
 * screen under test. live starts AppTest's server, saves one site pointing at its port, opens that
 * site by tapping the list's first row and waits until the ViewFlipper shows the live grid. The
 * controller field it sets is what rotate later drives, so live must run before rotate. Touches
 * are built as MotionEvents and dispatched through the activity, microphone replaces
 * ShadowAudioRecord's source with counted reads, and back advances the main looper before pressing
 * the back key.
 */
package com.telbetor.remotecms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;


import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

/** Helpers for the site screen's tests: a site opened from the list, touches, keys and what the screen shows. */
public abstract class SiteScreenTest extends AppTest {
    /**
     * The six camera views of the live grid, indexed by slot 0 to 5 for focusOn; any other slot
     * throws ArrayIndexOutOfBoundsException.
     */
    static final int[] GRID = {R.id.siteAView_View1_CamImageView_ID, R.id.siteAView_View2_CamImageView_ID, R.id.siteAView_View3_CamImageView_ID,
            R.id.siteAView_View4_CamImageView_ID, R.id.siteAView_View5_CamImageView_ID, R.id.siteAView_View6_CamImageView_ID};
    /**
     * Set by live; rotate calls through it, so a test that never called live gets a
     * NullPointerException there.
     */
    ActivityController<SiteActivity> controller;

    /** Opens site type 0 or 1 from the site list, against the stand-in server, and waits for its live grid. */
    SiteActivity live(int type, UnaryOperator<String> data, UnaryOperator<String> site) throws Exception {
        // data is handed to startServer unchanged; live only passes it through.
        startServer(data);
        // site lets a test rewrite the saved site's text before it is stored; live() leaves it as
        // site() built it.
        saveSites(site.apply(site("Home", type, server.getPort(), false)));
        controller = open(tapSite(0));
        SiteActivity a = controller.get();
        // Returns once the flipper's current child is the live view.
        until(() -> shown(a) == R.id.siteA_VF_view);
        return a;
    }

    /**
     * Type 0 with both transforms left as identity.
     */
    SiteActivity live() throws Exception {
        return live(0, l -> l, s -> s);
    }

    /**
     * Id of the child the flipper is showing, compared against the siteA_VF_ ids.
     */
    static int shown(SiteActivity a) {
        return ((ViewFlipper) a.findViewById(R.id.siteA_ViewFlipper_ID)).getCurrentView().getId();
    }

    static String text(SiteActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the screen shows of the view, its bitmap's colour after a frame is drawn. */
    static int drawn(CamImageView view) {
        // The canvas bitmap is at least 1 by 1, because createBitmap rejects a zero width or
        // height, which a view not yet laid out would have; drawing runs the view's own painting
        // of theBMP.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        // Returns 0 when the view has no bitmap; ShadowCClientJni paints pictures with full alpha,
        // so a drawn picture never reads as 0. theBMP must be at least 3 by 3 for pixel (2, 2).
        return view.theBMP == null ? 0 : view.theBMP.getPixel(2, 2);
    }

    /**
     * Takes x, y pairs, one per finger, with pointer ids 0, 1 and so on; a trailing odd value is
     * dropped by the halving. For example fingers(ACTION_DOWN, 10, 20) gives one finger at (10,
     * 20).
     */
    static MotionEvent fingers(int action, float... xy) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, precision is 1 and the rest is 0; action is used as given,
        // so a multi-finger action must already carry its pointer index.
        return MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Only a down and an up event are sent, with no moves between them, both at time 0.
     */
    static void swipe(SiteActivity a, float fromX, float toX, float y) {
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, fromX, y));
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, toX, y));
    }

    /**
     * A tap is a swipe of zero length at the view's on-screen centre.
     */
    static void tap(SiteActivity a, View v) {
        Rect r = new Rect();
        // For a view with no visible part the rect stays empty, so the tap lands at (0, 0).
        v.getGlobalVisibleRect(r);
        swipe(a, r.centerX(), r.centerX(), r.centerY());
    }

    /**
     * Taps the grid slot, waits for the flipper to show the focus view and returns the large
     * camera view there.
     */
    static CamImageView focusOn(SiteActivity a, int slot) {
        tap(a, a.findViewById(GRID[slot]));
        until(() -> shown(a) == R.id.siteA_VF_focus);
        return a.findViewById(R.id.siteAFocus_View_CamImageView_ID);
    }

    /** The phone's microphone, allowed to the app: 8000 bytes a read, the first quick reads at once, then each half second. */
    AtomicInteger microphone(int quick) {
        // Counts every read, so a test can see how many times the app polled the microphone.
        AtomicInteger reads = new AtomicInteger();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // With quick set to 2, reads 1 and 2 return at once and every read from 3 on
                    // waits half a second.
                    if (reads.incrementAndGet() > quick)
                        Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupted wait reports 0 bytes read.
                    return 0;
                }
                // Reports the whole requested size as read but writes nothing, so audioData keeps
                // whatever it held before.
                return sizeInBytes;
            }
        });
        return reads;
    }

    /**
     * Switches resource qualifiers, for example to a landscape one, then lets the controller apply
     * the configuration change to the activity.
     */
    void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
    }

    static boolean back(SiteActivity a) {
        // Moves the main looper's clock six seconds on, running any tasks due within that time,
        // before the back key-down is sent; the method returns onKeyDown's answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
