/*
 * Asks a remote service whether this app version is still accepted. The constructor builds an
 * HttpClient that can only use HTTPS, trusting a BKS keystore bundled in raw resources.
 * checkVersion wraps the OS name and version in JSON, postAppInfo sends it as a form field, and
 * parseResponse turns the reply into a JSONObject. Any failure along the way becomes APP_INVALID
 * instead of an exception. The call blocks on network I/O for up to the timeouts, and Android
 * rejects network calls on the main thread.
 */
package com.valrinor.chatme.util;

import android.content.Context;

import com.valrinor.chatme.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * App Version Checker
 */
public class AppVersionChecker {
    private static final String TAG = AppVersionChecker.class.getSimpleName();
    
    private final DefaultHttpClient httpClient;
    
    public AppVersionChecker(Context context) throws GeneralSecurityException, IOException {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the https scheme on port 443 is registered, so plain http URLs cannot be executed
        // by this client.
        schemeRegistry.register(new Scheme("https", createSslSocketFactory(context), 443));
        
        HttpParams params = new BasicHttpParams();
        // The pool allows up to 20 connections in total and per route. Connecting and waiting for
        // data each time out after 15000 ms.
        ConnManagerParams.setMaxTotalConnections(params, 20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
        HttpConnectionParams.setConnectionTimeout(params, 15000);/* milliseconds */
        HttpConnectionParams.setSoTimeout(params, 15000);
        
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        
        httpClient = new DefaultHttpClient(cm, params);
    }
    
    /**
     * Loads the bundled keystore as the trust store only, with no client key store. The server
     * certificate must therefore chain to an entry in it.
     */
    static SSLSocketFactory createSslSocketFactory(Context context) {
        try {
            InputStream in = null;
            
            try {
                in = context.getResources().openRawResource(R.raw.keystore);
                KeyStore ts = KeyStore.getInstance("BKS");
                ts.load(in, "KEYSTORE_PASSWORD".toCharArray());
                return new SSLSocketFactory(null, null, ts);
            } finally {
                // The finally block closes the resource stream whether loading succeeds or throws.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, including checked ones such as KeyStoreException, propagates unwrapped
            // through rethrow. The constructor's caller sees the original exception.
            throw rethrow(t);
        }
    }
    
    /**
     * Returns null when the response has no body or an empty one. A body that is not a JSON object
     * throws JSONException.
     */
    private static JSONObject parseResponse(HttpResponse response) throws IOException, JSONException {
        HttpEntity entity = response.getEntity();
        JSONObject readJson = null;
        if (entity != null) {
            String readString = EntityUtils.toString(entity, "UTF-8");
            if (readString.length() > 0) {
                readJson = new JSONObject(readString);
            } 
        }
        return readJson;
    }
    
    /**
     * Returns null after printing the stack trace on any exception, including HTTP and JSON
     * errors. Only the body is read; the HTTP status code plays no part.
     */
    private JSONObject postAppInfo(JSONObject appinfo) {
        JSONObject checkResult = null;
        
        try {
            HttpPost post = new HttpPost("https://cc1.service.example/voice-collection/checkappversion.php");
            post.setHeader("Accept", "application/json; charset=utf-8");
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The JSON travels as a single URL-encoded form field named appinfo.
            params.add(new BasicNameValuePair("appinfo", appinfo.toString()));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            post.setEntity(entity);
            
            HttpResponse resp = httpClient.execute(post);
            checkResult = parseResponse(resp);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkResult;
    }
    
    /**
     * A null reply or any exception gives APP_INVALID (-1). A result field equal to success in any
     * letter case gives APP_VALID (0), and any other result gives APP_OUT_OF_DATE (1). Example:
     * {"result":"SUCCESS"} yields 0 and {"result":"old"} yields 1. A reply with no result field
     * makes getString throw, which yields -1.
     */
    public int checkVersion(int appVersion) {                
        int result = AppVersionChecker.APP_INVALID;
        
        try {
            JSONObject appinfo = new JSONObject();
            appinfo.put("osName", "android");
            appinfo.put("appVersion", appVersion);
        
            JSONObject checkResult = postAppInfo(appinfo);
            if (checkResult != null) {
                String state = checkResult.getString("result");
                if ("success".equalsIgnoreCase(state)) {
                    result = AppVersionChecker.APP_VALID;
                } else {
                    result = AppVersionChecker.APP_OUT_OF_DATE;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
    
    // Rethrows any throwable without wrapping it, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so this throws the original object unchanged. The
        // RuntimeException return type lets callers write throw rethrow(t) to satisfy the
        // compiler.
        throw (T) thrown;
    }
    
    /**
     * Status codes returned by checkVersion.
     */
    public static final int APP_INVALID = -1;
    public static final int APP_OUT_OF_DATE = 1;
    public static final int APP_VALID = 0;
}
