/*
 * Satisfies TabHost, which needs content for every tab, by returning a new blank View for each
 * tag.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Empty tab content: the tabs' pages are fragments shown in R.id.realtabcontent.
 */
public class DummyTabContent implements TabHost.TabContentFactory {
	private final Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(mContext);
	}
}
