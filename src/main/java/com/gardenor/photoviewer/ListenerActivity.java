package com.gardenor.photoviewer;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps LifecycleListeners without duplicates and calls them after each super call. The
 * mapping is onCreate to onActivityCreated, onDestroy to onActivityDestroyed, onStart to
 * onActivityStarted, and onStop to onActivityStopped.
 */
public class ListenerActivity extends Activity {
	private final ArrayList lifecycleListeners = new ArrayList();

	public void addLifecycleListener(LifecycleListener listener) {
		if (!lifecycleListeners.contains(listener)) {
			lifecycleListeners.add(listener);
		}
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		lifecycleListeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A listener that adds or removes listeners during its callback makes the iterator throw
		// ConcurrentModificationException.
		Iterator iter = lifecycleListeners.iterator();
		while (iter.hasNext()) {
			((LifecycleListener) iter.next()).onActivityCreated(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A copy, because each ProgressTask removes itself here (DismissDialogRunnable).
		Iterator iter = new ArrayList(lifecycleListeners).iterator();
		while (iter.hasNext()) {
			((LifecycleListener) iter.next()).onActivityDestroyed(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Iterator iter = lifecycleListeners.iterator();
		while (iter.hasNext()) {
			((LifecycleListener) iter.next()).onActivityStarted(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Iterator iter = lifecycleListeners.iterator();
		while (iter.hasNext()) {
			((LifecycleListener) iter.next()).onActivityStopped(this);
		}
	}
}
