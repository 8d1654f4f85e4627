/*
 * Runs one unit of work and then, through the handler, posts a finish runnable that deals with the
 * progress dialog. Meanwhile it follows the activity's lifecycle, showing the dialog on start and
 * hiding it on stop.
 */
package com.gardenor.photoviewer;

import android.app.ProgressDialog;
import android.os.Handler;

class ProgressTask extends NoOpLifecycleListener implements Runnable {
	final ListenerActivity activity;
	final ProgressDialog progressDialog;
	private final Runnable work;
	private final Runnable finishRunnable = new DismissDialogRunnable(this);
	private final Handler mHandler;

	public ProgressTask(ListenerActivity activity, Runnable runnable,
			ProgressDialog progressDialog, Handler handler) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.work = runnable;
		// Registers with the activity at construction, so lifecycle events reach it from then on.
		this.activity.addLifecycleListener(this);
		mHandler = handler;
	}

	@Override
	public void onActivityDestroyed(ListenerActivity activity) {
		// If the activity is destroyed first, the finish step runs at once and any pending post of
		// it is removed, so it does not run again later.
		this.finishRunnable.run();
		mHandler.removeCallbacks(this.finishRunnable);
	}

	@Override
	public void onActivityStarted(ListenerActivity activity) {
		this.progressDialog.show();
	}

	@Override
	public void onActivityStopped(ListenerActivity activity) {
		this.progressDialog.hide();
	}

	@Override
	public void run() {
		// The finish step is posted from a finally block, so it is posted even when the work
		// throws.
		try {
			this.work.run();
		} finally {
			mHandler.post(this.finishRunnable);
		}
	}
}
