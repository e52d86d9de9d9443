/*
 * Stand-in for libCClientJni, the native client of a site's video server, which can't be had here.
 * Robolectric answers CClientJni's native methods through this shadow (robolectric.properties);
 * only the ones the app calls are here. It talks to SiteServer over TCP at the address that
 * SetClientInfo or DVRSetClientInfo got, and calls CClientJni's own callbacks from its own
 * thread, with buffers in the layouts that CClientJni's readers parse. Pictures are plain colours.
 */
package com.telbetor.stubs;

import android.graphics.Bitmap;

import com.telbetor.cclientjni.CClientJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(CClientJni.class)
public class ShadowCClientJni {
    private static final Map<Long, Client> clients = new ConcurrentHashMap<Long, Client>();
    /** The picture each camera sent last, by MAC, for GetPic and GetPBPic. */
    private static final Map<String, Integer> pictures = new ConcurrentHashMap<String, Integer>(), pbPictures = new ConcurrentHashMap<String, Integer>();
    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private CClientJni real;

    @Resetter
    public static void reset() {
        for (Client client : clients.values())
            client.close();
        clients.clear();
        pictures.clear();
        pbPictures.clear();
    }

    @Implementation
    protected long CreateClient() {
        return create(0);
    }

    @Implementation
    protected long DVRCreateClient() {
        return create(1);
    }

    private long create(int family) {
        long handle = handles.incrementAndGet();
        clients.put(handle, new Client(real, handle, family));
        return handle;
    }

    @Implementation
    protected void SetClientInfo(long handle, String name, String passwd, String address, int port) {
        clients.get(handle).login = new String[] {name, passwd, address, Integer.toString(port)};
    }

    @Implementation
    protected void DVRSetClientInfo(long handle, String name, String passwd, String address, int port) {
        SetClientInfo(handle, name, passwd, address, port);
    }

    @Implementation
    protected void ClientConnect(long handle) {
        clients.get(handle).start();
    }

    @Implementation
    protected void DVRClientConnect(long handle) {
        ClientConnect(handle);
    }

    @Implementation
    protected void DestroyClient(long handle) {
        Client client = clients.remove(handle);
        if (client != null)
            client.close();
    }

    @Implementation
    protected void DVRDestroyClient(long handle) {
        DestroyClient(handle);
    }

    @Implementation
    protected void AskPic(long handle, byte[] mac, boolean on, int picType, int audioType) {
        Client client = clients.get(handle);
        if (client != null) {
            client.sized.remove(key(mac));
            client.send("ASK " + client.index(mac) + (on ? " 1 " : " 0 ") + picType);
        }
    }

    @Implementation
    protected void DVRAskPic(long handle, byte[] mac, boolean on, int picType) {
        AskPic(handle, mac, on, picType, 0);
    }

    @Implementation
    protected boolean GetPic(byte[] mac, Bitmap bmp) {
        return paint(pictures.get(key(mac)), bmp);
    }

    @Implementation
    protected boolean GetPBPic(byte[] mac, Bitmap bmp) {
        return paint(pbPictures.get(key(mac)), bmp);
    }

    private static boolean paint(Integer rgb, Bitmap bmp) {
        if (rgb == null)
            return false;
        bmp.eraseColor(0xFF000000 | rgb);
        return true;
    }

    @Implementation
    protected void GetCMSSettings(long handle, byte[] mac) {
        Client client = clients.get(handle);
        if (client != null && client.family == 0)
            send(handle, "SETTINGS", mac, "");
    }

    @Implementation
    protected void AlarmAnswered(long handle, byte[] mac) {
        send(handle, "ALARM", mac, "");
    }

    @Implementation
    protected void AskAudio(long handle, byte[] mac, boolean on, int picType, int audioType) {
        send(handle, "TALK", mac, on ? " 1" : " 0");
    }

    @Implementation
    protected void AskPBAudio(long handle, byte[] mac, boolean on, int picType, int audioType) {
        send(handle, "PBAUDIO", mac, on ? " 1" : " 0");
    }

    @Implementation
    protected void CMSSendAudio(long handle, byte[] mac, byte[] pcm) {
        send(handle, "SEND", mac, " " + Base64.getEncoder().encodeToString(pcm));
    }

    @Implementation
    protected void EnterPlayBack(long handle) {
        send(handle, "PLAYBACK", null, "");
    }

    @Implementation
    protected void ExitPlayBack(long handle) {
        send(handle, "LIVE", null, "");
    }

    @Implementation
    protected void DvrSelectPage(long handle, boolean liveView) {
        send(handle, liveView ? "LIVE" : "PLAYBACK", null, "");
    }

    @Implementation
    protected void PlayAction(long handle, int total, int action, byte[] macs, int start, int end, int channelNum) {
        Client client = clients.get(handle);
        if (client != null && client.family == 1) // a DVR handle reads the action as DVRPBAction does
            DVRPBAction(handle, total, action, macs, 0, null, start, end, channelNum);
        else
            play(handle, CClientJni.txPlayActionType.values()[action].name().substring(9), total, macs, start);
    }

    @Implementation
    protected void DVRPBAction(long handle, int total, int action, byte[] macs, int fps, byte[] iframe, int start, int end, int option) {
        String name = CClientJni.DvrPlayActionType.values()[action].name().substring(11);
        play(handle, fps == 255 ? "FF" : name, total, macs, start);
    }

    /** NVR_PLAY_SNC or DVR_ACTION_PLAY is START, NVR_PLAY_FF or a DVR play at speed 255 is FASTFORWARD. */
    private static void play(long handle, String action, int total, byte[] macs, int start) {
        Client client = clients.get(handle);
        if (client == null)
            return;
        action = action.equals("SNC") || action.equals("PLAY") ? "START" : action.equals("FF") ? "FASTFORWARD" : action.equals("B") ? "BACKWARD" : action;
        client.send("PLAY " + action + " " + start + " 0 " + client.indexes(macs, total));
    }

    @Implementation
    protected boolean PlayClose(long handle, int total, byte[] macs) {
        Client client = clients.get(handle);
        if (client != null)
            client.send("CLOSE " + client.indexes(macs, total));
        return true;
    }

    @Implementation
    protected void ClearPBPic(long handle, byte[] macs, int total) {
        for (int i = 0; i < total; i++)
            pbPictures.remove(key(Arrays.copyOfRange(macs, i * 6, i * 6 + 6)));
    }

    private static void send(long handle, String request, byte[] mac, String rest) {
        Client client = clients.get(handle);
        if (client != null)
            client.send(request + (mac == null ? "" : " " + client.index(mac)) + rest);
    }

    private static String key(byte[] mac) {
        return Arrays.toString(mac);
    }

    /** One connection to a site, with the reader thread that turns the server's lines into callbacks. */
    private static class Client extends Thread {
        final CClientJni jni;
        final long handle;
        final int family;
        final List<byte[]> macs = new ArrayList<byte[]>();
        final List<String> names = new ArrayList<String>();
        final List<String> pending = new ArrayList<String>();
        final Map<String, Boolean> sized = new ConcurrentHashMap<String, Boolean>();
        String[] login; // user, password, address, port
        String[] authority;
        Socket socket;
        PrintWriter out;
        volatile boolean closed;

        Client(CClientJni jni, long handle, int family) {
            this.jni = jni;
            this.handle = handle;
            this.family = family;
            setDaemon(true);
        }

        synchronized void send(String line) {
            if (out == null)
                pending.add(line);
            else
                out.println(line);
        }

        void close() {
            closed = true;
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        int index(byte[] mac) {
            for (int i = 0; i < macs.size(); i++)
                if (Arrays.equals(macs.get(i), mac))
                    return i;
            return -1;
        }

        String indexes(byte[] list, int total) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < total; i++)
                s.append(i == 0 ? "" : ",").append(index(Arrays.copyOfRange(list, i * 6, i * 6 + 6)));
            return s.toString();
        }

        void call(String method, Object... args) {
            ClassParameter<?>[] params = new ClassParameter<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = args[i] instanceof byte[] ? byte[].class : args[i] instanceof Long ? long.class : int.class;
                params[i] = ClassParameter.from(type, args[i]);
            }
            ReflectionHelpers.callInstanceMethod(jni, method, params);
        }

        @Override
        public void run() {
            call("UpdateConnectionStatus", CClientJni.STATUS_CONNECTING, handle);
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(login[2], Integer.parseInt(login[3])), 3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    out = new PrintWriter(socket.getOutputStream(), true);
                    out.println("LOGIN " + family + " " + login[0] + " " + login[1]);
                    for (String line : pending)
                        out.println(line);
                }
                for (String line; (line = in.readLine()) != null; )
                    if (!answer(line.split(" ", 4)))
                        return;
                if (!closed)
                    call("UpdateConnectionStatus", CClientJni.STATUS_DISCONNECTED, handle);
            } catch (IOException e) {
                if (!closed)
                    call("UpdateConnectionStatus", out == null ? CClientJni.STATUS_CONNECTING_FAIL : CClientJni.STATUS_DISCONNECTED, handle);
            }
        }

        /** Handles one line of the server; false ends the connection. */
        boolean answer(String[] a) {
            switch (a[0]) {
                case "FAIL":
                    call("UpdateConnectionStatus", CClientJni.STATUS_CONNECTING_FAIL, handle);
                    close();
                    return false;
                case "OK": // OK pbAuthority superoperator administrator
                    authority = a;
                    call("UpdateConnectionStatus", CClientJni.STATUS_CONNECTED, handle);
                    call("UpdateConnectionStatus", CClientJni.STATUS_LOGIN, handle);
                    break;
                case "CAM": { // CAM index MAC name
                    byte[] mac = new byte[6];
                    for (int i = 0; i < 6; i++)
                        mac[i] = (byte) Integer.parseInt(a[2].split(":")[i], 16);
                    if (family == 1)
                        mac = new byte[] {(Byte) ReflectionHelpers.callInstanceMethod(jni, "DataDescFromChn", ClassParameter.from(byte.class, (byte) macs.size())), 0, 0, 0, 0, 0};
                    macs.add(mac);
                    names.add(a[3]);
                    break;
                }
                case "LIST":
                    if (family == 0) {
                        call("UpdatePlayBackSettings", Integer.parseInt(authority[1]), handle);
                        call("UpdateDeviceList", deviceList(), handle);
                    } else {
                        call("DVRUpdateAuthority", authority[2].getBytes(StandardCharsets.UTF_8), authority[3].getBytes(StandardCharsets.UTF_8));
                        call("DVRUpdateDeviceList", dvrList(), handle);
                    }
                    break;
                case "PIC": { // PIC index colour
                    byte[] mac = macs.get(Integer.parseInt(a[1]));
                    pictures.put(key(mac), Integer.parseInt(a[2], 16));
                    if (sized.put(key(mac), true) == null)
                        call("UpdatePicSize", mac, 352, 240);
                    call("UpdatePic", (Object) mac);
                    break;
                }
                case "SETTINGS": // SETTINGS index audio
                    call("UpdateCMSSettings", macs.get(Integer.parseInt(a[1])), Integer.parseInt(a[2]), handle);
                    break;
                case "AUDIO": { // AUDIO index pcm
                    byte[] pcm = Base64.getDecoder().decode(a[2]);
                    call("UpdateAudio", pcm, pcm.length);
                    break;
                }
                case "RANGE": { // RANGE start end
                    int start = Integer.parseInt(a[1]), end = Integer.parseInt(a[2]);
                    if (family == 0) {
                        call("PBUpdateDeviceList", (Object) playbackList(start, end));
                    } else {
                        byte[] rec = ByteBuffer.allocate(12).putInt(start).putInt(end).putInt(-1).array();
                        call("DVRUpdateStateInfo_REC", rec, rec.length);
                        byte[] page = ByteBuffer.allocate(20).putInt(1).putInt(0).putInt(start).putInt(end).putInt(-1).array();
                        call("DvrSelectPageUpdate", page, page.length);
                    }
                    break;
                }
                case "FRAME": { // FRAME seconds; the DVR's clock is local time
                    int time = Integer.parseInt(a[1]);
                    if (family == 0) {
                        call("UpdateFrameTime", time);
                    } else {
                        int zone = TimeZone.getDefault().getRawOffset() / 1000;
                        call("UpdateFrameTime", time - zone, zone);
                    }
                    break;
                }
                case "PBPIC": { // PBPIC index colour; the DVR shows playback through GetPic
                    byte[] mac = macs.get(Integer.parseInt(a[1]));
                    (family == 0 ? pbPictures : pictures).put(key(mac), Integer.parseInt(a[2], 16));
                    call("UpdatePicInfo", mac, 1, 352, 240, 1000 / 100);
                    call("UpdatePic", (Object) mac);
                    break;
                }
                case "PBAUDIO": { // PBAUDIO index pcm
                    byte[] pcm = Base64.getDecoder().decode(a[2]);
                    call("UpdateAudio", pcm, pcm.length);
                    call("UpdateAudioFrame", pcm, pcm.length);
                    break;
                }
                default:
                    break;
            }
            return true;
        }

        /** Groups (one here), each with its name and devices: name (UTF-16LE), MAC, IP, port, type and five flags. */
        byte[] deviceList() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] group = login[2].getBytes(StandardCharsets.UTF_8);
            b.writeBytes(ByteBuffer.allocate(4).putInt(1).array());
            b.write(group.length);
            b.writeBytes(group);
            b.writeBytes(ByteBuffer.allocate(4).putInt(macs.size()).array());
            for (int i = 0; i < macs.size(); i++) {
                byte[] name = names.get(i).getBytes(StandardCharsets.UTF_16LE);
                b.write(name.length);
                b.writeBytes(name);
                b.writeBytes(macs.get(i));
                b.writeBytes(new byte[] {127, 0, 0, 1});
                b.writeBytes(ByteBuffer.allocate(2).putShort((short) Integer.parseInt(login[3])).array());
                b.writeBytes(new byte[6]);
            }
            return b.toByteArray();
        }

        /** A count, then each channel's number and UTF-8 name. */
        byte[] dvrList() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(macs.size());
            for (int i = 0; i < macs.size(); i++) {
                byte[] name = names.get(i).getBytes(StandardCharsets.UTF_8);
                b.write(i);
                b.write(name.length);
                b.writeBytes(name);
            }
            return b.toByteArray();
        }

        /** A search id, the range, a 2-byte count, then per device 36 bytes (the MAC first) and its UTF-8 name. */
        byte[] playbackList(int start, int end) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.writeBytes(ByteBuffer.allocate(14).putInt(1).putInt(start).putInt(end).putShort((short) macs.size()).array());
            for (int i = 0; i < macs.size(); i++) {
                byte[] name = names.get(i).getBytes(StandardCharsets.UTF_8);
                b.writeBytes(Arrays.copyOf(macs.get(i), 36));
                b.write(name.length);
                b.writeBytes(name);
            }
            return b.toByteArray();
        }
    }
}
