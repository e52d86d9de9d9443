/*
 * Stand-in for a site's servers, which can't be had here: a CMS/NVR (type 0), an nSlim DVR
 * (type 1) and the CMS's push registration endpoint, all on one loopback port. Cameras send plain
 * pictures (their colour), not video. It speaks a small line protocol of its own with
 * ShadowCClientJni, the stand-in for libCClientJni, and plain HTTP for /pushserver/regis and
 * /pushserver/unregis. It prints, and keeps in events, what a run can check.
 *
 * Start: java stubs/com/telbetor/stubs/SiteServer.java [data file, default stubs/site.data]
 */
package com.telbetor.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer implements Runnable {
    static final int TICK_MS = 100;
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public String user, password, superoperator, administrator;
    public int pbAuthority, recStart, recEnd;
    public final List<String[]> cameras = new ArrayList<String[]>(); // MAC, colour, audio, name
    private final ServerSocket server;

    public SiteServer(List<String> data, int port) throws IOException {
        for (String line : data) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0)
                continue;
            String key = line.substring(0, eq), value = line.substring(eq + 1);
            switch (key) {
                case "port": if (port < 0) port = Integer.parseInt(value); break;
                case "user": user = value; break;
                case "password": password = value; break;
                case "pbauthority": pbAuthority = Integer.parseInt(value); break;
                case "superoperator": superoperator = value; break;
                case "administrator": administrator = value; break;
                case "recstart": recStart = Integer.parseInt(value); break;
                case "recend": recEnd = Integer.parseInt(value); break;
                case "camera": cameras.add(value.split(",", 4)); break;
                default: break;
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this, "SiteServer");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        SiteServer site = new SiteServer(Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/site.data")), -1);
        System.out.println("site server on 127.0.0.1:" + site.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    void log(String event) {
        events.add(event);
        System.out.println(event);
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String first = in.readLine();
            if (first == null)
                return;
            if (first.startsWith("POST "))
                push(first.split(" ")[1], in, s.getOutputStream());
            else
                new Session(s, in).run(first.split(" ", 4));
        } catch (IOException | InterruptedException e) {
            // the phone closed the connection
        }
    }

    /** POST /pushserver/regis or /pushserver/unregis with {token, name, deviceType}. */
    private void push(String path, BufferedReader in, OutputStream out) throws IOException {
        int length = 0;
        for (String header; (header = in.readLine()) != null && !header.isEmpty(); )
            if (header.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        char[] body = new char[length];
        for (int read = 0; read < length; )
            read += in.read(body, read, length - read);
        Matcher field = Pattern.compile("\"(\\w+)\":\"([^\"]*)\"").matcher(new String(body));
        StringBuilder fields = new StringBuilder();
        while (field.find())
            fields.append(' ').append(field.group(1)).append('=').append(field.group(2));
        boolean known = path.equals("/pushserver/regis") || path.equals("/pushserver/unregis");
        if (known)
            log(path.substring(12) + fields);
        out.write(((known ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** One phone's connection: the login, then its requests, and a tick that sends what was asked. */
    private class Session {
        final PrintWriter out;
        final BufferedReader in;
        final Set<Integer> live = ConcurrentHashMap.newKeySet(), playing = ConcurrentHashMap.newKeySet();
        volatile int talk = -1, pbAudio = -1, time;
        volatile String action = "STOP";
        volatile boolean playback;

        Session(Socket socket, BufferedReader in) throws IOException {
            this.in = in;
            out = new PrintWriter(socket.getOutputStream(), true);
        }

        void run(String[] login) throws IOException, InterruptedException {
            // LOGIN family user password
            boolean ok = login.length == 4 && login[0].equals("LOGIN") && login[2].equals(login[1].equals("1") ? "admin" : user) && login[3].equals(password);
            log("login " + (ok ? "ok " : "refused ") + (login.length > 2 ? login[2] : ""));
            if (!ok) {
                send("FAIL");
                return;
            }
            send("OK " + pbAuthority + " " + superoperator + " " + administrator);
            for (int i = 0; i < cameras.size(); i++)
                send("CAM " + i + " " + cameras.get(i)[0] + " " + cameras.get(i)[3]);
            send("LIST");
            Thread tick = new Thread(this::tick);
            tick.setDaemon(true);
            tick.start();
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    try {
                        request(line.split(" "));
                    } catch (RuntimeException e) {
                        log("bad request: " + line);
                    }
                }
            } finally {
                tick.interrupt();
                log("connection closed");
            }
        }

        synchronized void send(String line) {
            out.println(line);
        }

        String mac(String index) {
            return cameras.get(Integer.parseInt(index))[0];
        }

        void request(String[] r) {
            switch (r[0]) {
                case "ASK":
                    if (r[2].equals("1")) live.add(Integer.valueOf(r[1])); else live.remove(Integer.valueOf(r[1]));
                    log("stream " + mac(r[1]) + (r[2].equals("1") ? " on " : " off ") + (r[3].equals("0") ? "HD" : "SD"));
                    break;
                case "SETTINGS":
                    send("SETTINGS " + r[1] + " " + cameras.get(Integer.parseInt(r[1]))[2]);
                    break;
                case "ALARM":
                    log("alarm answered " + mac(r[1]));
                    break;
                case "TALK":
                    talk = r[2].equals("1") ? Integer.parseInt(r[1]) : -1;
                    log("talk " + mac(r[1]) + (talk < 0 ? " off" : " on"));
                    break;
                case "SEND":
                    log("audio from phone " + mac(r[1]) + " " + Base64.getDecoder().decode(r[2]).length + " bytes");
                    break;
                case "PBAUDIO":
                    pbAudio = r[2].equals("1") ? Integer.parseInt(r[1]) : -1;
                    log("playback audio " + mac(r[1]) + (pbAudio < 0 ? " off" : " on"));
                    break;
                case "PLAYBACK":
                    playback = true;
                    action = "STOP";
                    time = recStart;
                    send("RANGE " + recStart + " " + recEnd);
                    break;
                case "LIVE":
                    playback = false;
                    break;
                case "PLAY": // PLAY action start end cameras
                    log("play " + r[1] + " " + r[2] + (r.length > 4 ? " " + r[4] : ""));
                    if (!"START FASTFORWARD BACKWARD TIMESEARCH STOP".contains(r[1]))
                        break;
                    if (!r[1].equals("STOP")) {
                        playing.clear();
                        for (String ch : r.length > 4 ? r[4].split(",") : new String[0])
                            playing.add(Integer.valueOf(ch));
                    }
                    // a start of 0 goes on from where the play is
                    if (Integer.parseInt(r[2]) != 0)
                        time = Math.max(recStart, Math.min(recEnd, Integer.parseInt(r[2])));
                    action = r[1].equals("TIMESEARCH") ? "START" : r[1];
                    break;
                case "CLOSE":
                    if (r.length > 1)
                        for (String ch : r[1].split(","))
                            playing.remove(Integer.valueOf(ch));
                    break;
                default:
                    break;
            }
        }

        void tick() {
            byte[] sound = new byte[TICK_MS * 16];
            for (int i = 0; i < sound.length; i += 2)
                sound[i + 1] = (byte) ((i / 16) % 2 == 0 ? 0x20 : -0x20); // a 500 Hz square wave, 16-bit LE
            String audio = Base64.getEncoder().encodeToString(sound);
            try {
                while (true) {
                    Thread.sleep(TICK_MS);
                    for (int ch : live)
                        send("PIC " + ch + " " + cameras.get(ch)[1]);
                    if (talk >= 0)
                        send("AUDIO " + talk + " " + audio);
                    if (!playback || action.equals("STOP"))
                        continue;
                    int step = action.equals("FASTFORWARD") ? 8 : action.equals("BACKWARD") ? -8 : 1;
                    time = Math.max(recStart, Math.min(recEnd, time + step));
                    if (time == recStart || time == recEnd)
                        action = "STOP";
                    send("FRAME " + time);
                    for (int ch : playing) {
                        send("PBPIC " + ch + " " + cameras.get(ch)[1]);
                        if (ch == pbAudio)
                            send("PBAUDIO " + ch + " " + audio);
                    }
                }
            } catch (InterruptedException e) {
                // the phone left
            }
        }
    }
}
