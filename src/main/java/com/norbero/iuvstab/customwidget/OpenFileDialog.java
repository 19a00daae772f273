/*
 * createDialog wraps a FileSelectView in an AlertDialog and gives the view the dialog, so that a
 * file click can dismiss it. The view holds the current folder in path, and refreshFileList
 * rebuilds the rows for that folder. onItemClick either moves into a folder and rebuilds the list,
 * or returns a file through the callback.
 */
package com.norbero.iuvstab.customwidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.norbero.iuvstab.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * File chooser: browses from the SD card (or the root) and hands the chosen file's path back under
 * "path". Only files whose names end in one of the ";"-separated suffixes are listed. The images map
 * gives the row icons: "/" root, ".." up, "." folder, an extension, "" any other file.
 */
public class OpenFileDialog {

	public static Dialog createDialog(int id, Context context, String title, CallbackBundle callback,
			String suffix, Map<String, Integer> images) {
		FileSelectView view = new FileSelectView(context, callback, suffix, images);
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(view).create();
		view.dialog = dialog;
		return dialog;
	}

	/**
	 * The list of one folder; with a null suffix it lists folders only (OpenDirDialog).
	 */
	static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
		Dialog dialog;
		String path;
		private CallbackBundle callback;
		private String[] suffixes;
		private Map<String, Integer> images;
		private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		FileSelectView(Context context, CallbackBundle callback, String suffix, Map<String, Integer> images) {
			super(context);
			this.callback = callback;
			// Suffixes are lower-cased with Locale.US so that matching does not depend on the
			// device locale, and file names get the same treatment.
			this.suffixes = suffix == null ? null : suffix.toLowerCase(Locale.US).split(";");
			this.images = images;
			File sd = Environment.getExternalStorageDirectory();
			// Falls back to the root when external storage gives no usable folder.
			path = (sd != null && sd.isDirectory()) ? sd.getPath() : "/";
			setOnItemClickListener(this);
			refreshFileList();
		}

		private void addRow(String name, String path, String imageKey) {
			Map<String, Object> row = new HashMap<String, Object>();
			Integer img = images.get(imageKey);
			if (img == null) {
				// Icons missing from the map fall back to the "" entry.
				img = images.get("");
			}
			row.put("img", img);
			row.put("name", name);
			row.put("path", path);
			rows.add(row);
		}

		void refreshFileList() {
			rows.clear();
			File dir = new File(path);
			// At the root there are no root or parent rows to show.
			if (!"/".equals(path)) {
				addRow("/", "/", "/");
				addRow("..", dir.getParent(), "..");
			}
			// listFiles returns null for an unreadable folder, and then only the root and parent
			// rows remain.
			File[] files = dir.listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File f : files) {
					// Folders are listed before files, and each pass runs in sorted order.
					if (f.isDirectory()) {
						addRow(f.getName(), f.getPath(), ".");
					}
				}
				for (File f : files) {
					String name = f.getName().toLowerCase(Locale.US);
					if (f.isFile() && suffixes != null) {
						for (String s : suffixes) {
							// Empty entries, such as one left by a trailing ";", are skipped, and
							// break lists a file only once even if several suffixes match. The
							// icon key is the text after the last dot, so ".mp4" and "mp4" both
							// give "mp4".
							if (s.length() > 0 && name.endsWith(s)) {
								addRow(f.getName(), f.getPath(), s.substring(s.lastIndexOf('.') + 1));
								break;
							}
						}
					}
				}
			}
			setAdapter(new SimpleAdapter(getContext(), rows, R.layout.filedialogitem,
					new String[] { "img", "name", "path" },
					new int[] { R.id.filedialogitem_img, R.id.filedialogitem_name, R.id.filedialogitem_path }));
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			File f = new File((String) rows.get(position).get("path"));
			// A path that is neither a folder nor a file, for example one deleted in the meantime,
			// is ignored.
			if (f.isDirectory()) {
				path = f.getPath();
				refreshFileList();
			} else if (f.isFile()) {
				if (dialog != null) {
					dialog.dismiss();
				}
				Bundle bundle = new Bundle();
				bundle.putString("path", f.getPath());
				callback.callback(bundle);
			}
		}
	}
}
