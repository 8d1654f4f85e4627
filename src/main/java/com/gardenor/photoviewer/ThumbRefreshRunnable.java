package com.gardenor.photoviewer;

class ThumbRefreshRunnable implements Runnable 
{
	final CWThumbBrowser browser;

	ThumbRefreshRunnable(CWThumbBrowser browser) 
	{
		this.browser = browser;
	}

	@Override
	public void run() {
		// Switches the browser back to its root folder view.
		browser.setContentViewAsDirView();
	}
}
