/*
 * Feeds hand-built byte buffers to CClientJni's private parsing methods through reflection, as the
 * native client would hand them over, and checks the device lists, playback range and frame-time
 * callbacks that result. A callback registered before each test logs ready and frame-time calls as
 * strings in calls and keeps the latest site device list in list. RecordingShadow replaces the
 * native DVR playback request, so the device count, device bytes and channel mask built on the
 * Java side can be read back.
 */
package com.telbetor.cclientjni;

import static org.junit.Assert.*;

import com.telbetor.remotecms.BootService;
import com.telbetor.stubs.ShadowCClientJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** CClientJni's reading of the device's buffers, as the native client hands them over. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CClientJniTest.RecordingShadow.class)
public class CClientJniTest {
    final CClientJni jni = new CClientJni();
    /**
     * Each entry is "ready start end offset" or "time t", so a test can compare the exact order of
     * calls.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Set by the site device list callback; only the most recent list is kept.
     */
    List<CClientJni.DeviceItem> list;

    /** Keeps what the DVR playback request hands the native client. */
    @Implements(CClientJni.class)
    public static class RecordingShadow extends ShadowCClientJni {
        /**
         * Static because Robolectric, not the test, creates the shadow; each request overwrites
         * the values of the one before.
         */
        static byte[] macs, mask;
        static int total;

        @Implementation
        @Override
        protected void DVRPBAction(long handle, int total, int action, byte[] macs, int fps, byte[] iframe, int start, int end, int option) {
            RecordingShadow.total = total;
            RecordingShadow.macs = macs;
            // The iframe argument is kept as the channel mask that
            // dvrListAndTheChannelMaskOfAPartPage checks.
            mask = iframe;
        }
    }

    @Before
    public void listen() {
        jni.SetCB(new CClientJni.CClientUpdate() {
            public void UpdateCMSSettingsCallBack(byte[] c, int i, long id) {}
            public void UpdateDvrAuthorityCallBack(String s, String a) {}
            public void updateAudioFrameCallBack(byte[] a, int l) {}
            public void playbackPicInfoUpdateCallBack(byte[] p, int w, int h, int d, int f) {}
            public void playbackCurrentTimeUpdateCallBack(int time) { calls.add("time " + time); }
            public void PlayBackReadyCallBack(int start, int end, int offset) { calls.add("ready " + start + " " + end + " " + offset); }
            public void methodSiteDeviceListCallBack(long id, List<CClientJni.DeviceItem> l) { list = l; }
            public void methodPicUpdateCallBack(int index) {}
            public void methodPicUpdateSizeCallBack(int index, int w, int h) {}
            public void methodPlayBackSettingsCallBack(int index, long id) {}
            public void methodConnectionStatusCallBack(int index, long id) {}
        }, false);
        // currMode is static, so it is put back to live here in case an earlier test switched it
        // to playback.
        ReflectionHelpers.setStaticField(CClientJni.class, "currMode", CClientJni.ViewMode.MODE_LIVE);
    }

    /**
     * Calls a private jni method by name: the buffer first, then each extra argument as a long
     * when it is a Long and as an int otherwise, so 3L and 20 select different parameter types.
     */
    private void feed(String method, byte[] buf, Object... more) {
        ClassParameter<?>[] p = new ClassParameter<?>[1 + more.length];
        p[0] = ClassParameter.from(byte[].class, buf);
        for (int i = 0; i < more.length; i++)
            p[i + 1] = ClassParameter.from(more[i] instanceof Long ? long.class : int.class, more[i]);
        ReflectionHelpers.callInstanceMethod(jni, method, p);
    }

    private static void device(ByteArrayOutputStream b, String name, int lastMac, int type) {
        byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
        b.write(n.length);
        b.writeBytes(n);
        b.writeBytes(new byte[] {0, 0x1a, 0x2b, 3, 4, (byte) lastMac, 127, 0, 0, 9, 0x1a, 0x55, (byte) type, 0, 0, 1, 0, 0});
    }

    /**
     * Appends a group header: the name length as one byte, equal to the UTF-8 byte count only for
     * ASCII names, then the name and a big-endian four-byte device count.
     */
    private static void group(ByteArrayOutputStream b, String name, int devices) {
        b.write(name.length());
        b.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        b.writeBytes(ByteBuffer.allocate(4).putInt(devices).array());
    }

    @Test
    public void liveListReadsGroupsAndSkipsFilteredDuplicateAndTruncatedDevices() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The groups promise five devices, but only two survive the parse.
        b.writeBytes(ByteBuffer.allocate(4).putInt(2).array());
        group(b, "North", 3);
        device(b, "Gâte", 5, 0);
        // A type of '1' marks a device the parser drops.
        device(b, "Filtered", 6, '1');
        // Same six MAC bytes as the first device, so it is dropped as a duplicate.
        device(b, "Again", 5, 0);
        group(b, "South", 2);
        device(b, "Yard (rear)", 7, 2);
        // A name length of 8 with only two bytes left: this record is not added.
        b.writeBytes(new byte[] {8, 'Y', 0});
        feed("UpdateDeviceList", b.toByteArray(), 3L);
        assertEquals(2, list.size());
        CClientJni.DeviceItem gate = list.get(0);
        assertEquals("Gâte", gate.name);
        assertEquals("001a2b345", gate.mac);
        assertEquals("127.0.0.9", gate.ip);
        assertEquals(0x1a55, gate.port);
        assertEquals(1, gate.audioin_enabled);
        // tMac holds the six MAC bytes as sent.
        assertArrayEquals(new byte[] {0, 0x1a, 0x2b, 3, 4, 5}, gate.tMac);
        assertEquals("Yard (rear)", list.get(1).name);

        // BootService reads this static list, so channels can be looked up without starting the
        // service.
        ReflectionHelpers.setStaticField(BootService.class, "normalDevicelist", list);
        BootService service = new BootService();
        // The lookup returns the list index of Yard (rear); an unknown name and MAC give 0, the
        // same value as the first device.
        assertEquals(1, service.GetCh("001a2b347", "Yard (rear)"));
        assertEquals(0, service.GetCh("001a2b349", "Nobody"));
        assertEquals("Yard (rear)", service.GetChName(1));
        // Indexes past the end or below zero give an empty name instead of throwing.
        assertEquals("", service.GetChName(2));
        assertEquals("", service.GetChName(-1));
    }

    @Test
    public void playbackListReadsRangeAndDevicesAndIgnoresAShortBuffer() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A 14-byte header: the ints 1, 1000 and 2000, then a two-byte device count of 2.
        b.writeBytes(ByteBuffer.allocate(14).putInt(1).putInt(1000).putInt(2000).putShort((short) 2).array());
        for (String name : new String[] {"Gate", "Yard"}) {
            // Each device is a 36-byte block, zero-padded by copyOf, followed by a length-prefixed
            // UTF-8 name.
            b.writeBytes(Arrays.copyOf(new byte[] {1, 2, 3, 4, 5, (byte) name.length()}, 36));
            b.write(name.length());
            b.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        }
        feed("PBUpdateDeviceList", b.toByteArray());
        assertEquals(2, jni.GetDeviceCount_pb());
        assertEquals("Yard", jni.GetDevice_pb(1).name);
        assertNull(jni.GetDevice_pb(2));
        // The header's 1000 and 2000 reach PlayBackReadyCallBack with offset 0.
        assertEquals(Arrays.asList("ready 1000 2000 0"), calls);
        // 13 bytes is one short of the header: the count drops to 0 and no second ready call is
        // made.
        feed("PBUpdateDeviceList", new byte[13]);
        assertEquals(0, jni.GetDeviceCount_pb());
        assertEquals(1, calls.size());
    }

    @Test
    public void dvrListAndTheChannelMaskOfAPartPage() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A count byte, then per camera a channel byte and a length-prefixed name; Gate, Yard,
        // Hall and Lobby sit on channels 0, 2, 7 and 12.
        b.write(4);
        for (String name : new String[] {"Gate", "Yard", "Hall", "Lobby"}) {
            b.write(name.equals("Gate") ? 0 : name.equals("Yard") ? 2 : name.equals("Hall") ? 7 : 12);
            b.write(name.length());
            b.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        }
        feed("DVRUpdateDeviceList", b.toByteArray(), 4L);
        // Yard's mac is its channel number as text.
        assertEquals("2", list.get(1).mac);
        assertEquals(0x30, list.get(1).tMac[0]);
        assertEquals((byte) 0x80, list.get(2).tMac[0]);
        // The DVR list also sets the playback device count.
        assertEquals(4, jni.GetDeviceCount_pb());

        jni.SetViewClientInfo(1, 4L, list);
        jni.AskPic_PB(new CClientJni.DeviceItem[] {list.get(0), list.get(1), null, null}, CClientJni.PlayAction.START, 0, 0, 0);
        // Null slots are skipped, so only two devices reach the native request.
        assertEquals(2, RecordingShadow.total);
        // Device bytes are packed six per device, so the second device's tMac starts at index 6.
        assertEquals(0x30, RecordingShadow.macs[6]);
        // channels 0 and 2: binary 101
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 5}, RecordingShadow.mask);
        // channels 0 and 12: binary 1000000000001
        jni.AskPic_PB(new CClientJni.DeviceItem[] {list.get(0), list.get(3)}, CClientJni.PlayAction.START, 0, 0, 0);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 0, 1}, RecordingShadow.mask);
    }

    @Test
    public void selectPageAndFrameTimesWithinTheRecording() {
        // Five ints: 1, 0, the range 1000 to 2000 and -1; the ready call's offset is the default
        // time zone's raw offset.
        feed("DvrSelectPageUpdate", ByteBuffer.allocate(20).putInt(1).putInt(0).putInt(1000).putInt(2000).putInt(-1).array(), 20);
        assertEquals("ready 1000 2000 " + TimeZone.getDefault().getRawOffset(), calls.get(0));
        // Sets the recording range 1000 to 2000 that frame times are checked against.
        feed("DVRUpdateStateInfo_REC", ByteBuffer.allocate(12).putInt(1000).putInt(2000).putInt(-1).array(), 12);
        // Frame times are reported only in playback mode.
        ReflectionHelpers.setStaticField(CClientJni.class, "currMode", CClientJni.ViewMode.MODE_PLAYBACK);
        // The range is inclusive: 999 and 2001 are dropped, 1000 and 2000 reported.
        for (int time : new int[] {999, 1000, 2000, 2001})
            ReflectionHelpers.callInstanceMethod(jni, "UpdateFrameTime", ClassParameter.from(int.class, time));
        // This two-argument call produces no time callback.
        ReflectionHelpers.callInstanceMethod(jni, "UpdateFrameTime", ClassParameter.from(int.class, 1900), ClassParameter.from(int.class, 200));
        // subList skips the ready call logged first.
        assertEquals(Arrays.asList("time 1000", "time 2000"), calls.subList(1, calls.size()));
    }

    @Test
    public void hexStringGivesOneByteEachCharacter() {
        // Each character becomes one byte: '1' gives 1, 'a' gives 10, and the non-hex 'z' gives
        // 0xFF.
        assertArrayEquals(new byte[] {1, 10, 0, (byte) 0xFF}, CClientJni.hexStringToByteArray("1a0z"));
    }
}
