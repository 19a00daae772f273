/*
 * Reads the alarm type names from an XML resource with a pull parser, one AlarmType per alarmtype
 * start tag.
 */
package com.norbero.iuvstab.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.viewdata.AlarmType;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class XmlUtil {

	/**
	 * The alarm types of res/xml/alarm_type.xml in file order, so the index is the alarm event
	 * code. Never null; what was read before a fault is kept.
	 */
	public static ArrayList<AlarmType> readAlarmTypeXML(Context context) {
		ArrayList<AlarmType> list = new ArrayList<AlarmType>();
		XmlResourceParser parser = context.getResources().getXml(R.xml.alarm_type);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Other tags are skipped; a missing attribute gives null, which replaces the ""
				// default in AlarmType.
				if (event == XmlPullParser.START_TAG && "alarmtype".equals(parser.getName())) {
					AlarmType type = new AlarmType();
					type.setEnName(parser.getAttributeValue(null, "en_name"));
					type.setZhName(parser.getAttributeValue(null, "zh_name"));
					list.add(type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so the parser is released both on success and on error.
			parser.close();
		}
		return list;
	}
}
