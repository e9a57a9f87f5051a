/*
 * Sends a set of name/value pairs to a server as one JSON object in a form field named "i",
 * optionally encrypted with Crypto and hex-encoded. It also reads responses back into JSON or
 * text. sendJson returns a response whose body is already held in memory. HttpResponse2Json or
 * HttpResponse2String then decode that body, using the same Crypto key as the request when one is
 * given.
 */
package com.lormerio.android.shared;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/** Extended http client. */
public class HttpTools extends DefaultHttpClient {
	final Context context;
	
	public HttpTools(Context context) {
		this.context = context;
	}
	
	/** Name value pair list to json.*/
	public static String nameValuePair2Json(List<NameValuePair> list) throws JSONException {
		JSONObject json = new JSONObject();
		ListIterator<NameValuePair> liter = list.listIterator();
		NameValuePair nvp;
		
		while(liter.hasNext()) {
			nvp = liter.next();
			// A repeated name overwrites the earlier value, so only the last pair with that name
			// is sent.
			json.put(nvp.getName(), nvp.getValue());
		}
		return json.toString();
	}
	
	/** HttpResponse 2 Json. */
	public static JSONObject HttpResponse2Json(HttpResponse response, Crypto crypto) throws Exception {
		JSONObject json = null;
		if(response!=null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (InputStream in = response.getEntity().getContent()) {
				byte[] buffer = new byte[2048];
				int r;
				// Reads the whole body into memory in 2048-byte chunks before decoding.
				while((r=in.read(buffer))!=-1) {
					baos.write(buffer,0,r);
				}
				baos.close();
			}
			// The body is always treated as hex; with a Crypto it is also decrypted before being
			// parsed as UTF-8 JSON. On failure the raw body is printed and the exception rethrown.
			if(crypto!=null) {
				try {
					json = new JSONObject(new String(crypto.myDecrypt(Crypto.hex2Byte(baos.toString())),"utf-8"));
				} catch (Exception e) {
			        System.out.println("Error:"+e.toString());
			        System.out.println(baos.toString());
					throw e;
				}
			} else {
				try {
					json = new JSONObject(new String(Crypto.hex2Byte(baos.toString()),"utf-8"));
				} catch (Exception e) {
			        System.out.println("Error:" + e.toString());
			        System.out.println(baos.toString());
					throw e;
				}
			}
		}
		return json;
	}

	/** Http response 2 string. */
	public static String HttpResponse2String(HttpResponse response, Crypto crypto) throws Exception {
		if(response!=null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (InputStream in = response.getEntity().getContent()) {
				byte[] buffer = new byte[2048];
				int r;
				while((r=in.read(buffer))!=-1) {
					baos.write(buffer,0,r);
				}
				baos.close();
			}
			// Unlike HttpResponse2Json, only the encrypted case is hex-decoded; without a Crypto
			// the body is returned as-is in the default charset.
			if(crypto!=null) {
				return new String(crypto.myDecrypt(Crypto.hex2Byte(baos.toString())),"utf-8");
			} else {
				return baos.toString();
			}
		}
		return null;
	}

	/** Json opkald til en server; svaret returneres, eller null ved fejl. */
	public static HttpResponse sendJson(String url, List<NameValuePair> nvpList, Crypto crypto) {
		HttpResponse response = null;
		HttpClient client = new DefaultHttpClient();
		// Connection attempts give up after 10000 ms, that is 10 seconds.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
		HttpPost post;
		try {
			post = new HttpPost(url);
			List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
			String jsonStr = HttpTools.nameValuePair2Json(nvpList);
			if(crypto!=null) {
				jsonStr = Crypto.toHex(crypto.myEncrypt(jsonStr));
			}
			nvp.add(new BasicNameValuePair("i", jsonStr));
			post.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));				
			response = client.execute(post);
			if (response.getEntity() != null) {
				// The body is copied into memory because the finally block shuts the connection
				// manager down, after which the original stream could no longer be read.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		// Null when building, encrypting or sending threw; the stack trace is printed instead.
		return response;
	}
}
