/*
 * Serves prebuilt MultiViewLayout pages to a ViewPager. setPages swaps in a new list and notifies
 * the pager. Because every old page then reports POSITION_NONE, the pager discards them all and
 * adds pages again from the new list.
 */
package com.norbero.iuvstab.customadapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.norbero.iuvstab.hd.customwigdet.MultiViewLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The video pager's adapter: one page per MultiViewLayout of the list it is given.
 */
public class DragGridViewAdapter extends PagerAdapter {
	private List<MultiViewLayout> mPages = new ArrayList<MultiViewLayout>();

	public DragGridViewAdapter(Context context) {
	}

	public void setPages(List<MultiViewLayout> pages) {
		// The given list is kept, not copied, so later changes to it reach the pager only after
		// another notifyDataSetChanged.
		mPages = pages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		MultiViewLayout page = mPages.get(position);
		// A view can have only one parent, and addView throws if the page is still attached
		// elsewhere, so it is detached first.
		if (page.getParent() != null) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// pages are rebuilt on every mode change, so every old page is dropped
		return POSITION_NONE;
	}
}
