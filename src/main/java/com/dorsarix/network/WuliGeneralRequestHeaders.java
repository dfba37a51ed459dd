/*
 * Builds request headers on every call, reading version, channel and vendor from Config and device
 * details from Device.
 */
package com.dorsarix.network;

import com.dorsarix.WuliApplication;
import com.dorsarix.http.GeneralRequestHeaders;
import com.dorsarix.util.Config;
import com.dorsarix.util.Device;

import java.util.Hashtable;

public class WuliGeneralRequestHeaders implements GeneralRequestHeaders {
	
	/**
	 * Global switch read on each call: while true, lid is added, and imsi is added too when it is
	 * non-empty.
	 */
	public static boolean includLidAndIMSI = false;
	
	@Override
	public Hashtable<String, String> getGeneralRequestHeaders() {
		// A fresh table per call; Hashtable.put throws NullPointerException on a null value, so
		// every unguarded value below must be non-null.
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("version", (String) Config.getConfigs(WuliApplication.getInstance())
				.get("version"));
		headers.put("protocol-version", "1");
		String imei = Device.getIMEI();
		headers.put("imei", imei);
		headers.put("encoding", "UTF-8");
		headers.put("language", "zh");
		headers.put("platform", Device.getPlatform());
		headers.put("agent", Device.getAgent());
		if (includLidAndIMSI) {
			headers.put("lid", Device.getLid());
			String imsi = Device.getIMSI();
			if (null != imsi && !imsi.equals("")) {
				headers.put("imsi", imsi);
			}
		}
		// Width and height joined by "*": 480 and 800 give "480*800".
		headers.put("screensize", (WuliApplication.screenWidth + "*" + WuliApplication.screenHeight));
		headers.put("channel", (String) Config.getConfigs(WuliApplication.getInstance()).get("channel"));
		headers.put("vendor", (String) Config.getConfigs(WuliApplication.getInstance()).get("vendor"));
		return headers;
	}
	

}
