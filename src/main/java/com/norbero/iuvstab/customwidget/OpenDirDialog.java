/*
 * Reuses OpenFileDialog's list with a null suffix, so only folders are shown and tapping one opens
 * it. The confirm button is the only way a path comes back.
 */
package com.norbero.iuvstab.customwidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norbero.iuvstab.R;

import java.util.Map;

/**
 * Folder chooser: browses folders like OpenFileDialog and, on confirm, hands the shown folder back
 * under "path".
 */
public class OpenDirDialog {

	public static Dialog createDialog(int id, Context context, String title, final CallbackBundle callback,
			Map<String, Integer> images) {
		// The view's own file-click callback never fires here, because with no suffixes no file
		// rows are listed.
		final OpenFileDialog.FileSelectView view = new OpenFileDialog.FileSelectView(context, callback, null, images);
		return new AlertDialog.Builder(context).setTitle(title).setView(view)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
						bundle.putString("path", view.path);
						callback.callback(bundle);
					}
				}).setNegativeButton(R.string.cancel, null).create();
	}
}
