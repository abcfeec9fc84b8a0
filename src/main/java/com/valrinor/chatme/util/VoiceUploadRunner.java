/*
 * Each run() makes one blocking POST of a prebuilt multipart body over HTTPS. It uses a new
 * single-connection client and shuts it down afterwards, so no connection is shared between
 * uploads. The caller chooses the thread it runs on.
 */
package com.valrinor.chatme.util;

import android.content.Context;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Posts one multipart body built by VoiceUploader to the voice collection server, trusting it
 * through AppVersionChecker's socket factory on the bundled keystore. Failures are only printed.
 */
public class VoiceUploadRunner implements Runnable {
    private final byte[] multipartBody;
    private final Context context;

    public VoiceUploadRunner(byte[] multipartBody, Context context) {
        this.multipartBody = multipartBody;
        this.context = context;
    }

    public void run() {
        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Only https on port 443 is registered with this client's scheme registry.
            schemeRegistry.register(new Scheme("https", AppVersionChecker.createSslSocketFactory(context), 443));
            HttpParams params = new BasicHttpParams();
            // Connecting and each read give up after 15 000 ms, which lands in the catch below.
            HttpConnectionParams.setConnectionTimeout(params, 15000);
            HttpConnectionParams.setSoTimeout(params, 15000);
            DefaultHttpClient httpClient = new DefaultHttpClient(new SingleClientConnManager(params, schemeRegistry), params);

            HttpPost post = new HttpPost("https://cc1.service.example/voice-collection/uploadvoice.php");
            // The boundary that VoiceUploader.buildMultipartBody writes
            post.setHeader("Content-Type", "multipart/form-data; boundary=*****");
            post.setEntity(new ByteArrayEntity(multipartBody));
            try {
                // The reply is read to its end before the finally block shuts the connection
                // manager down. The finally block runs on success and failure alike.
                EntityUtils.toString(httpClient.execute(post).getEntity());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            // Any failure, from building the socket factory to a timeout, ends here, with nothing
            // retried or returned to the caller.
            e.printStackTrace();
        }
    }
}
