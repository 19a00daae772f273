/*
 * Checks for a newer app version and, if the user agrees, downloads and installs it.
 * versionFileDownload runs first, off the main thread, and fills mHashMap; checkUpdate then
 * compares the file's version with the installed versionCode and offers the download. The download
 * runs on its own thread and reports back through mHandler on the main looper, which updates the
 * progress bar and then either opens the installer or shows a failure toast. cancelUpdate is set
 * by the dialog on the main thread and read by the download thread.
 */
package com.norbero.iuvstab.updateversion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norbero.iuvstab.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Update check. The version file is XML: &lt;update&gt;&lt;version&gt;versionCode&lt;/version&gt;
 * &lt;name&gt;file name&lt;/name&gt;&lt;url&gt;package address&lt;/url&gt;&lt;/update&gt;. A newer
 * version is offered for download; the package is saved and handed to the installer.
 */
public class UpdateManager {
	private Context mContext;
	private HashMap<String, String> mHashMap = new HashMap<String, String>();
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private boolean cancelUpdate = false;
	private File mApkFile;

	/**
	 * Bound to the main looper, so the download thread can touch the dialog and start activities
	 * only through these messages; for message 1, arg1 is the percentage.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // downloading
				mProgress.setProgress(msg.arg1);
				break;
			case 2: // done
				mDownloadDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// downloadApk sets mApkFile before it can send message 2, so this always points at
				// the finished file.
				intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				break;
			case 3: // failed
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, R.string.soft_update_download_fail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Reads the version file at url (blocking: call it off the main thread); throws when it can't.
	 */
	public void versionFileDownload(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				// Every element except the root is stored under its name with its trimmed text,
				// and a repeated tag keeps its last value. nextText throws on an element that has
				// child elements, which aborts the whole read.
				if (e == XmlPullParser.START_TAG && !"update".equals(parser.getName())) {
					map.put(parser.getName(), parser.nextText().trim());
				}
			}
			// Parsing only rejects a file whose version is missing or not a number. The exception
			// is thrown before mHashMap is replaced, so the previous values stay.
			Integer.parseInt(map.get("version"));
			mHashMap = map;
		} finally {
			in.close();
		}
	}

	public void checkUpdate() {
		// isUpdate is false when no version file was ever read, so a failed check is shown as "no
		// update".
		if (isUpdate()) {
			new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title)
					.setMessage(R.string.soft_update_info)
					.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showDownloadDialog();
						}
					}).setNegativeButton(R.string.soft_update_later, null).show();
		} else {
			showUpdateDialog(R.string.soft_update_no);
		}
	}

	public void showUpdateDialog(int msgResId) {
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_no_title).setMessage(msgResId)
				.setPositiveButton(R.string.button_ok, null).show();
	}

	private boolean isUpdate() {
		try {
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			// For example, a file version of 12 against an installed versionCode of 11 gives true,
			// and equal codes give false. Any failure, including a missing version, counts as no
			// update.
			return Integer.parseInt(mHashMap.get("version")) > versionCode;
		} catch (Exception e) {
			return false;
		}
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		// Resets the flag so that a cancel from an earlier download does not stop this one.
		cancelUpdate = false;
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only sets the flag. The download thread sees it before its next read and
						// stops without sending message 2 or 3, leaving the partial file on disk.
						cancelUpdate = true;
					}
				}).create();
		mDownloadDialog.show();
		new Thread() {
			@Override
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		try {
			String name = mHashMap.get("name");
			// Uses the internal cache when there is no external cache, and "update.apk" when the
			// version file gives no name.
			mApkFile = new File(mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir()
					: mContext.getCacheDir(), name == null ? "update.apk" : name);
			URLConnection conn = new URL(mHashMap.get("url")).openConnection();
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(mApkFile);
			byte[] buf = new byte[4096];
			int count = 0;
			try {
				for (int n; !cancelUpdate && (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					count += n;
					// For example, a 1,000,000-byte package with 250,000 bytes read gives 25.
					// Multiplying as a long avoids int overflow for packages above about 21 MB,
					// and an unknown length (-1) sends 0 throughout.
					mHandler.obtainMessage(1, length > 0 ? (int) (count * 100L / length) : 0, 0).sendToTarget();
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancelled download sends nothing, because the dialog was already closed by its
			// button.
			if (!cancelUpdate) {
				mHandler.sendEmptyMessage(2);
			}
		} catch (Exception e) {
			// Any failure, including a missing url (new URL(null) throws), closes the dialog and
			// shows the toast.
			mHandler.sendEmptyMessage(3);
		}
	}
}
