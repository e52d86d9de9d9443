/*
 * Wraps a native video-client library for two kinds of recorders, chosen by DeviceType: 0 routes
 * calls to the NVR/CMS natives and 1 routes them to the DVR natives. A caller creates a native
 * client with CreateConnection or CreateClientDVR, gives it credentials with ConnectServer and
 * connects with ClientConnect. It then stores the handle and device list with SetViewClientInfo,
 * so the channel-indexed wrappers (AskPic, PicAck, GetPic, AskAudio) can look up each device's
 * 6-byte tMac. The private Update* methods parse raw buffers and events into DeviceItem lists and
 * forward them to the one static CClientUpdate listener. The static currMode, switched by SetMode,
 * decides whether picture lookups use the live list or the playback list. PCM audio at 8000 Hz
 * mono plays through an AudioTrack that AudioTrackStart opens and AudioTrackStop releases.
 */
package com.telbetor.cclientjni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CClientJni {

    static {
        // The static block runs once per class load, so the library is loaded before any native
        // method below is called.
        System.loadLibrary("CClientJni");
        // The shared mode starts as live view, so lookups use ClientDevicelist until SetMode
        // changes it.
        currMode=ViewMode.MODE_LIVE;
    }

    /**
     * MODE_LIVE makes UpdatePic and CheckDeviceExist search the live list; MODE_PLAYBACK makes
     * them search PBDevicelist and lets the playback-only callbacks through.
     */
    public enum ViewMode {
        MODE_LIVE,
        MODE_PLAYBACK,
    }

    /**
     * Caller-side commands; GetActionValue maps each to an NVR or DVR ordinal, so the order of
     * this enum itself is never sent anywhere.
     */
    public enum PlayAction {
        START,
        STOP,
        VIEWBIGCH,
        FASTFORWARD,
        BACKWARD,
        TIMESEARCH,
        VIEWSMALLCH,
    }

    /**
     * The ordinals of these constants are the numbers sent to the native PlayAction, so inserting
     * or reordering entries changes what is sent; for example NVR_PLAY_SNC is 0 and NVR_PLAY_STOP
     * is 5.
     */
    public enum txPlayActionType {
       NVR_PLAY_SNC,
       NVR_PLAY_VIDEO,
       NVR_PLAY_FF,
       NVR_PLAY_B,
       NVR_PLAY_FB,
       NVR_PLAY_STOP,
       NVR_PLAY_TIMESEARCH,
       NVR_PLAY_SEEK,
       NVR_PLAY_AVIEXPORT,
       NVR_PLAY_GET_FRAME_SECTION,
       NVR_PLAY_NEXT_FRAME,
       NVR_PLAY_PREV_FRAME,
       NVR_PLAY_VIDEO_ACK,
    }

    /**
     * The same ordinal rule applies to DVRPBAction: DVR_ACTION_STOP is 0, DVR_ACTION_PLAY is 1 and
     * DVR_ACTION_VIEWSMALLCH is 9.
     */
    public enum DvrPlayActionType {
        DVR_ACTION_STOP,
        DVR_ACTION_PLAY,
        DVR_ACTION_BACKWARD,
        DVR_ACTION_TIMESEARCH,
        DVR_ACTION_VIEWBIGCH,
        DVR_ACTION_IFRAMESEEK,
        DVR_ACTION_ALARMPLAY,
        DVR_ACTION_LOGPLAY,
        DVR_ACTION_STEPPLAY,
        DVR_ACTION_VIEWSMALLCH,
    }

    /**
     * One camera or DVR channel. It is an inner class, so each instance is created through a
     * CClientJni instance, as the parsers below do.
     */
    public class DeviceItem {
        /**
         * Filled from the byte UpdateDeviceList reads into breatheLightEnable; DVR items set it to
         * 0.
         */
        public byte _4in4out_enabled;
        public byte audioin_enabled;
        public byte audioout_enabled;
        public String ip;
        /**
         * For NVR items this is "0" followed by the unpadded hex of the six MAC bytes; for DVR
         * items it is the channel number as decimal text, which AskPic_PB parses.
         */
        public String mac;
        public String name;
        public int port;
        public byte ptz_enabled;
        public byte sensor_install;
        public byte type;
        /**
         * The key that every native call uses to address a device and that every lookup compares
         * with Arrays.equals; DVR items set only byte 0 and leave the other five zero.
         */
        public byte[] tMac = new byte[6];

        DeviceItem() {}
    }

    /**
     * Sent as the last argument of the native AskAudio and AskPBAudio.
     */
    static public final int PCM_AUDIO_PLAY = 1;
    static public final int MP3_AUDIO_PLAY = 85;
    static public final int STATUS_IDLE = 0;
    static public final int STATUS_CONNECTING = 1;
    static public final int STATUS_CONNECTING_FAIL = 2;
    static public final int STATUS_CONNECTED = 3;
    static public final int STATUS_DISCONNECTED = 4;
    static public final int STATUS_LOGIN = 5;
    static public final int STATUS_LIST_READY = 10;
    static AudioManager audioManager;
    /**
     * Byte count that the audioPlay loop writes from each queued chunk; the loop sizes its scratch
     * buffer from it when it starts.
     */
    public static int audiolen;
    private static AudioTrack audioTrack;
    /**
     * Queue of PCM chunks, created by AudioTrackStart; audioPlay and AudioTrackStop both
     * synchronize on the list itself before touching it.
     */
    public static LinkedList<byte[]> audiodata;
    /**
     * Static, so one listener serves every CClientJni instance and each SetCB call replaces it for
     * all of them.
     */
    private static CClientUpdate listener = null;
    /**
     * Static live list indexed by channel; SetViewClientInfo stores the caller's list itself, not
     * a copy, so the caller's later changes show through.
     */
    private static List<DeviceItem> ClientDevicelist = new LinkedList<DeviceItem>();
    static ViewMode currMode;
    /**
     * Playback window, set by PBUpdateDeviceList or DVRUpdateStateInfo_REC; both UpdateFrameTime
     * overloads compare against it, so one of those must run first.
     */
    Date PBStartTime;
    Date PBEndTime;
    /**
     * PBUpdateDeviceList clears and refills this list, and DVRUpdateDeviceList replaces it with
     * the DVR channel list.
     */
    private static List<DeviceItem> PBDevicelist = new LinkedList<DeviceItem>();
    /**
     * The audioPlay thread reads this as its loop condition; volatile makes AudioTrackStop's write
     * visible to that thread.
     */
    volatile boolean isTrackStop;
    int minBufSize;

    /**
     * SetViewClientInfo sets it and CleanViewClientInfo resets it to 0; the channel-indexed
     * wrappers pass it to every native call.
     */
    private long CClientJni_ID = 0; // native client handle
    private int audio_sn_currnet = 0, audio_sn_resp = 0;
    boolean resp = true;
    int send_count = 0 ;
    boolean m_stop = false;
    /**
     * Channel set by GetCurrCH, used by SendAudio and by the ackPic loop.
     */
    int currCH;
    long currTime;
    /**
     * Time in milliseconds of the latest GetPic request; ackPic starts acknowledging once 1000 ms
     * have passed since it.
     */
    long preframeTime;

    /**
     * 0 selects the NVR natives and 1 the DVR natives; with any other value most wrappers do
     * nothing and GetActionValue returns 0.
     */
    private int DeviceType;


    /**
     * The Update* methods call these methods to hand parsed results to the UI, on whichever thread
     * invokes those Update* methods.
     */
    public interface CClientUpdate {
        public void UpdateCMSSettingsCallBack(byte[] NVRconfig, int audioEnable, long id);
        public void UpdateDvrAuthorityCallBack(final String superoperator,final String administrator);
        public void updateAudioFrameCallBack(byte[] audio, int audiolen);
        public void playbackPicInfoUpdateCallBack(byte[] MAC, int CHs, int w, int h, int fps);
        public void playbackCurrentTimeUpdateCallBack(int time);
        public void PlayBackReadyCallBack(int start,int end,int timeZoneOffset);
        public void methodSiteDeviceListCallBack(long id, List<DeviceItem> list);
        public void methodPicUpdateCallBack(int index);
        public void methodPicUpdateSizeCallBack(int index,int w, int h);
        public void methodPlayBackSettingsCallBack(int playbackAuthority, long id);
        public void methodConnectionStatusCallBack(int status, long id);
    }



    /**
     * Binds this wrapper to one native client: later channel calls use id as the handle and look
     * devices up by index in sitedevicelist, with DeviceType choosing the native family.
     */
    public void SetViewClientInfo(int DeviceType , long id , List<DeviceItem> sitedevicelist)
    {
        CClientJni_ID = id;
        ClientDevicelist = sitedevicelist;
        this.DeviceType = DeviceType;
    }

    /**
     * After this, AskPic, PicAck and AskAudio return at once because their guard sees the null
     * list.
     */
    public void CleanViewClientInfo()
    {
        CClientJni_ID = 0;
        ClientDevicelist = null;
        this.DeviceType = 0;
    }



    /**
     * Destroys the native client of the given family; a zero ID returns early, so no zero handle
     * reaches the natives.
     */
    public void DisConnectServer(int DeviceType,long ID) {
        if(ID==0)
        {
            return;
        }
        switch (DeviceType)
        {
            case 0:
                DestroyClient(ID);
                break;
            case 1:
                DVRDestroyClient(ID);
                break;
            default:
                break;
        }
    }


    /**
     * Creates an NVR native client and returns its handle; a 0 result is only logged and is
     * returned unchanged, so callers must check it.
     */
    public long CreateConnection(){
        Log.d("CClientJni", "CreateConnection");
        long tmpID = CreateClient();
        if (tmpID == 0)
            Log.d("ID", "ID = 0");
        else
            Log.d("ID", Long.toString(tmpID));
        return tmpID;
    }

    /**
     * DVR counterpart of CreateConnection; it returns the handle without logging.
     */
    public long CreateClientDVR() {
        return DVRCreateClient();
    }

    /**
     * The DVR path always logs in as "admin" and does not use userName.
     */
    public void ConnectServer(long ID, int DeviceType, String userName, String passwd, String address, int port)
    {
        switch(DeviceType)
        {
            case 0:
                Log.d("CClientJni", "ConnectServer");
                SetClientInfo(ID, userName, passwd, address, port);
                break;
            case 1:
                DVRSetClientInfo(ID,"admin", passwd, address, port);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the connection for a client that ConnectServer has already configured. Inside,
     * this.ClientConnect(ID) resolves to the native overload that takes only a long, so it does
     * not recurse into this method.
     */
    public void ClientConnect(int DeviceType,long ID){
        if(ID==0)
        {
            return;
        }
        Log.d("CClientJni", "ClientConnect");
        switch (DeviceType)
        {
            case 0:
                this.ClientConnect(ID);
                break;
            case 1:
                this.DVRClientConnect(ID);
                break;
            default:
                break;
        }
    }


    public int GetDeviceCount_pb() {
        return PBDevicelist.size();
    }

    /**
     * An index past the end returns null; a negative index reaches List.get and throws
     * IndexOutOfBoundsException.
     */
    public DeviceItem GetDevice_pb(int ch) {
        if (ch >= PBDevicelist.size())
            return null;
        return PBDevicelist.get(ch);
    }


    /**
     * Requests a picture for live channel ch; a null list or an index past its end does nothing.
     * The NVR native also takes an audio type, which is passed as 0 here.
     */
    public void AskPic(int ch,boolean isNextPic,int method) {
        if(ClientDevicelist==null || ch>=ClientDevicelist.size())
            return;
        DeviceItem currItem = ClientDevicelist.get(ch);
        switch (DeviceType) {
            case 0:
                AskPic(CClientJni_ID, currItem.tMac, isNextPic, method,0);
                break;
            case 1:
                DVRAskPic(CClientJni_ID, currItem.tMac, isNextPic, method);
                break;
            default:
                break;
        }
    }

    /**
     * Acknowledges a picture for live channel ch; the ackPic loop calls this while no new frame
     * has been requested for a second.
     */
    public void PicAck(int ch) {
        if(ClientDevicelist==null || ch>=ClientDevicelist.size())
            return;
        DeviceItem currItem = ClientDevicelist.get(ch);
        switch (DeviceType) {
            case 0:
                PicAck(CClientJni_ID, currItem.tMac);
                break;
            case 1:
                DVRPicAck(CClientJni_ID, currItem.tMac);
                break;
            default:
                break;
        }
    }


    /**
     * NVR channels ask for PCM audio; DVR channels send the same flags through DVRAskPic.
     */
    public void AskAudio(int Ch, boolean SmallChannel,int PicType) {
        if(ClientDevicelist==null || Ch>=ClientDevicelist.size())
            return;
        DeviceItem currItem = ClientDevicelist.get(Ch);

        switch (DeviceType) {
            case 0:
                AskAudio(CClientJni_ID, currItem.tMac, SmallChannel,PicType,CClientJni.PCM_AUDIO_PLAY);
                break;
            case 1:
                DVRAskPic(CClientJni_ID, currItem.tMac, SmallChannel,PicType);
                break;
            default:
                break;
        }
    }

    /**
     * Like AskAudio, but indexes PBDevicelist. That list is only ever assigned non-null lists in
     * this class, so only the upper bound is checked.
     */
    public void AskPBAudio(int ch, boolean SmallChannel,int PicType) {
        if(ch>=PBDevicelist.size())
            return;
        DeviceItem currItem = PBDevicelist.get(ch);

        switch (DeviceType) {
            case 0:
                AskPBAudio(CClientJni_ID, currItem.tMac, SmallChannel,PicType,CClientJni.PCM_AUDIO_PLAY);
                break;
            case 1:
                DVRAskPic(CClientJni_ID, currItem.tMac, SmallChannel,PicType);
                break;
            default:
                break;
        }
    }


    /**
     * Sends one playback command covering every non-null item in viewlist. Both branches pack the
     * items' tMac values back to back into PCode and count them in c, so the native side gets c
     * entries even when viewlist has null gaps.
     */
    public void AskPic_PB(DeviceItem[] viewlist, PlayAction actionType, int start, int end,int option)
    {
        // Sized for every slot: 4 slots with one null allocate 24 bytes, fill 18 and leave c at 3,
        // with the last 6 bytes staying zero.
        final byte[] PCode = new byte[viewlist.length * 6];
        int i;
        long binVal = 0;
        int from = 0, c = 0;
        // Passed as DVRPBAction's fps argument: 30 normally and 255 for FASTFORWARD, which
        // GetActionValue maps to the same PLAY action.
        int dvrVideoSpeedVal = 30;

        switch (DeviceType) {
            case 0:
                for (i = 0; i < viewlist.length; i++) {
                    DeviceItem currItem = viewlist[i];
                    if (currItem != null) {
                        System.arraycopy(currItem.tMac, 0, PCode, from, 6);
                        from += 6;
                        c++;
                    }
                }

                // The last argument is channelNum, 0 here; AskPic_OneCh sends 3 for a single
                // channel.
                PlayAction(CClientJni_ID, c, GetActionValue(actionType), PCode, start, end, 0);
                break;
            case 1:
                if(actionType== PlayAction.FASTFORWARD)
                {
                    dvrVideoSpeedVal=255;
                }
                for (i = 0; i < viewlist.length; i++) {
                    // Slots past a page's last camera are null, as in case 0.
                    if (viewlist[i] == null)
                        continue;
                    // For DVR items, mac holds the channel number as decimal text, set in
                    // DVRUpdateDeviceList. Each number must be 0 to 14 (DataDescFromChn's range)
                    // and appear only once. A repeated channel makes a digit 2, and parseLong with
                    // radix 2 then throws NumberFormatException.
                    Log.d("DeviceName pb_ViewList[i].mac", viewlist[i].mac);
                    // one decimal digit per channel number, read back below as a binary mask
                    binVal += Math.pow(10.0, Integer.parseInt(viewlist[i].mac));
                    Log.d("DeviceName binVal", Long.toString(binVal));
                    DeviceItem currItem = viewlist[i];
                    if (currItem != null) {
                        System.arraycopy(currItem.tMac, 0, PCode, from, 6);
                        from += 6;
                        c++;
                    }
                }
                // Keeping 64 minus viewlist.length zeros and appending binVal's digits builds a
                // binary string. For 4 slots with channels 0 and 2, binVal is 101, the string is
                // 60 zeros then "101", and parseLong gives 5.
                String recFlow="0000000000000000000000000000000000000000000000000000000000000000";
                recFlow=recFlow.substring(0, 64-viewlist.length)+ Long.toString(binVal);
                long decVal = Long.parseLong(recFlow, 2);
                // The hex text is left-padded to 8 characters; channel 14 alone gives mask 0x4000,
                // so REC becomes "00004000".
                String REC = Long.toString(decVal, 16);
                REC = "00000000".substring(0, 8 - REC.length()) + REC;
                // Each hex character becomes its own byte from 0 to 15, so "00000005" yields
                // {0,0,0,0,0,0,0,5}, the most significant nibble first.
                byte[] hexValue_DVR=hexStringToByteArray(REC);
                Log.d("hexValue", Byte.toString(hexValue_DVR[0]));
                Log.d("hexValue", Byte.toString(hexValue_DVR[1]));
                Log.d("hexValue", Byte.toString(hexValue_DVR[2]));
                Log.d("hexValue", Byte.toString(hexValue_DVR[3]));
                Log.d("hexValue", Byte.toString(hexValue_DVR[4]));
                Log.d("hexValue", Byte.toString(hexValue_DVR[5]));
                Log.d("hexValue", Byte.toString(hexValue_DVR[6]));
                Log.d("hexValue", Byte.toString(hexValue_DVR[7]));
                // The nibble bytes go as the iframe argument and the packed tMac values as MAC;
                // each DVR tMac carries only its DataDescFromChn byte.
                DVRPBAction(CClientJni_ID, c, GetActionValue(actionType), PCode, dvrVideoSpeedVal, hexValue_DVR,start, end,option);
                break;
            default:
                break;
        }
    }
    /**
     * Makes one output byte per input character, not one per pair. A character that is not a hex
     * digit gets Character.digit's -1, stored as byte -1.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte)(Character.digit(s.charAt(i), 16)  & 0xFF);
        }
        return data;
    }

    /**
     * Always uses the NVR native PlayAction, whatever DeviceType is, with total 1 and channelNum
     * 3.
     */
    public void AskPic_OneCh(DeviceItem viewlist,PlayAction actionType, int start, int end){
        PlayAction(CClientJni_ID, 1, GetActionValue(actionType), viewlist.tMac, start, end, 3);
    }

    /**
     * Writes the static listener, so the latest call wins for every instance.
     */
    public void SetCB(CClientUpdate nListener, boolean SmallChannel) {
        this.listener = nListener;
    }

    /**
     * NVR playback reads the frame from PBDevicelist, and when the native GetPBPic returns false
     * it sends PlayAck for the client. DVR playback reads from the live list with GetPic and
     * stamps preframeTime, as live view does.
     */
    public void GetPBPic(int ch, Bitmap bmp) {

        switch (DeviceType) {
            case 0:
                if (ch >= PBDevicelist.size() || ch < 0)
                    return;
                if (!GetPBPic(PBDevicelist.get(ch).tMac, bmp)) {
                    PlayAck(CClientJni_ID);
                }
                break;
            case 1:
                if (ch >= ClientDevicelist.size() || ch < 0)
                    return;
                preframeTime = System.currentTimeMillis();
                GetPic(ClientDevicelist.get(ch).tMac, bmp);
                break;
            default:
                break;
        }
    }


    /**
     * Copies the latest frame of live channel ch into bmp and records the request time that ackPic
     * measures against; out-of-range indexes return early.
     */
    public void GetPic(int ch, Bitmap bmp) {
        if (ch >= ClientDevicelist.size() || ch < 0) {
            return;
        }
        preframeTime = System.currentTimeMillis();
        GetPic(ClientDevicelist.get(ch).tMac, bmp);
    }

    /**
     * Packs tMac values and a count the same way AskPic_PB does.
     */
    public void PlayClose(DeviceItem[] viewlist)
    {
        final byte[] PCode = new byte[viewlist.length * 6];
        int i, from = 0, c = 0;
        for (i = 0; i < viewlist.length; i++) {
            DeviceItem currItem = viewlist[i];
            if (currItem != null) {
                System.arraycopy(currItem.tMac, 0, PCode, from, 6);
                from += 6;
                c++;
            }
        }
        PlayClose(CClientJni_ID, c, PCode);
    }

    /**
     * Same packing as PlayClose, but this native takes the MAC bytes before the count.
     */
    public void ClearPBPic(DeviceItem[] viewlist)
    {
        final byte[] PCode = new byte[viewlist.length * 6];
        int i, from = 0, c = 0;
        for (i = 0; i < viewlist.length; i++) {
            DeviceItem currItem = viewlist[i];
            if (currItem != null) {
                System.arraycopy(currItem.tMac, 0, PCode, from, 6);
                from += 6;
                c++;
            }
        }
        ClearPBPic(CClientJni_ID, PCode, c);
    }

    public void ClearPBPic_OneCh(DeviceItem viewlist)
    {
        ClearPBPic(CClientJni_ID, viewlist.tMac, 1);
    }

    /**
     * Plain pass-through that uses the explicit id instead of CClientJni_ID.
     */
    public void alarmIsAnswered(long id , byte[] MAC) {
        AlarmAnswered(id, MAC);
    }

    public void getCMSSettings(long id , byte[] settings){
        GetCMSSettings(id, settings);
    }

    /**
     * FocusedID indexes the live list without a bounds check, so it must be a valid index into
     * ClientDevicelist.
     */
    public void SetAudioDeviceMac(int FocusedID, boolean isOn) {
        CMSSetAudioDeviceMac(CClientJni_ID, ClientDevicelist.get(FocusedID).tMac, isOn);
    }

    /**
     * Sends the buffer to the device at currCH, so GetCurrCH must have set the channel first.
     */
    public void SendAudio(byte[] buffer, boolean isTalking) {
        CMSSendAudio(CClientJni_ID, ClientDevicelist.get(currCH).tMac, buffer);
    }

    /**
     * Opens streaming 8000 Hz mono 16-bit playback with a buffer ten times the platform minimum
     * and starts it. It then puts the audio system in communication mode and routes to the speaker
     * unless a wired headset is plugged in.
     */
    public void AudioTrackStart(Context context,Intent intent) {
        audiodata = new LinkedList<byte[]>();
        // 8000 samples per second at 2 bytes each is 16000 bytes per second, so the queue starts
        // with one second of silence.
        byte[] voice = new byte[16000];
        Arrays.fill(voice,(byte)0);
        audiodata.push(voice);
        minBufSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufSize * 10,
                AudioTrack.MODE_STREAM);
        audioTrack.play();
        // Cleared right after play() so that UpdateAudio and the audioPlay loop accept data from
        // this point on.
        isTrackStop = false;
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        Log.d("Headset State", Boolean.toString(audioManager.isWiredHeadsetOn()));

        if(audioManager.isWiredHeadsetOn())
            audioManager.setSpeakerphoneOn(false);
        else
            audioManager.setSpeakerphoneOn(true);

    }

    /**
     * Acts once per start: isTrackStop is set before the track stops, so a second call does
     * nothing. While audioManager is still null it returns without changing anything.
     */
    public void AudioTrackStop()
    {
        if(!isTrackStop) {
            if (audioManager==null)
                return;
            if (audioManager!=null) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                isTrackStop = true;
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    // Locks the same list that audioPlay locks, so the clear waits for any write
                    // that is in progress.
                    synchronized (audiodata) {
                        audiodata.clear();
                    }
                }
            }
        }
    }


    /**
     * Sets the channel used by SendAudio and ackPic and the flag that ends the ackPic loop; it
     * wraps ackPic in a new Thread but does not start it.
     */
    public void GetCurrCH(int ch,boolean stop)
    {
        this.currCH=ch;
        this.pic_stop=stop;
        ackPicThread=new Thread(this.ackPic);
    }

    /**
     * Low-priority loop that pops chunks from audiodata and writes audiolen bytes of each to the
     * track until isTrackStop is set. It holds the queue lock during each write.
     */
    Runnable audioPlay = new Runnable() {

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            byte[] temp = new byte[audiolen];

            while(!isTrackStop) {
                if (audioTrack!=null)
                {
                    synchronized (audiodata) {
                        if (!audiodata.isEmpty()) {
                            temp=audiodata.pop();
                            audioTrack.write(temp, 0, audiolen);
                        }
                    }
                }
            }
        }
    };

    /**
     * volatile so that GetCurrCH's write reaches the thread running ackPic.
     */
    volatile boolean pic_stop=false;
    Thread ackPicThread,audioPlayThread;
    int ackCount=0;
    /**
     * While at least 1000 ms have passed since preframeTime, each loop pass sends PicAck and
     * counts it. At 20 it asks for the next picture and resets the count. A GetPic call moves
     * preframeTime forward, which stops the acks.
     */
    Runnable ackPic=new Runnable() {

        @Override
        public void run()
        {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            while(!pic_stop) {
            currTime = System.currentTimeMillis();
                if(currTime >= preframeTime+1000){
                        PicAck(currCH);
                        ackCount++;
                }
                if (ackCount==20)
                {
                        AskPic(currCH, true, 0);
                        ackCount = 0;
                }

            }
        }
    };

    /**
     * An ACTION_HEADSET_PLUG broadcast turns the speakerphone off, and any other action delivered
     * here turns it on; it relies on the audioManager set in AudioTrackStart.
     */
    class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(
                    Intent.ACTION_HEADSET_PLUG)) {
                audioManager.setSpeakerphoneOn(false);
            } else {
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * Duplicate check by tMac. In live mode it searches the list being built; in playback mode it
     * searches PBDevicelist, so UpdateDeviceList skips MACs already present there.
     */
    private boolean CheckDeviceExist(byte[] newMac, List<DeviceItem> CurrDeviceList) {
        switch (currMode) {
            case MODE_LIVE:
                for (int i = 0; i < CurrDeviceList.size(); i++) {
                    if (java.util.Arrays.equals(CurrDeviceList.get(i).tMac, newMac)) {
                        return true;
                    }
                }
                break;
            case MODE_PLAYBACK:
                for (int i = 0; i < PBDevicelist.size(); i++) {
                    if (java.util.Arrays.equals(PBDevicelist.get(i).tMac, newMac)) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    // groups, each with a name and its devices (name, MAC, IP, port, type and feature flags)
    private void UpdateDeviceList(byte[] buf,long id) {

        Log.d("CClientJni", "UpdateDeviceList");
        // Buffer layout: a big-endian group count, then per group a length byte, a name and a
        // device count, then that many device records.
        List<DeviceItem> CurrDeviceList = new LinkedList<DeviceItem>();
        int i, groups, NameLen, devices, currStart;
        // A null buffer or one shorter than 4 bytes gives 0 groups, and the listener still
        // receives an empty list.
        groups = (buf != null && buf.length >= 4) ? ByteBuffer.wrap(buf, 0, 4).getInt() : 0;
        currStart = 4;
        // Labeled so that a truncated device record ends both loops at once.
        parse:
        for (i = 0; i < groups; i++) {
            if (currStart >= buf.length)
                break;
            // The length is a signed byte, so values above 127 read as negative and stop the
            // parse. The check also requires room for the 4-byte device count, and the group name
            // is skipped, not kept.
            NameLen = buf[currStart++];
            if (NameLen < 0 || NameLen + 4 > buf.length - currStart)
                break;
            currStart += NameLen;
            devices = ByteBuffer.wrap(buf, currStart, 4).getInt();
            currStart += 4;
            int j;
            // Device record: length byte, UTF-16LE name, 6-byte MAC, 4 IPv4 bytes, big-endian
            // 2-byte port and six one-byte flags; those fixed parts after the name are the 18
            // bytes checked below.
            for (j = 0; j < devices; j++) {
                byte[] MAC;
                if (currStart >= buf.length)
                    break parse;
                NameLen = buf[currStart++];
                if (NameLen < 0)
                    Log.d("DeviceNameLen", Integer.toString(NameLen));
                if (NameLen < 0 || NameLen + 18 > buf.length - currStart)
                    break parse;
                String DeviceName;
                try {
                    // UTF-16LE uses two bytes per character here, so a length of 10 yields a
                    // five-character name.
                    DeviceName = new String(buf, currStart, NameLen, "UTF-16LE");
                    currStart += NameLen;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    DeviceName = "";
                }

                MAC = Arrays.copyOfRange(buf, currStart, currStart + 6);
                // Advancing one byte here lets the reads below start at currStart - 1 and still
                // cover all six MAC bytes.
                currStart++;

                String a, b, c, d, e1, f;
                // toHexString does not pad, so bytes 00 1A 2B 03 04 05 become "01a2b345"; the
                // string feeds only the log and the mac field.
                a = Integer.toHexString(buf[currStart - 1] & 0xFF);
                b = Integer.toHexString(buf[currStart++] & 0xFF);
                c = Integer.toHexString(buf[currStart++] & 0xFF);
                d = Integer.toHexString(buf[currStart++] & 0xFF);
                e1 = Integer.toHexString(buf[currStart++] & 0xFF);
                f = Integer.toHexString(buf[currStart++] & 0xFF);
                String tempMAC = a + b + c + d + e1 + f;
                Log.d("tMac", tempMAC);

                // Masking to 0 to 255 makes byte 0xC0 print as 192, not -64.
                a = String.valueOf(buf[currStart++] & 0xFF);
                b = String.valueOf(buf[currStart++] & 0xFF);
                c = String.valueOf(buf[currStart++] & 0xFF);
                d = String.valueOf(buf[currStart++] & 0xFF);
                String tempIP = a + "." + b + "." + c + "." + d;

                // Masking the signed short gives 0 to 65535; bytes 0x1F 0x90 give port 8080.
                int port = ByteBuffer.wrap(buf, currStart, 2).getShort() & 0xFFFF;
                currStart += 2;

                byte[] type = Arrays.copyOfRange(buf, currStart, currStart + 1);
                currStart++;

                byte[] SmartInstall = Arrays.copyOfRange(buf, currStart, currStart + 1);
                currStart++;

                byte[] PtzEnable = Arrays.copyOfRange(buf, currStart, currStart + 1);
                currStart++;

                byte[] AudioInEnable = Arrays.copyOfRange(buf, currStart, currStart + 1);
                currStart++;

                byte[] AudioOutEnable = Arrays.copyOfRange(buf, currStart, currStart + 1);
                currStart++;

                byte[] breatheLightEnable = Arrays.copyOfRange(buf, currStart, currStart + 1);
                currStart++;
                // The duplicate check runs after the record's bytes are consumed, so skipping it
                // keeps the parse aligned with the next record.
                if (CheckDeviceExist(MAC, CurrDeviceList)) {
                    continue;
                }
                DeviceItem tmpDeviceItem = new DeviceItem();
                tmpDeviceItem._4in4out_enabled = breatheLightEnable[0];
                tmpDeviceItem.audioin_enabled = AudioInEnable[0];
                tmpDeviceItem.audioout_enabled = AudioOutEnable[0];
                tmpDeviceItem.ip = tempIP;
                tmpDeviceItem.mac = "0" + tempMAC;
                tmpDeviceItem.name = DeviceName;
                tmpDeviceItem.port = port;
                tmpDeviceItem.ptz_enabled = PtzEnable[0];
                tmpDeviceItem.sensor_install = SmartInstall[0];
                tmpDeviceItem.type = type[0];
                tmpDeviceItem.tMac = new byte[6];
                System.arraycopy(MAC, 0, tmpDeviceItem.tMac, 0, 6);
                Log.d("tmpDeviceItem.mac", tmpDeviceItem.mac);

                // Type bytes equal to the character '1' (49) or a space (32) are left out of the
                // list.
                if (tmpDeviceItem.type == '1' || tmpDeviceItem.type == ' ')
                    continue;
                CurrDeviceList.add(tmpDeviceItem);
            }
        }
        if (listener != null) {
            listener.methodSiteDeviceListCallBack(id,CurrDeviceList);
        }
    }

    private void PBUpdateDeviceList(byte[] buf){
        // Cleared first, so a null or short buffer leaves the playback list empty and returns
        // without calling the listener.
        PBDevicelist.clear();
        if (buf == null || buf.length < 14)
            return;
        // Header: an int that is read and ignored, start and end in seconds, then a 2-byte device
        // count; records begin at offset 14.
        ByteBuffer.wrap(buf,0,4).getInt();
        int PBStart=ByteBuffer.wrap(buf,4,4).getInt();
        int PBEnd=ByteBuffer.wrap(buf,8,4).getInt();
        // The cast back to short undoes the mask, so a count above 32767 is negative and the loop
        // does not run.
        short devices=(short)(ByteBuffer.wrap(buf,12,2).getShort()&0xFFFF);
        // Multiplying by 1000L widens to long before the product, so second counts up to the int
        // maximum do not overflow.
        PBStartTime=new Date(PBStart*1000L);
        PBEndTime=new Date(PBEnd*1000L);
        int currStart=14;
        for(int i=0;i<devices;i++) {
            // Each record needs 37 bytes: a 36-byte fixed block starting with the MAC, plus the
            // name length byte.
            if (buf.length - currStart < 4+4+4+24+1)
                break;
            byte[] mac = Arrays.copyOfRange(buf,currStart,currStart+6);
            currStart+=4+4+4+24;
            int nameLen=buf[currStart++];
            if (nameLen < 0 || nameLen > buf.length - currStart)
                break;
            String name;
            try {
                name=new String(buf,currStart,nameLen,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                name=null;
            }
            currStart+=nameLen;
            DeviceItem tmpDeviceItem=new DeviceItem();
            tmpDeviceItem.name=name;
            tmpDeviceItem.tMac=new byte[6];
            System.arraycopy(mac,0,tmpDeviceItem.tMac,0,6);
            PBDevicelist.add(tmpDeviceItem);
        }
        // Reports the raw start and end seconds with a zero time-zone offset.
        listener.PlayBackReadyCallBack(PBStart, PBEnd,0);
    }

    /**
     * Layout: one count byte, then per channel a channel byte, a length byte and a UTF-8 name. The
     * finished list also becomes PBDevicelist, so DVR playback lookups use it.
     */
    private void DVRUpdateDeviceList(byte[] buf,long id) {
        List<DeviceItem> CurrDeviceList = new LinkedList<DeviceItem>();
        // The count is a signed byte, so a value above 127 reads as negative and produces no
        // channels.
        int groups=(buf != null && buf.length >= 1) ? buf[0] : 0,currStart = 1;
        for(int i=0;i<groups;i++) {
            if (buf.length - currStart < 2)
                break;
            byte chn=buf[currStart++],nameLen=buf[currStart++];
            if (nameLen < 0 || nameLen > buf.length - currStart)
                break;
            String names;
            try {
                names=new String(buf,currStart,nameLen,"UTF-8");
                currStart+=nameLen;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                names="";
            }
            DeviceItem tmpDevice=new DeviceItem();
            tmpDevice._4in4out_enabled=0;
            tmpDevice.audioin_enabled=0;
            tmpDevice.audioout_enabled=0;
            tmpDevice.ip="";
            tmpDevice.mac=Byte.toString(chn);
            tmpDevice.name=names;
            tmpDevice.port=0;
            tmpDevice.ptz_enabled=0;
            tmpDevice.sensor_install=0;
            tmpDevice.type=0;
            tmpDevice.tMac[0] = DataDescFromChn(chn);
            Log.d("DeviceName",names );
            CurrDeviceList.add(tmpDevice);
        }
        PBDevicelist=CurrDeviceList;
        listener.methodSiteDeviceListCallBack(id,CurrDeviceList);
    }

    private void DVRUpdateAuthority(byte[] Superoperator,byte[] Administrator){
        // Both strings are decoded with the platform default charset.
        String super_operator = new String(Superoperator);
        String administrator = new String(Administrator);
        Log.d("DVRUpdateAuthority Superoperator",super_operator);
        Log.d("DVRUpdateAuthority Administrator",administrator);
        listener.UpdateDvrAuthorityCallBack(super_operator,administrator );
    }
    private void DVRUpdateStateInfo_FPS(byte[] buf,int size){
        List<Byte> FPS=new LinkedList<Byte>();
        // Reads at most cameraCounts per-camera bytes and stops early at the end of the buffer.
        byte cameraCounts=buf[0];
        int currStart=1,i;
        for(i=0;i<cameraCounts && currStart<buf.length;i++)
            FPS.add(buf[currStart++]);
    }
    private void DVRUpdateStateInfo_REC(byte[] buf,int size){
        // The playback window comes from big-endian second counts at offsets 0 and 4; the int at
        // offset 8 is read but not stored.
        int PBStart=ByteBuffer.wrap(buf,0,4).getInt();
        int PBEnd=ByteBuffer.wrap(buf,4,4).getInt();
        int RECMap=ByteBuffer.wrap(buf,8,4).getInt();
        PBStartTime=new Date(PBStart*1000L);
        PBEndTime=new Date(PBEnd*1000L);
    }

    private void DvrSelectPageUpdate(byte[] SelectPage, int size)
    {
        // Five big-endian ints sit at offsets 0, 4, 8, 12 and 16; only recStart and recEnd are
        // passed on.
        int SearchID = ByteBuffer.wrap(SelectPage,0,4).getInt();
        int alarmMask = ByteBuffer.wrap(SelectPage,4,4).getInt();
        int recStart = ByteBuffer.wrap(SelectPage,8,4).getInt();
        int recEnd = ByteBuffer.wrap(SelectPage,12,4).getInt();
        int recMask = ByteBuffer.wrap(SelectPage,16,4).getInt();
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // Raw offset of the phone's default zone in milliseconds, without daylight saving; for
        // UTC+8 it is 28800000.
        int gmt = now.getTimeZone().getRawOffset();

        // The offset is subtracted only for these logged dates; the listener gets the unadjusted
        // seconds plus gmt in milliseconds.
        Date tempRecStart=new Date(recStart*1000L-gmt);
        Date tempRecEnd=new Date(recEnd*1000L-gmt);
        Log.d("DvrSelectPageUpdate recStart",tempRecStart.toString());
        Log.d("DvrSelectPageUpdate recEnd",tempRecEnd.toString());
        listener.PlayBackReadyCallBack(recStart, recEnd ,gmt);
    }
    private void UpdateConnectionStatus(int status,long id){
        // Only STATUS_IDLE to STATUS_LOGIN is forwarded; STATUS_LIST_READY and other values are
        // dropped.
        if(status>=STATUS_IDLE&&status<=STATUS_LOGIN){
            if(listener!=null){
                listener.methodConnectionStatusCallBack(status,id);
            }
        }
    }
    private void UpdatePlayBackSettings(int playbackAuthority,long id){
        if(listener!=null){
            listener.methodPlayBackSettingsCallBack(playbackAuthority,id);
        }
    }

    /**
     * Searches only the live list, whatever currMode is; when no MAC matches, i ends equal to the
     * size and nothing is sent.
     */
    private void UpdatePicSize(byte[] MAC, int w, int h) {
        int i;
        for (i = 0; i < ClientDevicelist.size(); i++) {
            if (java.util.Arrays.equals(ClientDevicelist.get(i).tMac, MAC))
                break;
        }
        if (i < ClientDevicelist.size() && listener != null) {
            listener.methodPicUpdateSizeCallBack(i, w, h);
        }


    }

    /**
     * Reports the index of the first entry in the current mode's list whose tMac equals MAC;
     * without a match no callback runs.
     */
    private void UpdatePic(byte[] MAC) {
        int i;
        switch (currMode) {
            case MODE_LIVE:
                for (i = 0; i < ClientDevicelist.size(); i++) {
                    if (java.util.Arrays.equals(ClientDevicelist.get(i).tMac, MAC)) {
                        if (listener != null) {
                            listener.methodPicUpdateCallBack(i);
                        }
                        break;
                    }
                }
                break;
            case MODE_PLAYBACK:
                for (i = 0; i < PBDevicelist.size(); i++) {
                    if (java.util.Arrays.equals(PBDevicelist.get(i).tMac, MAC)) {
                        if (listener != null) {
                            listener.methodPicUpdateCallBack(i);
                        }
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Forwarded only in playback mode; calls in live mode are dropped.
     */
    public void UpdatePicInfo(byte[] MAC, int CHs, int w, int h, int fps) {
        if (currMode == ViewMode.MODE_PLAYBACK) {
            Log.d("UpdatePic", "UpdatePic");
            listener.playbackPicInfoUpdateCallBack(MAC,CHs,w,h,fps);
        }
    }

    /**
     * Times outside the window are ignored; the exact ends pass because after and before are
     * strict comparisons.
     */
    private void UpdateFrameTime(int DvrSerTime) {
        Date DvrTime=new Date(DvrSerTime*1000L);
        Log.d("UpdateFrameTime",DvrTime.toString());
        if(DvrTime.after(PBEndTime))
            return;
        else if(DvrTime.before(PBStartTime))
            return;

        if (currMode == ViewMode.MODE_PLAYBACK)
            listener.playbackCurrentTimeUpdateCallBack(DvrSerTime);
    }
        
    private void UpdateFrameTime(int DvrSerTime,int ZeroGMTtime){

        // The offset is added in int arithmetic before widening, so the sum must fit in an int.
        // For example, 1000 with offset 3600 is checked as second 4600.
        Date DvrTime=new Date((DvrSerTime+ZeroGMTtime)*1000L);
        Log.d("UpdateFrameTime",DvrTime.toString());
        if(DvrTime.after(PBEndTime))
            return;
        else if(DvrTime.before(PBStartTime))
            return;

        // The callback receives the unadjusted DvrSerTime, not the sum used in the range check.
        if (currMode == ViewMode.MODE_PLAYBACK)
            listener.playbackCurrentTimeUpdateCallBack(DvrSerTime);
    }




    /**
     * Passed to the listener only in playback mode.
     */
    private void UpdateAudioFrame(byte[] audio, int size) {
        if (currMode == ViewMode.MODE_PLAYBACK) {
            listener.updateAudioFrameCallBack(audio,size);
        }
    }

    /**
     * Writes straight to the track and flushes, bypassing the audiodata queue; nothing is written
     * unless AudioTrackStart has run and AudioTrackStop has not.
     */
    private void UpdateAudio(byte[] buffer, int len) {
        if (isTrackStop || audioTrack==null){
            return;
        }
        if(audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
            return;
        }
        // A stopped track skips the write, but the routing check below still runs.
        if(audioTrack.getPlayState()!= AudioTrack.PLAYSTATE_STOPPED) {
            audioTrack.write(buffer, 0, len);
            audioTrack.flush();
        }

        Log.d("isWiredHeadsetOn", Boolean.toString(audioManager.isWiredHeadsetOn()));
        Log.d("audioManager.isSpeakerphoneOn()", Boolean.toString(audioManager.isSpeakerphoneOn()));
        // Checked on every frame, so plugging in a wired headset mid-stream turns the speakerphone
        // off, and unplugging it turns it back on.
        if(audioManager.isWiredHeadsetOn() && audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
        else if(!audioManager.isWiredHeadsetOn() && !audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(true);
    }



    private void UpdateCMSSettings(byte[] NVRconfig, int audioEnable,long ID) {

        listener.UpdateCMSSettingsCallBack(NVRconfig,audioEnable,ID);
    }



    /**
     * Cases without a mapping fall through to 0: VIEWBIGCH on an NVR gives 0, which is
     * NVR_PLAY_SNC's ordinal, and an unknown DeviceType always gives 0. On a DVR, FASTFORWARD maps
     * to PLAY; AskPic_PB carries the speed separately as dvrVideoSpeedVal.
     */
    private int GetActionValue(PlayAction actionType) {
        switch (DeviceType) {
            case 0:
                if (actionType == PlayAction.STOP)
                    return txPlayActionType.NVR_PLAY_STOP.ordinal();
                else if (actionType == PlayAction.START)
                    return txPlayActionType.NVR_PLAY_SNC.ordinal();
                else if (actionType == PlayAction.FASTFORWARD)
                    return txPlayActionType.NVR_PLAY_FF.ordinal();
                else if (actionType == PlayAction.BACKWARD)
                    return txPlayActionType.NVR_PLAY_B.ordinal();
                else if (actionType == PlayAction.TIMESEARCH)
                    return txPlayActionType.NVR_PLAY_TIMESEARCH.ordinal();
                else if (actionType == PlayAction.VIEWSMALLCH)
                    return txPlayActionType.NVR_PLAY_SNC.ordinal();
                break;
            case 1:
                if (actionType == PlayAction.STOP)
                    return DvrPlayActionType.DVR_ACTION_STOP.ordinal();
                else if (actionType == PlayAction.START)
                    return DvrPlayActionType.DVR_ACTION_PLAY.ordinal();
                else if (actionType == PlayAction.FASTFORWARD)
                {
                    return DvrPlayActionType.DVR_ACTION_PLAY.ordinal();
                }
                else if (actionType == PlayAction.BACKWARD)
                    return DvrPlayActionType.DVR_ACTION_BACKWARD.ordinal();
                else if (actionType == PlayAction.TIMESEARCH)
                    return DvrPlayActionType.DVR_ACTION_TIMESEARCH.ordinal();
                else if (actionType == PlayAction.VIEWBIGCH)
                    return DvrPlayActionType.DVR_ACTION_VIEWBIGCH.ordinal();
                else if (actionType == PlayAction.VIEWSMALLCH)
                    return DvrPlayActionType.DVR_ACTION_VIEWSMALLCH.ordinal();
                break;
            default:
                break;
        }
        return 0;
    }

    public void SetMode(long id,ViewMode nMode){
        // Set before any native call, so lookups already use the new mode's list when the native
        // side starts reporting.
        currMode=nMode;
        switch(nMode){
            case MODE_LIVE:
                currMode = ViewMode.MODE_LIVE;
                // NVR exits playback; DVR selects the live page (liveview true) and requests fresh
                // state info.
                switch (DeviceType) {
                    case 0:
                        this.ExitPlayBack(id);
                        break;
                    case 1:
                        this.DvrSelectPage(id,true);
                        this.DvrStateInfo(id);
                        break;
                    default:
                        break;
                }
                break;
            case MODE_PLAYBACK:
                currMode = ViewMode.MODE_PLAYBACK;
                // NVR enters playback; DVR selects the playback page (liveview false) and requests
                // state info.
                switch (DeviceType) {
                    case 0:
                        this.EnterPlayBack(id);
                        break;
                    case 1:
                        this.DvrSelectPage(id,false);
                        this.DvrStateInfo(id);
                        break;
                    default:
                        break;
                }
                break;



            default:
                break;
        }
    }
    //play back function----------
    public native long CreateClient();
    /**
     * Each native here takes the client handle as its first argument, except GetPic and GetPBPic,
     * which address a device only by MAC.
     */
    public native void DestroyClient(long clientptr);
    public native void SetClientInfo(long clientptr, String name, String passwd, String address, int port) ;
    public native void ClientConnect(long clientptr);
    public native void ClearPBPic(long clientptr, final byte[] viewchar, int totalcount);
    public native boolean ClientReady(long clientptr);
    public native void EnterPlayBack(long clientptr);
    public native void ExitPlayBack(long clientptr);
    public native boolean PlayClose(long clientptr, int total,final byte[] MAC);
    public native boolean GetPic(final byte[] MAC, Bitmap bmp);
    public native boolean GetPBPic(final byte[] MAC, Bitmap bmp);
    public native void AskPic(long clientptr, final byte[] MAC, boolean isNextPic,int channelPicType,int audioType);
    public native void PlayAction(long clientptr, int total,int action,final byte[] MAC,int start,int end,int channelNum);
    public native boolean PlayAck(long clientptr);
    public native void PicAck(long clientptr, final byte[] MAC);
    public native void IsUpdatingView(int isUpdating);
    public native void AskAudio(long clientptr, final byte[] MAC, boolean if_channel_SMALL,int PicType,int AudioType);
    public native void AskPBAudio(long clientptr, final byte[] MAC, boolean if_channel_SMALL,int PicType,int AudioType);

    //CMS player
    public native void CMSSendAudio(long clientptr,final byte[] MAC,final byte[] pcmArray);
    public native void AlarmAnswered(long clientptr,final byte[] MAC);
    public native void GetCMSSettings(long clientptr,final byte[] settings);
    public native void CMSSetAudioDeviceMac(long clientptr,final byte[] MAC,boolean on);

    //DNPA Library

    public native void DNPASetClientInfo(long DNPAclientptr, String name, String passwd, String address, int port) ;
    public native void DNPAClientConnect(long DNPAclientptr);
    public native long DNPACreateClient();
    public native void DNPADestroyClient(long clientptr);
    public native void DNPASetBroadcasting(long DNPAclientptr, byte[] MAC);
    //DVR Library
    public native long DVRCreateClient();
    public native void DVRSetClientInfo(long DVRclientptr, String name, String passwd, String address, int port) ;
    public native void DVRDestroyClient(long clientptr);
    public native void DVRClientConnect(long DVRclientptr);
    public native void DvrSelectPage(long DVRclientptr,boolean liveview);
    public native void DvrStateInfo(long DVRclientptr);
    public native void DVRPBAction(long clientptr,int total,int action,final byte[] MAC,int fps,final byte[] iframe,int start,int end,int option);
    public native void DVRPicAck(long clientptr,final byte[] MAC);
    public native void DVRAskPic(long clientptr,final byte[] MAC, boolean if_channel_SMALL,int channelPicType);

    /**
     * Maps a DVR channel to the one byte stored in tMac[0]: channel 0 and anything above 14 give
     * 0, and other values give 16 + chn*16 cast to byte. Channel 1 gives 32, channel 6 gives 112,
     * and channel 7 gives 128, which wraps to -128.
     */
    byte  DataDescFromChn(byte chn) {
        if(chn>14)
            return 0;
        byte ret=0;
        switch(chn) {
            case 0:
                ret=0;
                break;
            default:
                ret=(byte)(16+chn*16);
        }
        return ret;
    }

}
