package com.telbetor.remotecms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class PlaybackTest extends SiteScreenTest {
    /**
     * 1700000040 is 28333334 × 60, a whole minute, so a time picked by minute in the search dialog
     * lands exactly on START.
     */
    static final long START = 1700000040L, END = 1700000160L;
    /**
     * The four picture views of a playback page, in grid order.
     */
    static final int[] PB_GRID = {R.id.playback_View1_CamImageView_ID, R.id.playback_View2_CamImageView_ID, R.id.playback_View3_CamImageView_ID, R.id.playback_View4_CamImageView_ID};

    /**
     * Opens playback from the live grid and waits until its view is shown.
     */
    static void playback(SiteActivity a) {
        a.findViewById(R.id.siteAView_playback_Button_ID).performClick();
        until(() -> shown(a) == R.id.playback_VF_view);
    }

    static String now(long seconds) {
        // Two spaces between date and time, as this label shows them, unlike the start label's
        // single space.
        return "Now: " + new SimpleDateFormat("yyyy.MM.dd  HH:mm:ss").format(new Date(seconds * 1000));
    }

    static int icon(SiteActivity a, int id) {
        // The resource id the drawable was created from, so icon state is checked without
        // comparing bitmaps.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playbackGridPlaysFastForwardsRewindsAndPages() throws Exception {
        SiteActivity a = live();
        playback(a);
        assertEquals("Start: " + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(START * 1000)), text(a, R.id.textView_starttime));
        a.findViewById(R.id.playback_start).performClick();
        // Page 1 plays channels 0 to 3 from START.
        untilServer("play START " + START + " 0,1,2,3");
        assertEquals("Gate", text(a, R.id.playback_Title1_TextView_ID));
        // The current time moves one second past START as frames arrive.
        until(() -> text(a, R.id.textView_currenttime).equals(now(START + 1)));
        until(() -> drawn(a.findViewById(PB_GRID[3])) == Color.YELLOW);
        a.findViewById(R.id.playback_fast_forward).performClick();
        // While fast forward runs, its button shows the start variant; reaching END restores the
        // normal icon.
        assertEquals(R.drawable.img_fast_forward_start, icon(a, R.id.playback_fast_forward));
        until(() -> text(a, R.id.textView_currenttime).equals(now(END)) && icon(a, R.id.playback_fast_forward) == R.drawable.img_fast_forward);
        a.findViewById(R.id.playback_rewine).performClick();
        until(() -> text(a, R.id.textView_currenttime).equals(now(START)) && icon(a, R.id.playback_rewine) == R.drawable.img_rewine);

        // Page 2 holds only channels 4 to 6.
        a.findViewById(R.id.playback_next_ImageButton_ID_playback).performClick();
        a.findViewById(R.id.playback_start).performClick();
        untilServer("play START " + START + " 4,5,6");
        assertEquals("Office", text(a, R.id.playback_Title1_TextView_ID));
        // A left-to-right swipe goes back to page 1.
        swipe(a, 50, 250, 200);
        a.findViewById(R.id.playback_start).performClick();
        assertEquals("Gate", text(a, R.id.playback_Title1_TextView_ID));
        a.findViewById(R.id.playback_start).performClick();
        // After the second press the start button shows the pause icon.
        assertEquals(R.drawable.img_pause, icon(a, R.id.playback_start));
        a.findViewById(R.id.playback_return_ImageButton_ID).performClick();
        until(() -> shown(a) == R.id.siteA_VF_view);
        // Return goes back to the live grid on its first page.
        assertEquals("Gate", text(a, R.id.siteAView_Title1_TextView_ID));
    }

    @Test
    public void timeSearchRefusesTimesOutsideTheRecordingAndPlaysFromOneInside() throws Exception {
        SiteActivity a = live();
        playback(a);
        a.findViewById(R.id.playback_search).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(START * 1000);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DATE));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(first.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(first.get(Calendar.MINUTE) - 1);
        ((Button) dialog.findViewById(R.id.playback_settime_ok)).performClick();
        // A time outside the range gives the search-time toast and leaves the dialog open.
        assertEquals(a.getString(R.string.text_searchtime_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // the range is inclusive: its first minute is inside
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(first.get(Calendar.MINUTE));
        ((Button) dialog.findViewById(R.id.playback_settime_ok)).performClick();
        until(() -> !dialog.isShowing());
        assertEquals(now(START), text(a, R.id.textView_currenttime));
        a.findViewById(R.id.playback_start).performClick();
        // Time search plays from the picked time on the same four channels.
        untilServer("play TIMESEARCH " + START + " 0,1,2,3");
        until(() -> text(a, R.id.textView_currenttime).equals(now(START + 1)));
    }

    @Test
    public void tappingAPlaybackCameraPlaysItAloneWithItsAudio() throws Exception {
        SiteActivity a = live();
        playback(a);
        a.findViewById(R.id.playback_start).performClick();
        untilServer("play START " + START + " 0,1,2,3");
        // Tapping the second picture opens single-camera playback.
        tap(a, a.findViewById(PB_GRID[1]));
        until(() -> shown(a) == R.id.playback_VF_focus);
        AtomicInteger played = new AtomicInteger();
        // Counts every byte written to an AudioTrack, so played > 0 shows that playback audio is
        // output.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.addAndGet(audioData.length));
        a.findViewById(R.id.playback_start_focus).performClick();
        // Audio is switched on for the tapped camera's MAC, ending in 02.
        untilServer("playback audio 00:1a:2b:00:00:02 on");
        CamImageView focus = a.findViewById(R.id.PBfocus_View_CamImageView_ID);
        until(() -> played.get() > 0 && drawn(focus) == Color.GREEN && text(a, R.id.textView_currenttime_focus).startsWith("Now: "));
        a.findViewById(R.id.pb_screenshot_ImageButton_ID_focus).performClick();
        // The screenshot's file name begins with the camera's name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CMS_ScreenShot").list()[0].startsWith("Yard "));
        a.findViewById(R.id.pb_return_ImageButton_ID_focus).performClick();
        until(() -> shown(a) == R.id.playback_VF_view);
    }

    @Test
    public void cmsWithoutPlaybackAuthorityHidesPlayback() throws Exception {
        // The device data's playback authority is set to 0.
        playbackHiddenThroughRotation(live(0, l -> l.replace("pbauthority=1", "pbauthority=0"), s -> s));
    }

    @Test
    public void nSlimWhosePasswordIsNeitherDvrPasswordHidesPlayback() throws Exception {
        // superoperator becomes 4321, so the site's password 1234 no longer matches it.
        playbackHiddenThroughRotation(live(1, l -> l.replace("superoperator=1234", "superoperator=4321"), s -> s));
    }

    /** The device's answer hides the playback button, and the grid a rotation rebuilds keeps it hidden. */
    private void playbackHiddenThroughRotation(SiteActivity a) {
        until(() -> a.findViewById(R.id.siteAView_playback_Button_ID).getVisibility() == View.GONE);
        // A rotation rebuilds the grid, so the hidden state must be applied again.
        rotate("+land");
        assertEquals(View.GONE, a.findViewById(R.id.siteAView_playback_Button_ID).getVisibility());
    }

    @Test
    public void nSlimShowsItsGridAndPlaysBack() throws Exception {
        SiteActivity a = live(1, l -> l, s -> s);
        assertEquals("Gate", text(a, R.id.siteAView_Title1_TextView_ID));
        until(() -> drawn(a.findViewById(SiteScreenTest.GRID[1])) == Color.GREEN);
        // Gate has audio, but an nSlim camera's mic stays hidden
        CamImageView live = focusOn(a, 0);
        until(() -> drawn(live) == Color.RED);
        // Gives a mic icon time to appear, if it were going to, before checking.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No drawable means the mic button stays hidden for this camera.
        assertNull(((ImageButton) a.findViewById(R.id.siteAFocus_mic_ImageButton_ID)).getDrawable());
        assertTrue(back(a));
        playback(a);
        a.findViewById(R.id.playback_start).performClick();
        untilServer("play START " + START + " 0,1,2,3");
        a.findViewById(R.id.playback_next_ImageButton_ID_playback).performClick();
        a.findViewById(R.id.playback_start).performClick();
        // page 2 plays on from page 1's frame time, which may have moved on
        untilServerMatches("play START \\d+ 4,5,6");
        // Page 2's first picture, channel 4, draws cyan.
        until(() -> drawn(a.findViewById(PB_GRID[0])) == Color.CYAN);

        tap(a, a.findViewById(PB_GRID[0]));
        until(() -> shown(a) == R.id.playback_VF_focus);
        a.findViewById(R.id.playback_start_focus).performClick();
        // The start time is not fixed, so it is read as the third word of the server event; the
        // focus label then shows one second after it.
        long from = Long.parseLong(untilServerMatches("play START \\d+ 4").split(" ")[2]);
        until(() -> text(a, R.id.textView_currenttime_focus).equals(now(from + 1)));
    }
}
