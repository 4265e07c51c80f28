/*
 * Builds a full-screen radio channel view with a status label, a box for the current show's title,
 * time range and description, a header bar and a bottom bar. onEnter pushes a progress screen and
 * asks the network manager for the guide. onResult pops that screen and then either swaps in an
 * error screen, or keeps the guide, listens to it, builds the show list, fills the info box
 * through handle, starts a ticker thread and hands the guide's radio stream to the audio manager.
 * The ticker thread refreshes the game summary and mute footer every ten seconds until onDestroy
 * opens stopFlag. onStateChange turns status codes 0, 1 and 2 into status text, a connecting
 * overlay and the speaker icon.
 */
package com.brilavex.gameday2007;

import javax.microedition.lcdui.Canvas;

import com.brilavex.net.Callback;
import com.brilavex.net.DataHandler;
import com.brilavex.net.GameInfo;
import com.brilavex.net.Guide;
import com.brilavex.net.IntCallback;
import com.brilavex.net.ListenableNetObject;
import com.brilavex.net.ScheduleEntry;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListModel;
import com.brilavex.ui.ListView;
import com.brilavex.ui.TextView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;
import com.brilavex.utils.WaitSignal;

/**
 * Screen showing live audio stream, like a guide screen.
 */
public final class ChannelScreen
	extends ImageView
	implements Callback, Runnable, IntCallback, DataHandler
{

	LabelView statusLabel;

	LabelView infoButton;
	TextView infoText;

	BottomBar gameProgress;
	HeaderBar menuBar;

 	ListView showList;
 	ImageView speakerIcon;

 	NetProgressScreen loadingScreen;
	NetProgressScreen connectingScreen;

	Guide gameFeed;

	boolean stopped;

	/**
	 * Being static, the index of the last game summary shown outlives this screen, so a reopened
	 * screen continues from it instead of restarting at -1.
	 */
	static int lastGameIndex = -1;
	
	/**
	 * Opened only by onDestroy; the ticker thread polls it to know when to quit.
	 */
	private WaitSignal stopFlag = new WaitSignal();

	public ChannelScreen()
	{
		super("bbchannel/baseball_channel_header.png");
		setFullScreen();
		alignment = 17;
		filled = true;
		backgroundColor = 0;
		// Slot 4 stays empty until onResult puts the show list there.
		children = new Widget[ 5 ];

		// connection status, like "Connecting"
		LabelView view;
		view = new LabelView( 3, 16777220 );
		// The status label sits directly below the header image and spans the full width.
		view.setBoundsWithFontHeight( 0, image.getHeight(), width  );
		view.alignment = 3;
		view.tag = "Disconnected";
		children[0] = view;
		statusLabel = view;

		stopped = false;

		// box with button for current show and text for description
		ImageView infoView;
		infoView = new ImageView( "bbchannel/radiobox.png" );
		// The info box is centred horizontally and starts right under the status label.
		infoView.setPosition( (width - infoView.image.getWidth() ) / 2, statusLabel.y + statusLabel.height + 0 );
		infoView.children = new Widget[ 3 ];
	    infoButton = new LabelView( 3, 16777219 );
		infoButton.setBoundsWithFontHeight(5, 6, infoView.width - 5 - 2);
		infoView.children[ 0 ] = infoButton;
		infoText = new TextView( 0 );
		infoText.fontStyle = 3;
		infoText.applyFont( WidgetCanvas.instance.fonts[ 3 ] );
		infoText.secondaryKeysEnabled = false;
		infoText.primaryKeysEnabled = false;
		// The description starts 6 pixels below the show title button and fills the rest of the
		// box.
		int textOffset = infoButton.y + infoButton.height + 6;
		infoText.setBounds( 10, textOffset, infoView.width - 10 - 2, infoView.height -1 - textOffset );
		infoView.children[ 1 ] = infoText;
	    speakerIcon = new ImageView( "gameinfo/speaker-blue.png" );
		speakerIcon.setPosition( infoView.width - speakerIcon.image.getWidth() - 2, 22 );
		// Hidden until onStateChange reports status 2.
		speakerIcon.visible = false;
		infoView.children[ 2 ] = speakerIcon;

		children[ 1 ] = infoView;

		menuBar = new HeaderBar();
		menuBar.titleLabel.tag = "MAIN MENU";
		menuBar.valueLabel.tag = "HELP";
		children[ 2 ] = menuBar;

		// game progress => show info
		gameProgress = new BottomBar( menuBar.height );
		children[ 3 ] = gameProgress;
	}

	/**
	 * The footer shows the action OK would take, "Unmute" while muted and "Mute" otherwise, or is
	 * blank when muting is not allowed.
	 */
	private void updateSoundLabel() {
		if (GDApp.muteAllowed) {
			if (GDApp.audioManager.isMuted()) {
				menuBar.setFooter("OK: Unmute");
			} else {
				menuBar.setFooter("OK: Mute");
			}
		} else {
			menuBar.setFooter("");
		}
	}

	public void onEnter()
	{
		// The progress screen is pushed before the request so the first popWidget in onResult
		// removes it.
		loadingScreen = new NetProgressScreen();
		WidgetCanvas.instance.pushWidget( loadingScreen );
		WidgetCanvas.instance.repaint();
		GDApp.netManager.requestGuide(this);
	}

	public void onDestroy( )
	{
		// Lets a guide result that arrives after destruction skip starting the stream.
		stopped = true;
		if ( gameFeed != null )
			gameFeed.removeListener( this );
		GDApp.netManager.setUpdateMode( 0 );
		GDApp.audioManager.removeListener( this );
		GDApp.audioManager.stop();
		// The ticker loop sees the flag only after its current sleep ends, so the thread can
		// outlive the screen by up to ten seconds.
		stopFlag.open();
	}

	public boolean handlePress( int keyCode, int action, boolean isRepeat )
	{
		// Child widgets get the key first; only unhandled keys reach the cases below.
		boolean handled = super.handlePress( keyCode, action, isRepeat );
		if ( !handled )
		{
			switch ( keyCode )
			{
				case -7:
					// show help
					HelpMenuScreen.openHelp(2);
					WidgetCanvas.instance.repaint();
	   			handled = true;
	   			break;

	        case -11:
	        case -8:
	        case -6:
    			// exit
					WidgetCanvas.instance.popWidget();
					WidgetCanvas.instance.repaint();
	   			handled = true;
	        	break;
			}
			
			// option toggle
			if (!handled && GDApp.muteAllowed && action == Canvas.FIRE) {
				GDApp.audioManager.toggleMute();
				updateSoundLabel();
				WidgetCanvas.instance.repaint();
				handled = true;
			}
		}

		return handled;
	}

	public void onResult(boolean isOK, String errorMsg, Object data)
	{
		// Removes the loading screen pushed by onEnter.
		WidgetCanvas.instance.popWidget();
		// got list of shows
		if ( !isOK )
		{
			// error: show the network error screen
			WidgetCanvas.instance.popWidget();
			Logger.logDefault("Network Error w/ Guide");
			Logger.logDefault( errorMsg );
			NetworkErrorScreen errorScreen = new NetworkErrorScreen();
			WidgetCanvas.instance.pushWidget( errorScreen );
			WidgetCanvas.instance.repaint();
		}
		else
		{
			// Detaching from a previous guide keeps this screen from being registered twice.
			if ( gameFeed != null )
			{
				gameFeed.removeListener( this );
				gameFeed = null;
			}
			gameFeed = (Guide) data;
			gameFeed.addListener( this );
			RadioChannelBox rcb = new RadioChannelBox();
			showList = new ListView( 0, gameFeed.getShowList(), rcb.height );
			showList.itemRenderer = rcb;
			showList.pagedNavigation = true;
			showList.arrowKeysEnabled = false;
			// The list starts at y 180 and stops above both bars, e.g. height 320 with two
			// 20-pixel bars gives 320 - 20 - 20 - 180 = 100 pixels.
			showList.setBounds( 0, 180, width, height - menuBar.height - gameProgress.height - 180 );
			children[ 4 ] = showList;

			// Called directly so the info box and selection are filled before the guide sends any
			// update.
			handle( gameFeed );

			Thread t = new Thread(this, "GD:Ticker updates");
			t.start();
			// Shows a summary at once rather than waiting ten seconds for the first tick.
			refreshCurrentGame();

			// If onDestroy already ran, the stream is not started and the final repaint is
			// skipped.
			if ( stopped )
			{
				return;
			}
			// start stream
			GDApp.netManager.setUpdateMode( 1 );
			// Listening before setting the URL means no status change from the new stream is
			// missed.
			GDApp.audioManager.addListener( this );
			GDApp.audioManager.setNextUrl( gameFeed.radioStream );
			updateSoundLabel();
		}
		WidgetCanvas.instance.repaint();
	}

	/**
	 * Expects gameFeed and showList to be set. An index of -1 means there is no current show,
	 * and the selection is left as it was.
	 */
	public void handle( ListenableNetObject nl )
	{
		showList.refresh();
		ListModel shows = gameFeed.getShowList();
		// The info box changes only when the list has shows and a current show exists; otherwise
		// it keeps its previous text.
		if ( shows.count() > 0 )
		{
			ScheduleEntry se = gameFeed.getCurrentShow();
			if ( se != null )
			{
				infoButton.tag = se.title;
				StringBuffer desc = new StringBuffer();
				// The text reads start time, " - ", end time, then the description on the next
				// line.
				desc.append(se.startTime); desc.append(" - "); desc.append(se.endTime);
				desc.append("\n");
				desc.append(se.description);
				infoText.setText(desc.toString());
			}
		}
		int index = gameFeed.getCurrentShowIndex();
		// -1 means no current show, so the previous selection is kept.
		if (index != -1) {
			showList.setSelectedIndex( index );
		}
		WidgetCanvas.instance.repaint();
	}

	private void refreshCurrentGame() {
		// Guarded because the ticker thread calls this too; without a guide it does nothing.
		if (gameFeed != null && gameProgress != null) {
			lastGameIndex = gameFeed.nextGameIndex(lastGameIndex);
			// When nextGameIndex returns -1 the bottom bar keeps its old summary.
			if ( lastGameIndex != -1 ) {
				GameInfo gameInf = gameFeed.gameAt(lastGameIndex);
				gameProgress.setStatus( gameInf.summary );
			}
		}
	}

	public void run()
	{
		while (!stopFlag.isSignaled())
		{
			try
			{
				Thread.sleep( 10000 );
				// Checked again after the sleep so nothing is refreshed once the screen is
				// destroyed mid-sleep.
				if ( !stopFlag.isSignaled() ) {
					refreshCurrentGame();
					updateSoundLabel();
					WidgetCanvas.instance.repaint();
				}
			}
			catch ( Exception e )
			{
				// Any exception is printed and the loop goes on.
				e.printStackTrace();
			}
		}
   	}
	
	public void onStateChange( int status )
	{
		switch ( status )
		{
			case 0:
				// Pops only if a connecting overlay was pushed, so the stack is never popped for
				// nothing.
				if (connectingScreen != null) {
					WidgetCanvas.instance.popWidget();
					connectingScreen = null;
				}
				statusLabel.tag = "Disconnected";
				speakerIcon.visible = false;
				break;

			case 1:
				statusLabel.tag = "Connecting";
				// Pushed at most once; because it is neither filled nor opaque, the channel screen
				// stays visible beneath it.
				if (connectingScreen == null) {
	               	connectingScreen = new NetProgressScreen();
					connectingScreen.filled = false;
					connectingScreen.opaque = false;
	                WidgetCanvas.instance.pushWidget( connectingScreen );
				}
				speakerIcon.visible = false;
				break;

			case 2:
				if (connectingScreen != null) {
					WidgetCanvas.instance.popWidget();
					connectingScreen = null;
				}
				statusLabel.tag = "Now On the Air";
				speakerIcon.visible = true;
				break;
		}

		WidgetCanvas.instance.repaint();
	}
}
