/*
 * Lets a caller hold a LifecycleListener that reacts to nothing. A subclass can override just the
 * callbacks it needs, because every body here is empty.
 */
package com.gardenor.photoviewer;

/**
 * Every LifecycleListener method is empty, so lifecycle events are ignored here.
 */
public class NoOpLifecycleListener implements LifecycleListener {

    @Override
    public void onActivityCreated(ListenerActivity activity) {}

    @Override
    public void onActivityDestroyed(ListenerActivity activity) {}

    @Override
    public void onActivityStarted(ListenerActivity activity) {}

    @Override
    public void onActivityStopped(ListenerActivity activity) {}
}
