/*
 * Holds one index; it is 0 until set, which selects the array's first entry.
 */
package com.norbero.iuvstab.viewdata;

/**
 * Alarm type of one IO input, an index into R.array.alarmtype_arr_setting.
 */
public class IoAlarmTypeSettingData {
	private int alarmtype;

	public int getAlarmtype() {
		return alarmtype;
	}

	public void setAlarmtype(int alarmtype) {
		this.alarmtype = alarmtype;
	}
}
