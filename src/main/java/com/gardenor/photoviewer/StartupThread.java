package com.gardenor.photoviewer;

class StartupThread extends Thread {
    final CWFullscreen fullscreen;

    StartupThread(CWFullscreen activity, String name) {
        super(name);
        fullscreen = activity;
    }

    public void run() {
        fullscreen.checkMediaChanges();
        // The load is posted only if the worker was not stopped and the activity did not return
        // from another activity.
        if (!fullscreen.workerStop && !fullscreen.returnedFromActivity) {
            fullscreen.mHandler.post(fullscreen.loadRunnable);
        }
    }
}
