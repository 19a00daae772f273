/*
 * Single-method callback that receives the result Bundle from the chooser dialogs.
 */
package com.norbero.iuvstab.customwidget;

import android.os.Bundle;

/**
 * Result callback of the file and folder choosers; the chosen path is under "path".
 */
public interface CallbackBundle {
	void callback(Bundle bundle);
}
