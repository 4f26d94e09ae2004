/*
 * Looks up the system default proxy for the active network and returns it either as an Apache
 * HttpHost or as a java.net.Proxy. Both methods skip the lookup when no network is active or the
 * active network is Wi-Fi, and return null in that case. They also return null when no default
 * proxy host is set.
 */
package com.dorvanor.android.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;

import org.apache.http.HttpHost;

public final class HttpProxy {		
	public static HttpHost getProxyHttpHost(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo  nr = connMgr.getActiveNetworkInfo();
		String host = null;
		int port = 0;
		// port stays 0 when no lookup happens, but it is only used once a host has been found.
		if ( nr != null  && nr.getType() != ConnectivityManager.TYPE_WIFI ) {
	 		host = android.net.Proxy.getDefaultHost();
			port = android.net.Proxy.getDefaultPort();
		}
    	return host != null ? new HttpHost(host,port): null;
	}
	
	public static java.net.Proxy  getProxyNetProxy(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo  nr = connMgr.getActiveNetworkInfo();
		String host = null;
		int port = 0;
		if ( nr != null  && nr.getType() != ConnectivityManager.TYPE_WIFI ) {
	 		host = android.net.Proxy.getDefaultHost();
			port = android.net.Proxy.getDefaultPort();
		}
    	return host != null ?
    			new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host,port)): null;
	}
}
