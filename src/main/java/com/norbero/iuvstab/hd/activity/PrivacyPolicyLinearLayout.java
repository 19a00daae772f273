/*
 * Builds a view that inflates the about layout and loads a privacy policy web page into its
 * WebView, choosing the Italian page when AppUtil reports the locale tag it-IT and the English
 * page for every other value. Only the constructor that takes just a Context inflates the layout
 * and loads the page.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.util.AppUtil;

public class PrivacyPolicyLinearLayout extends LinearLayout{
	
	private Context mContext;
	private WebView privacypolicyDescView = null;
	
	public PrivacyPolicyLinearLayout(Context context) {
		super(context, null);
		
		LayoutInflater.from(context).inflate(R.layout.about, this, true);
		
		mContext = context;
		initView();
	}
	
	public PrivacyPolicyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void initView() {
		privacypolicyDescView = (WebView) findViewById(R.id.aboutdesc);
		String url = null;
		// The comparison is exact, so any other tag, even one for another Italian region, gets the
		// English page.
		if (AppUtil.getLocaleLanguage().equals("it-IT")) {
			url = "http://www.vendor.example/vendor_web/it/private/privacy.html";
		} else {
			url = "http://www.vendor.example/vendor_web/en/private/privacy.html";
		}
		privacypolicyDescView.loadUrl(url);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
