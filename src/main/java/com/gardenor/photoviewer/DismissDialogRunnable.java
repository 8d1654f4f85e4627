/*
 * Detaches a ProgressTask from its activity's lifecycle listeners, then dismisses its dialog only
 * while the dialog still has a window.
 */
package com.gardenor.photoviewer;

class DismissDialogRunnable implements Runnable
{
    final ProgressTask task;

    DismissDialogRunnable(ProgressTask task)
    {
        this.task = task;
    }

    public void run()
    {
        task.activity.removeLifecycleListener(task);
        if (task.progressDialog.getWindow() != null)
        {
            task.progressDialog.dismiss();
        }
    }
}
