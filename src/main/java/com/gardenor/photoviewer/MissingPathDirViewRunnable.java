/*
 * Posted task holding a CWThumbBrowser. Running it calls setContentViewAsDirView, the same call
 * NullPathDirViewRunnable and RootPathDirViewRunnable make.
 */
package com.gardenor.photoviewer;

class MissingPathDirViewRunnable implements Runnable 
{
	final CWThumbBrowser browser;

	MissingPathDirViewRunnable(CWThumbBrowser browser) 
	{
		this.browser = browser;
	}

	@Override
	public void run() {
		// Switches the browser back to its root folder view.
		browser.setContentViewAsDirView();
	}
}
