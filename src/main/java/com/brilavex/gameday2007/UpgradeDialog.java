package com.brilavex.gameday2007;

import com.brilavex.net.AppConfig;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;

/**
 * Screen telling the user that an upgrade is available or required.
 */
public final class UpgradeDialog
extends HelpScreen
{
	/**
	 * When required is set, leaving the screen without upgrading shuts the application down
	 * instead of returning.
	 */
	boolean required;

	/** Set by handleSoftKey, so a dismiss before awaitDismiss waits is not lost. */
	boolean dismissed;

	public UpgradeDialog(boolean required) {
		super(false, required ? "upgradereq.txt" : "upgradeavail.txt", false );
		this.required = required;
		backLabel = required ? "Exit" : "Skip";
		doneLabel = "Upgrade";
		this.refreshButtons();
	}
	
	/**
	 * Both branches wake any thread blocked in awaitDismiss before returning.
	 */
	protected void handleSoftKey( boolean left )
	{
		if (left) {
			if (required) {
				GDApp.shutdown();
			} else {
				WidgetCanvas.instance.popWidget();
				WidgetCanvas.instance.repaint();
			}
		} else {
			String url = AppConfig.instance.getSetting("urltoupgrade");
			try {
				Logger.logAtLevel(0, "Making platform request for " + url);
				GDApp.loader.platformRequest( url );
			} catch ( Throwable e ) {
				e.printStackTrace();
			}
			// The app shuts down after the upgrade request even if platformRequest threw.
			GDApp.shutdown();
		}
		synchronized ( this ) {
			dismissed = true;
			notifyAll();
		}
	}

	/**
	 * Blocks until handleSoftKey has run, returning at once if it already has. Any Throwable thrown
	 * while waiting, including an interrupt, ends the wait silently.
	 */
	public void awaitDismiss() {
		synchronized ( this ) {
			try {
				while ( !dismissed )
					wait();
			} catch (Throwable t) {
			}
		}
	}

}
