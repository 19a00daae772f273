/*
 * A singleton created when the class loads, which passes each call on to a copy-on-write observer
 * list. Observers can therefore register or unregister during a dispatch without disturbing it.
 */
package com.norbero.iuvstab.customwidget;

import com.norbero.iuvstab.util.DataObserver;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the device layer's events to every registered observer, on the caller's thread.
 */
public class DataUpdater {
	private static final DataUpdater instance = new DataUpdater();
	private final CopyOnWriteArrayList<DataObserver> observers = new CopyOnWriteArrayList<DataObserver>();

	public static DataUpdater getInstance() {
		return instance;
	}

	public void registerObserver(DataObserver observer) {
		// addIfAbsent stops an observer from receiving each event twice.
		observers.addIfAbsent(observer);
	}

	public void unRegisterObserver(DataObserver observer) {
		observers.remove(observer);
	}

	public void viewUpdate(int dvrId, int channel, long flag) {
		// The loop walks a snapshot of the list, so an observer removed during the dispatch may
		// still receive this event.
		for (DataObserver o : observers) {
			o.viewUpdate(dvrId, channel, flag);
		}
	}

	public void viewInfoUpdate(int type, int data, int reserve, int dvrId, int channel, long flag) {
		for (DataObserver o : observers) {
			o.viewInfoUpdate(type, data, reserve, dvrId, channel, flag);
		}
	}
}
