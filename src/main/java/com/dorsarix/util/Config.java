/*
 * Parses the config XML resource once into a map from element name to its text and keeps it in a
 * static field for all later calls.
 */
package com.dorsarix.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.dorsarix.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用配置：读 res/xml/config.xml，每个子元素名对应其文本（version、channel、vendor 等）
 */
public class Config {

	private static Map<String, String> sConfigs;

	public static synchronized Map<String, String> getConfigs(Context context) {
		// The first caller parses and later callers get the same map; a parse error becomes a
		// RuntimeException and leaves sConfigs null, so the next call parses again.
		if (sConfigs == null) {
			Map<String, String> configs = new HashMap<String, String>();
			XmlResourceParser parser = context.getResources().getXml(R.xml.config);
			try {
				String name = null;
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG) {
						// Text is stored under the most recently opened element; an end tag clears
						// the name, so text after a closing tag is dropped, and a repeated element
						// name keeps the last value.
						name = parser.getName();
					} else if (event == XmlPullParser.TEXT && name != null && !parser.isWhitespace()) {
						configs.put(name, parser.getText().trim());
					} else if (event == XmlPullParser.END_TAG) {
						name = null;
					}
					event = parser.next();
				}
			} catch (XmlPullParserException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				parser.close();
			}
			sConfigs = configs;
		}
		return sConfigs;
	}
}
