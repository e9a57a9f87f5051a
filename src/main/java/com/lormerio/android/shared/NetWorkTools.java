/*
 * Returns true only when an active network exists and reports itself connected; with no active
 * network the result is false.
 */
package com.lormerio.android.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network tools. */
public class NetWorkTools {
	/** Is the active network connected. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null) && ni.isConnected();
	}
}
