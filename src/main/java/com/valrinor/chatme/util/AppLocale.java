package com.valrinor.chatme.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppLocale extends AsyncTask<String, Integer, String> {

	private static String language;
	private String query;
	private static String apiKey; 

	/**
	 * Load the API key by decrypting the bundled ciphertext with an AES key
	 * derived from a fixed seed.
	 */
	public static void loadApiKey() {
		// Any failure, including a parse error, leaves apiKey as it was, which may be null;
		// fetchReply then returns null.
		try {
			final byte[] seed = "seedString".getBytes("UTF-8");
			final byte[] key = generateAesKey(seed);

			// 96 hex characters give 48 bytes, a whole number of 16-byte AES blocks.
			byte[] binary = hexToBytes("2F0E8FEB0489E905DB1E16752F42131F9DAA4D5B8F353C3CD4D4379D068137BC626152B0B04F11B56442D1495E821D4F");
			byte[] decrypted = aesDecrypt(key, binary);
			apiKey = new String(decrypted, "UTF-8");
		} catch (Exception e) {
			// Ignore: apiKey is left unchanged.
		}
	}

	/**
	 * Set the language code to be used for communication with simsimi. While it is
	 * null or empty, no query is sent.
	 * @param lang The language code to be used.
	 */
	public static void setLanguage(final String lang) {
		language = lang;
	}
	
	private static byte[] generateAesKey(final byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
    	final KeyGenerator kgen = KeyGenerator.getInstance("AES");
    	final SecureRandom sr;

        // Force crypto provider
		if (Build.VERSION.SDK_INT >= 17) {
            // The key must come out the same on every run, so the generator is seeded before it
            // produces any output; a 128-bit init yields a 16-byte key.
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		} else {
			sr = SecureRandom.getInstance("SHA1PRNG");
		}

    	sr.setSeed(seed);
    	kgen.init(128, sr);
    	return kgen.generateKey().getEncoded();
    }

	private static byte[] aesDecrypt(final byte[] raw, final byte[] encrypted)
			throws InvalidKeyException, 
				NoSuchAlgorithmException, 
				BadPaddingException,
				IllegalBlockSizeException, 
				NoSuchPaddingException {
		final SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// The bare "AES" name uses the provider's default mode and padding, so the ciphertext only
		// decrypts under those same defaults.
		final Cipher cipher = Cipher.getInstance("AES");
	    
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    return cipher.doFinal(encrypted);
	}

	/**
	 * Convert a HEX formatted string to binary data.
	 * @param hex The Hex encoded data.
	 * @return The binary representation of the data.
	 */
	public static byte[] hexToBytes(String hex) {
		// An odd length drops the last character; a non-hex pair throws NumberFormatException.
		// "ff" becomes -1 through byteValue().
		byte[] binary = new byte[hex.length()/2];
		int i=0;
		while (i<binary.length) {
			binary[i] = Integer.valueOf(hex.substring(i*2, i*2+2), 16).byteValue();
			i++;
		}
		return binary;
	}
	
	/**
	 * Fetches a response from the simsimi API.
	 * @param query The message to query simsimi.
	 * @return The reply message for the query.
	 */
	protected String fetchReply(final String... query) {
		String result = null;

		// Test preconditions - if no language code or no API key, we cannot execute the query.
		if (language == null || language.length() == 0 
			|| apiKey == null || apiKey.length() == 0) {
			return result;
		}

		// Needs at least one argument, or this throws. Stored for deliverResult, so it stays null
		// when the preconditions fail.
		this.query = query[0];

		if (!isCancelled()) {
			BufferedReader in = null;
			try {
				final HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter("http.useragent", "android");

				// Prepare a request object
				final HttpGet httpget = new HttpGet();
				httpget.setHeader("Content-Type", "text/plain; charset=utf-8");
				// Only the text is URL-encoded; the key and language code go in as they are.
				httpget.setURI(new URI("https://api.simsimi.com/request.p?" 
						+ "key=" + apiKey
						+ "&lc=" + language
						+ "&ft=1.0"
						+ "&text=" + Uri.encode(this.query)));

				if (isCancelled()) {
					httpget.abort();
					return result;
				}

				// Execute the request
				final HttpResponse response = httpclient.execute(httpget);

				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				final StringBuffer sb = new StringBuffer("");
				String line;
				final String NL = System.getProperty("line.separator");

				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				if (isCancelled()) {
					return null;
				}

				// The returned result is a JSON object. We parse it to get the data.
				final JSONObject data = new JSONObject(sb.toString());
				// A missing "response" field throws JSONException, which gives a null result.
				result = data.getString("response");

			} catch (URISyntaxException usxe) {
				result = null;
			} catch (ClientProtocolException cpe) {
				// HTTP protocol error while talking to simsimi
				result = null;
			} catch (IOException ioe) {
				// There was a problem with the connection to simsimi.
				result = null;
			} catch (JSONException je) {
				result = null;
			} finally {
				if (null != in) {
					try {
						in.close();
					} catch (IOException ioe) {
						// ignore
					}
				}
			}
		}

		return result;
	}

	private ResultCallback listener;
	
	/**
	 * Set the callback listener that should be called whenever a result from 
	 * simsimi is received. 
	 * @param listener The listener to be called.
	 */
	public void setListener(final ResultCallback listener) {
		this.listener = listener;
	}

	protected void deliverResult(final String result) {
		// setListener must be called before execute, or this throws NullPointerException. The
		// reply may be null.
		listener.onReply(query, result);
	}


	@Override
	protected String doInBackground(String... params) {
		return fetchReply(params);
	}

	@Override
	protected void onPostExecute(String result) {
		// AsyncTask skips this after a cancel, so the listener only hears about tasks that ran to
		// completion.
		deliverResult(result);
	}
}
