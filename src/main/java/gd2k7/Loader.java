/*
 * MIDlet entry point that shows a splash canvas on first start, then loads the game class by name
 * in run() and forwards lifecycle calls to it. The started flag is set only after a successful
 * run(); startApp uses it to choose between showing the splash and resuming. Startup failures
 * print the trace and end the MIDlet.
 */
package gd2k7;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.SplashCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Loader  extends MIDlet implements Runnable{
	static
	{
		Font.getDefaultFont();
	}
	
	public Loader()
	{
		
	}
	
	public Display display;
	public GDApp app;
	boolean started=false;
	SplashCanvas canvas;
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		System.out.println("destroyApp("+unconditional+")");
		if(app!=null)
			app.onDestroy();
	}

	protected void pauseApp() {
		System.out.println("pauseApp");
		if(app!=null)
			app.pause();
	}

	protected void startApp() throws MIDletStateChangeException {
		System.out.println("startApp");
		try
		{
			if(!started)
			{
				canvas=new SplashCanvas(this);
				display=Display.getDisplay(this);
				display.setCurrent(canvas);
			}
			else
				app.unpause();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			notifyDestroyed();
		}
	}
	public synchronized void run()
	{
		try
		{
			if(started)
				return;
			long start=System.currentTimeMillis();
			app=(GDApp)Class.forName("com.brilavex.gameday2007.GDApp").newInstance();
			app.start(this);
			long delta=System.currentTimeMillis()-start;
			// keep the loading screen up for at least half a second
			if((500-delta)>100)
			{
				try
				{
					// With a load time of 350 ms it sleeps 150 ms; at 450 ms the remaining 50 ms
					// is not over 100, so it does not sleep.
					Thread.sleep(500-delta);
				}
				catch(Exception e){}
			}
			app.onStarted();
			started=true;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			notifyDestroyed();
		}
	}
	public final void exitApp()
	{
		notifyDestroyed();
	}
	public final void pauseGame() {
		notifyPaused();
	}
	public final void destroyGame() {
		try {
			// Exceptions from the teardown are discarded, and this path does not call
			// notifyDestroyed.
			destroyApp(true);
		} catch (Exception e) {
			
		}
	}

	
}
