package com.telbetor.remotecms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.telbetor.stubs.SiteServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class SiteActivityTest extends SiteScreenTest {

    @Test
    public void liveGridShowsSixCamerasAPageWithNamesAndPictures() throws Exception {
        SiteActivity a = live();
        // The action bar takes the site's name.
        assertEquals("Home", a.getActionBar().getTitle());
        assertEquals("Gate", text(a, R.id.siteAView_Title1_TextView_ID));
        // The first and sixth pictures of page 1 each draw their own colour.
        until(() -> drawn(a.findViewById(GRID[0])) == Color.RED && drawn(a.findViewById(GRID[5])) == Color.MAGENTA);
        a.findViewById(R.id.siteAView_next_ImageButton_ID).performClick();
        assertEquals("Lobby", text(a, R.id.siteAView_Title1_TextView_ID));
        // Page 2 has fewer cameras; an empty slot's title is blank.
        assertEquals("", text(a, R.id.siteAView_Title2_TextView_ID));
        a.findViewById(R.id.siteAView_prev_ImageButton_ID).performClick();
        assertEquals("Gate", text(a, R.id.siteAView_Title1_TextView_ID));
        // A right-to-left swipe pages forward, left-to-right back.
        swipe(a, 250, 50, 200);
        assertEquals("Lobby", text(a, R.id.siteAView_Title1_TextView_ID));
        swipe(a, 50, 250, 200);
        assertEquals("Gate", text(a, R.id.siteAView_Title1_TextView_ID));
    }

    @Test
    public void tappingACameraShowsItAloneInHdUntilReturn() throws Exception {
        // resolution=true in the site settings makes the focus ask for HD.
        SiteActivity a = live(0, l -> l, s -> s.replace("resolution=false", "resolution=true"));
        CamImageView focus = focusOn(a, 2);
        assertEquals(2, focus.GetChannel());
        untilServer("stream 00:1a:2b:00:00:03 on HD");
        until(() -> drawn(focus) == Color.BLUE);
        a.findViewById(R.id.siteAFocus_return_ImageButton_ID).performClick();
        until(() -> shown(a) == R.id.siteA_VF_view);
        // Returning to the grid stops the HD stream.
        untilServer("stream 00:1a:2b:00:00:03 off HD");
    }

    @Test
    public void pinchZoomsAndOneFingerPansTheFocusedPicture() throws Exception {
        SiteActivity a = live();
        CamImageView focus = focusOn(a, 0);
        // forceSize means the picture has its fitted size, the width the zoom is measured against.
        until(() -> focus.forceSize && drawn(focus) == Color.RED);
        int fitted = focus.rectDst.width();
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger lands 50 pixels from the first.
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100));
        // The fingers spread from 50 to 100 pixels apart, a factor of 2, so the width doubles to
        // within 2 pixels.
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 75, 100, 175, 100));
        drawn(focus);
        assertEquals(2 * fitted, focus.rectDst.width(), 2);
        int left = focus.rectDst.left;
        // The lifted finger is dropped, leaving the first one's previous position at 75.
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 75, 100, 175, 100));
        // From 75 to 105 the remaining finger moves 30, and the picture pans by the same 30.
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 105, 100));
        drawn(focus);
        assertEquals(left + 30, focus.rectDst.left);
        // A new second finger lands 200 pixels away.
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 105, 100, 305, 100));
        // Pinching from 200 to 50 apart is a factor of 1/4 on a 2x picture, 0.5x, yet the width
        // stops at the fitted size and the picture is recentred.
        a.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 105, 100, 155, 100));
        drawn(focus);
        assertEquals(fitted, focus.rectDst.width());
        assertEquals((focus.getWidth() - fitted) / 2, focus.rectDst.left);
    }

    @Test
    public void screenshotSavesTheFocusedCameraAsJpeg() throws Exception {
        SiteActivity a = live();
        CamImageView focus = focusOn(a, 1);
        until(() -> drawn(focus) == Color.GREEN);
        a.findViewById(R.id.siteAFocus_screenshot_ImageButton_ID).performClick();
        File[] shots = new File(Environment.getExternalStorageDirectory(), "CMS_ScreenShot").listFiles();
        assertEquals(1, shots.length);
        // Camera name, a space, yyyyMMdd_HHmmss, then .jpg.
        assertTrue(shots[0].getName().matches("Yard \\d{8}_\\d{6}\\.jpg") && shots[0].length() > 0);
        assertEquals(a.getString(R.string.text_screenShot), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void micFollowsAudioSupportAndTalksThroughTheCamera() throws Exception {
        SiteActivity a = live();
        focusOn(a, 1);
        ImageButton mic = a.findViewById(R.id.siteAFocus_mic_ImageButton_ID);
        untilServer("stream 00:1a:2b:00:00:02 on SD");
        // Camera 1 has no audio, so its mic button is not clickable.
        until(() -> !mic.isClickable());
        assertTrue(back(a));
        focusOn(a, 0);
        until(mic::isClickable);
        mic.performClick();
        // Without the microphone granted, the first press only shows the permission toast.
        assertEquals(a.getString(R.string.permission_check), ShadowToast.getTextOfLatestToast());

        // microphone returns a counter of capture reads.
        AtomicInteger reads = microphone(4100);
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.addAndGet(audioData.length));
        mic.performClick();
        untilServer("talk 00:1a:2b:00:00:01 on");
        // The phone's audio reaches the server in 8000-byte chunks.
        untilServer("audio from phone 00:1a:2b:00:00:01 8000 bytes");
        until(() -> played.get() > 0);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Talking switches the audio mode to communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // a long talk: capture goes on past its 4000th buffer
        until(() -> reads.get() > 4001);
        mic.performClick();
        // Stopping shows a progress dialog until talk is off.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        untilServer("talk 00:1a:2b:00:00:01 off");
        until(() -> audio.getMode() == AudioManager.MODE_NORMAL);
    }

    @Test
    public void backGoesUpALevelAndRefusesQuickKeys() throws Exception {
        SiteActivity a = live();
        focusOn(a, 0);
        assertTrue(back(a));
        until(() -> shown(a) == R.id.siteA_VF_view);
        // A volume key just before back makes back too quick: it is refused with a toast and the
        // activity stays.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(a.getString(R.string.operation_frequently), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(back(a));
        assertTrue(a.isFinishing());
        // Leaving the site starts MainActivity and closes the server connection.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        untilServer("connection closed");
    }

    @Test
    public void rotationKeepsTheFocusTheMicIconAndAPlayingPlaybackPage() throws Exception {
        SiteActivity a = live();
        focusOn(a, 0);
        ImageButton mic = a.findViewById(R.id.siteAFocus_mic_ImageButton_ID);
        until(mic::isClickable);
        microphone(0);
        mic.performClick();
        rotate("+land");
        until(() -> shown(a) == R.id.siteA_VF_focus);
        assertEquals(0, ((CamImageView) a.findViewById(R.id.siteAFocus_View_CamImageView_ID)).GetChannel());
        ImageButton rotatedMic = a.findViewById(R.id.siteAFocus_mic_ImageButton_ID);
        // The rotated layout's mic button keeps the on icon.
        assertEquals(R.drawable.img_mic_on, shadowOf(rotatedMic.getDrawable()).getCreatedFromResId());

        assertTrue(back(a));
        PlaybackTest.playback(a);
        a.findViewById(R.id.playback_start).performClick();
        untilServer("play START " + PlaybackTest.START + " 0,1,2,3");
        a.findViewById(R.id.playback_next_ImageButton_ID_playback).performClick();
        a.findViewById(R.id.playback_start).performClick();
        untilServerMatches("play START \\d+ 4,5,6");
        // Each rotation keeps page 2 with Office first, and its current time keeps moving.
        for (String qualifiers : new String[] {"+port", "+land", "+port"}) {
            rotate(qualifiers);
            until(() -> shown(a) == R.id.playback_VF_view);
            assertEquals("Office", text(a, R.id.playback_Title1_TextView_ID));
            String time = text(a, R.id.textView_currenttime);
            until(() -> !text(a, R.id.textView_currenttime).equals(time));
        }
    }

    @Test
    public void newIntentRefocusesTheSameSiteAndSwitchesToAnother() throws Exception {
        SiteActivity a = live();
        // The same site with a MAC and devname: the activity stays and focuses channel 5.
        Intent same = new Intent(a.getIntent()).putExtra("mac", "001a2b006").putExtra("devname", "Store");
        controller.newIntent(same);
        until(() -> shown(a) == R.id.siteA_VF_focus);
        assertEquals(5, ((CamImageView) a.findViewById(R.id.siteAFocus_View_CamImageView_ID)).GetChannel());
        untilServer("stream 00:1a:2b:00:00:06 on SD");
        rotate("+land");
        until(() -> shown(a) == R.id.siteA_VF_focus);
        assertEquals(5, ((CamImageView) a.findViewById(R.id.siteAFocus_View_CamImageView_ID)).GetChannel());

        // A second server for a site named Shop, which the new intent switches to.
        SiteServer other = new SiteServer(Files.readAllLines(Paths.get("stubs/site.data")), 0);
        Intent another = new Intent(a.getIntent()).putExtra("name", "Shop").putExtra("port", other.getPort());
        controller.newIntent(another);
        assertEquals("Shop", a.getActionBar().getTitle());
        // Switching closes the first site's connection before logging in to the second.
        untilServer("connection closed");
        until(() -> other.events.contains("login ok admin"));
        other.close();
    }
}
