/*
 * Caches one Dialog per id in a SparseArray owned by this helper. showDialog asks the owner to
 * create a dialog only when none is cached, then calls prepareDialog, shows the dialog and calls
 * showedDialog, in that order every time. dismissDialog keeps the cached dialog; removeDialog
 * drops it so the next show recreates it. Calls off the main thread are re-posted to it and return
 * at once, so their effect happens later.
 */
package com.belronor.android.framework.ui.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;

/**
 * Managed dialogs for a fragment, in the way Activity.showDialog works for activities: a dialog is
 * created once per id by its owner, prepared and shown on every showDialog call, hidden (and kept)
 * by dismissDialog and forgotten by removeDialog. Calls made off the main thread are carried out on
 * it.
 */
public class DialogHelper {
	private static final String TAG = DialogHelper.class.getSimpleName();

	/**
	 * The owner of the dialogs: builds them and is told when one is about to show and has shown.
	 */
	public interface DialogCallbacks {

		/**
		 * Builds the dialog with the given id; called on the first showDialog of that id.
		 *
		 * @return the dialog, or null for an unknown id
		 */
		Dialog createDialog(int id, Bundle args);

		/**
		 * Called before every show, with the arguments of that showDialog call.
		 */
		void prepareDialog(int id, Dialog dialog, Bundle args);

		/**
		 * Called after the dialog has been shown.
		 */
		void showedDialog(int id, Dialog dialog, Bundle args);
	}

	private final DialogCallbacks owner;
	private final SparseArray<Dialog> dialogs = new SparseArray<Dialog>();
	/**
	 * Bound to the main looper, so posted calls run on the UI thread whichever thread made them.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public DialogHelper(DialogCallbacks owner) {
		this.owner = owner;
	}

	public void showDialog(int id) {
		showDialog(id, null);
	}

	public void showDialog(final int id, final Bundle args) {
		if (!isMainThread()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showDialog(id, args);
				}
			});
			return;
		}
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			// A null result is not cached, so a later showDialog with the same id asks the owner
			// again.
			dialog = owner.createDialog(id, args);
			if (dialog == null) {
				if (WxAppConfigInfo.DEBUG) {
					Log.w(TAG, "showDialog: no dialog was created for id = " + id);
				}
				return;
			}
			dialogs.put(id, dialog);
		}
		// args reach prepareDialog on every call, but createDialog sees only the args of the call
		// that first built the dialog.
		owner.prepareDialog(id, dialog, args);
		dialog.show();
		owner.showedDialog(id, dialog, args);
	}

	/**
	 * Hides the dialog with the given id and keeps it for the next showDialog. An id that was never
	 * shown is ignored.
	 */
	public void dismissDialog(final int id) {
		if (!isMainThread()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					dismissDialog(id);
				}
			});
			return;
		}
		Dialog dialog = dialogs.get(id);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Hides the dialog with the given id and forgets it, so the next showDialog creates it again.
	 */
	public void removeDialog(final int id) {
		if (!isMainThread()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(id);
				}
			});
			return;
		}
		Dialog dialog = dialogs.get(id);
		if (dialog != null) {
			// The dialog leaves the cache before it is dismissed, so nothing can look it up once
			// it starts closing.
			dialogs.remove(id);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Hides and forgets every dialog; the owner calls it when its views go away.
	 */
	public void removeAllDialogs() {
		// Unlike the other methods, this one does not switch threads, so it must be called on the
		// main thread.
		for (int i = 0; i < dialogs.size(); i++) {
			Dialog dialog = dialogs.valueAt(i);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialogs.clear();
	}

	private static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
