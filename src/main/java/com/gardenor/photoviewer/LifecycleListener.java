/*
 * Callback contract for the creation, start, stop and destruction of a ListenerActivity.
 * NoOpLifecycleListener implements it with empty bodies.
 */
package com.gardenor.photoviewer;

/**
 * Activity lifecycle notifications, each passing the activity.
 */
public abstract interface LifecycleListener {
  public abstract void onActivityCreated(ListenerActivity activity);

  public abstract void onActivityDestroyed(ListenerActivity activity);

  public abstract void onActivityStarted(ListenerActivity activity);

  public abstract void onActivityStopped(ListenerActivity activity);
}
