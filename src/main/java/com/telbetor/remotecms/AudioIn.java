/*
 * Captures microphone audio on its own thread and hands each block to an AudioInListener. A caller
 * constructs it with a listener and calls AudioStart to launch run. Later it calls AudioStop,
 * which releases any echo canceller and noise suppressor and sets the stopped flag that ends the
 * capture loop. run opens an AudioRecord from the voice-communication source at 8000 Hz, mono,
 * 16-bit. It attaches the effects to the record's session where the device supports them, then
 * reads 8000-byte blocks until stopped.
 */
package com.telbetor.remotecms;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.util.Log;

public class AudioIn extends Thread{

    AudioInListener audioCB;
    Context appContext;
    private NoiseSuppressor noisesuppressor;
    private AcousticEchoCanceler canceler;
    /**
     * Volatile so the capture thread sees the write made by AudioStop on another thread and leaves
     * its loop.
     */
    private volatile boolean stopped = false;
    public boolean isdisconnect = false;
    public boolean check;
    public double volume_lvl = 1.0;



    public interface AudioInListener {
        void onAudioData(byte[] data, boolean enable);
    }
    public AudioIn(AudioInListener audioCB, Context Context) {
        this.audioCB = audioCB;
        this.appContext = Context;
    }

    /**
     * Thread.start may run once per instance; a second call throws IllegalThreadStateException.
     */
    public void AudioStart() {
        start();
    }

    public static boolean isDeviceSupportAEC() {
        return AcousticEchoCanceler.isAvailable();
    }
    public static boolean isDeviceSupportNS() {
        return NoiseSuppressor.isAvailable();
    }

    /**
     * Creates the echo canceller only once: a second call returns false without creating another.
     * Otherwise it returns whether the effect reports itself enabled after being switched on.
     */
    public boolean initAEC(int audioSessionId) {
        if (canceler != null) {
            return false;
        }
        canceler = AcousticEchoCanceler.create(audioSessionId);
        canceler.setEnabled(true);
        return canceler.getEnabled();
    }

    /**
     * Returns false if initAEC never ran. The field keeps its reference after release, so a later
     * initAEC also returns false.
     */
    public boolean AECrelease() {
        if (canceler == null) {
            return false;
        }
        canceler.setEnabled(false);
        canceler.release();
        return true;
    }

    public boolean initNS(int audioSessionId){
        if(noisesuppressor != null){
            return false;
        }
        noisesuppressor = NoiseSuppressor.create(audioSessionId);
        noisesuppressor.setEnabled(true);
        return noisesuppressor.getEnabled();
    }

    public boolean NSrelease(){
        if(noisesuppressor == null){
            return false;
        }
        noisesuppressor.setEnabled(false);
        noisesuppressor.release();
        return true;
    }

    @Override
    public void run() {
        // Raises this thread to urgent-audio priority so reads keep pace with the recorder.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        byte[] buffer = new byte[8000];
        AudioRecord record = null;
        int[] mSampleRates = new int[]{48000, 44100, 44000, 24000, 16000, 8000};

        try {
            for (int rate : mSampleRates) {
                short audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                short channel = AudioFormat.CHANNEL_IN_MONO;
                int bufferSize = 80000;

                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, channel, audioFormat, bufferSize);
                // An AudioRecord that failed to initialize is released and another is tried; the
                // first one that initializes ends the loop.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    record.release();
                    continue;
                }
                break;
            }

            // if no attempt initialized, the last released record is used and fails into the catch
            if(isDeviceSupportAEC()) {
                initAEC(record.getAudioSessionId());
            }

            if(isDeviceSupportNS()) {
                initNS(record.getAudioSessionId());
            }

            record.startRecording();

            byte[] buffer2 = new byte[8000];
            int ll = 0;

            while (!stopped) {

                buffer2[ll++] = buffer[ll++ % 8000];
                ll %= 8000;

                // Blocks until up to 8000 bytes are read, which is 4000 16-bit samples or half a
                // second at 8000 Hz. A negative error code makes the loop below run zero times.
                int len = record.read(buffer, 0, 8000);
                for (int i = 0; i < len; ++i) {
                    float s = (float) (buffer2[i] *volume_lvl*2.0);
                    if (s >= 32767.0f) {
                        buffer2[i] = (byte)0xFF;
                    } else if (s <= -32768.0f) {
                        buffer2[i] = 0;
                    } else {
                        buffer2[i] = (byte) (s + 0.5f);
                    }
                }

                // The same buffer array goes to the listener on every pass, with enable set to
                // false, so the listener must copy any data it keeps.
                audioCB.onAudioData(buffer, false);

            }

            record.stop();
            record.release();
            return;
        } catch (Throwable e) {

            // Any failure while creating, configuring or starting the record is logged and ends
            // the thread.
            Log.d("ERROR", "Failed to open audio device");
        } finally {

            record.release();
        }
    }



    /**
     * Releases the effects before setting the flag. The capture thread sees the flag only after
     * its current read returns.
     */
    public void AudioStop() {
        AECrelease();
        NSrelease();
        stopped = true;
    }
}
