/*
 * Inflates the about layout and loads a bundled HTML user guide into its WebView, picking the
 * guide folder from the device locale and falling back to the English guide.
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

import java.io.IOException;

public class AboutLinearLayout extends LinearLayout {
	private WebView aboutDescView = null;

	private Context mContext;

	/**
	 * Only this constructor inflates the layout and loads the guide; the attribute-set constructor
	 * builds an empty layout with no context stored.
	 */
	public AboutLinearLayout(Context context) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.about, this, true);
		mContext = context;
		initView();
		
	}

	public AboutLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initView() {
		aboutDescView =(WebView)findViewById(R.id.aboutdesc);
		// English is the default path; a matching locale tag switches it, e.g. "zh-HK" shares the
		// help-tw folder with "zh-TW".
		String filePath = "file:///android_asset/help-en/userguide.html";
		String localean = AppUtil.getLocaleLanguage();
		if (localean.equals("de-DE")) {
			filePath = "file:///android_asset/help-de/userguide.html";
		} else if(localean.equals("el-GR")) {
			filePath = "file:///android_asset/help-greek/userguide.html";
		} else if(localean.equals("it-IT")) {
			filePath = "file:///android_asset/help-it/userguide.html";
		} else if(localean.equals("zh-CN")) {
			filePath = "file:///android_asset/help-cn/userguide.html";
		} else if(localean.equals("zh-TW") || localean.equals("zh-HK")) {
			filePath = "file:///android_asset/help-tw/userguide.html";
		} else if(localean.equals("fr-FR")) {
			filePath = "file:///android_asset/help-fr/userguide.html";
		} else if(localean.equals("pl-PL")) {
			filePath = "file:///android_asset/help-pl/userguide.html";
		}
		
		// fall back to the English guide when the localized asset folder is missing
		boolean isFileExist = false ;
		try{
			// Lists the top-level asset names and accepts the path if any name appears inside it;
			// an IOException leaves the flag false, so the English path is used.
			String urlStr[] = mContext.getAssets().list("");
			for (int i = 0; i<urlStr.length; i ++){
				if(filePath.contains(urlStr[i])){
					isFileExist = true;
					break ;
				}
			}
		}catch (IOException e){}
		
		if(!isFileExist){
			filePath = "file:///android_asset/help-en/userguide.html";
		}
		aboutDescView.loadUrl(filePath);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
