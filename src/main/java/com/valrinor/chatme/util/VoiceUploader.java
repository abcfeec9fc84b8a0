/*
 * Packages a recorded clip for upload. Raw 16-bit mono PCM gets a 44-byte WAV header. It is then
 * put into a two-part multipart/form-data body holding a JSON metadata part and the WAV file. The
 * finished bytes go to a VoiceUploadRunner on a single background thread, so tasks run one at a
 * time in submission order. appVersion and uuid are static, so every instance uses the latest
 * value. JSONObject.put drops a key whose value is null, so unset values are left out.
 */
package com.valrinor.chatme.util;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Uploader
 */
public class VoiceUploader {
    private ExecutorService executor;
    
    private Context context;
    
    /**
     * Manufacturer and model are joined with no separator.
     */
    private static final String deviceName = Build.MANUFACTURER + Build.MODEL;
    private static final String deviceApiVersion = Build.VERSION.SDK_INT + "";
    private static String uuid;
    private static String appVersion;
    
    public VoiceUploader(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
    }
    
    /**
     * Little-endian, as WAV requires; for example, 16000 (0x3E80) becomes the bytes 80 3E 00 00.
     */
    private byte[] intToBytes(int i) {
        return new byte[] { (byte) (i & 0xFF), (byte) ((i >> 8) & 0xFF),
                (byte) ((i >> 16) & 0xFF), (byte) ((i >> 24) & 0xFF),
        };
    }
    
    private byte[] shortToBytes(short s) {
        return new byte[] { (byte) (s & 0xFF), (byte) ((s >>> 8) & 0xFF), };
    }
    
    private byte[] wrapWav(byte[] pcmData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write("RIFF".getBytes());
            // The RIFF size counts everything after this field: the 36 header bytes that follow
            // plus the PCM data.
            out.write(intToBytes(pcmData.length + 36), 0, 4);
            out.write("WAVE".getBytes());
            out.write("fmt ".getBytes());
            out.write(intToBytes(16), 0, 4); // fmt chunk size
            out.write(shortToBytes((short) 1), 0, 2); // format = 1 for PCM
            out.write(shortToBytes((short) 1), 0, 2); // channel = 1 for mono
            out.write(intToBytes(8000), 0, 4); // sample rate
            // Byte rate equals sample rate times block align, 8000 * 2 = 16000; block align 2 is
            // one channel of 16-bit samples.
            out.write(intToBytes(16000), 0, 4); // byte rate
            out.write(shortToBytes((short) 2), 0, 2); // block align
            out.write(shortToBytes((short) 16), 0, 2); // bits per sample
            out.write("data".getBytes());
            out.write(intToBytes(pcmData.length), 0, 4);
            out.write(pcmData);
        } catch (IOException ioe) {
        }
        return out.toByteArray();
    }
    
    /**
     * Builds the body with the fixed boundary *****: a JSON part named voiceinfo, then the WAV
     * part named voicefile, then the closing delimiter. Each run of tabs and line breaks in either
     * transcript becomes one space. Returns null if building fails, and upload then drops the
     * clip.
     */
    private byte[] buildMultipartBody(byte[] wavData, String transcript, String simsimiTranscript, String languageCode, String countryCode) {
        StringBuilder innerHeader = new StringBuilder();
        byte[] result = null;
        JSONObject jobj = new JSONObject();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            jobj.put("languageCode", languageCode);
            jobj.put("countryCode", countryCode);
            transcript = transcript.replaceAll("[\\t\\n\\r]+", " ");
            jobj.put("transcript", transcript);
            simsimiTranscript = simsimiTranscript.replaceAll("[\\t\\n\\r]+", " ");
            jobj.put("simsimiReply", simsimiTranscript);
            jobj.put("deviceName", deviceName);
            jobj.put("deviceApiVersion", deviceApiVersion);
            jobj.put("osName", "android");
            jobj.put("appVersion", appVersion);
            jobj.put("uuid", uuid);
            
            innerHeader.append("--*****\r\n");
            innerHeader.append("Content-Disposition: form-data; name=\"voiceinfo\"\r\n");
            innerHeader.append("Content-Type: application/json; charset=utf-8\r\n\r\n");
            innerHeader.append(jobj.toString()).append("\r\n");
            innerHeader.append("--*****\r\n");
            innerHeader.append("Content-Disposition: form-data; name=\"voicefile\";filename=\"temp.wav\"\r\n");
            innerHeader.append("Content-Type: audio/wav\r\n").append("\r\n");
            // Headers and JSON are UTF-8 encoded; the WAV bytes follow unchanged.
            out.write(innerHeader.toString().getBytes("utf-8"));
            out.write(wavData);
            // The leading CRLF ends the file part before the final delimiter.
            String boundary = "\r\n--*****--\r\n";
            out.write(boundary.getBytes());
            result = out.toByteArray();
            out.close();
        } catch (IOException ioe) {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        } catch (JSONException je) {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        } finally {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }
        return result;
    }
    
    public void shutdown() {
        // shutdownNow interrupts a running task and discards queued ones. Later calls to upload
        // are rejected by the executor with RejectedExecutionException.
        executor.shutdownNow();
    }
    
    public void setAppVersion(String version) {
        appVersion = version;
    }
    
    /**
     * Wrapping and body building run on the caller's thread; only the VoiceUploadRunner task runs
     * later on the executor.
     */
    public void upload(byte[] pcmData, String transcript, String simsimiTranscript, String languageCode, String countryCode) {
        byte[] wavData = wrapWav(pcmData);
        byte[] multipart = buildMultipartBody(wavData, transcript, simsimiTranscript, languageCode, countryCode);
        if (multipart != null) {            
            executor.submit(new VoiceUploadRunner(multipart, context));
        }
    }
    
    public void setUuid(String uuid) {
        // uuid is static, so the value set here applies to every instance.
        this.uuid = uuid;
    }
}
