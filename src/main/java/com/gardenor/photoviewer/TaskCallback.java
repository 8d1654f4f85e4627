/*
 * Hooks a task calls before and after its background work.
 */
package com.gardenor.photoviewer;

public interface TaskCallback {
    public void onStart();
    public void onFinish();
}
