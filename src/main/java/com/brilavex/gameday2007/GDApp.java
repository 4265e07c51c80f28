/*
 * Starts and coordinates the application. start reads descriptor properties and builds the shared
 * services in a fixed order: config, image cache, widget canvas, network, audio, lookup tables and
 * player stores. It then pushes the main menu and either shows a charge advisory screen or begins
 * the first guide request. GDApp is the callback for that request. onResult applies server timing,
 * the clock offset, and the subscription and version checks, and may load downloadable images.
 * Finally it pops the download screen and shows an images-required screen when data is not ready.
 * Static fields hold the shared services and team tables, and shutdown releases them in sequence.
 */
package com.brilavex.gameday2007;

import gd2k7.Loader;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import com.brilavex.net.AppConfig;
import com.brilavex.net.Callback;
import com.brilavex.net.Guide;
import com.brilavex.net.NetManager;
import com.brilavex.net.ProgressBar;
import com.brilavex.net.StreamingManager;
import com.brilavex.storage.PlayerListStore;
import com.brilavex.storage.PlayerTracker;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;
import com.brilavex.utils.Profiler;
import com.brilavex.utils.StringUtil;
import com.brilavex.utils.UrlSigner;

public class GDApp implements Callback
{
    /**
     * Assigned in start and read by initAudio, startImageDownload, onResult and the lifecycle
     * methods, so those methods depend on start having run first.
     */
    public static Loader loader;

    /**
     * Assigned by the constructor, so the most recently constructed GDApp is the one other code
     * reaches.
     */
    public static GDApp instance;

    /** The main menu. */
    public static MainMenu mainMenu;

    public static NetManager netManager;

    /**
     * Created only when sound support is enabled; otherwise it stays null, which is why onResult
     * checks it before notifying.
     */
    public static StreamingManager audioManager;

    public static PlayerListStore playerList;

    /**
     * Several short codes map to the same nickname, so lookups accept alternate spellings of one
     * team.
     */
    public static Hashtable teamNicknames;

    public static Hashtable teamFullNames;

    /**
     * alTeams and nlTeams hold one canonical code per team, and each of these codes is also a key
     * in teamFullNames.
     */
    public static Vector alTeams;

    public static Vector nlTeams;

    private ImageView mainMenuBackground;

    //Set to false by JAD attribute gravity-sound-support
    public static boolean soundSupported = true;

    public static PlayerTracker playerTracker;

    /**
     * Default carrier id; 3 is also the fallback when the carrier property is missing or
     * unrecognized.
     */
    public static int carrierId = 3;

    public static boolean logEnabled = false;

    public static boolean muteAllowed = true;
    public static boolean tortureTest = false;

    /**
     * Non-null only while the download progress screen is on the widget stack; onResult pops it
     * and clears this field.
     */
    private NetProgressScreen imageDownloadScreen;

    /** Set once the image download screen has been shown. */
    private boolean imagesLoading;

    public GDApp()
    {
        instance = this;
    }

    /**
     * Each call builds fresh tables and replaces the earlier ones. teamNicknames also accepts
     * alternate codes, but teamFullNames has entries only for the canonical codes listed in
     * alTeams and nlTeams.
     */
    public static void initTables()
    {
        //Set up mapping tables
        teamNicknames = new Hashtable();
        teamNicknames.put("ana", "Anaheim");
        teamNicknames.put("laa", "Anaheim");
        teamNicknames.put("ari", "Diamondbacks");
        teamNicknames.put("atl", "Braves");
        teamNicknames.put("bal", "Orioles");
        teamNicknames.put("bos", "Red Sox");
        teamNicknames.put("chn", "Cubs");
        teamNicknames.put("chc", "Cubs");
        teamNicknames.put("cha", "White Sox");
        teamNicknames.put("cws", "White Sox");
        teamNicknames.put("cin", "Reds");
        teamNicknames.put("cle", "Indians");
        teamNicknames.put("col", "Rockies");
        teamNicknames.put("det", "Tigers");
        teamNicknames.put("flo", "Marlins");
        teamNicknames.put("fla", "Marlins");
        teamNicknames.put("hou", "Astros");
        teamNicknames.put("kca", "Royals");
        teamNicknames.put("kc", "Royals");
        teamNicknames.put("lan", "Dodgers");
        teamNicknames.put("lad", "Dodgers");
        teamNicknames.put("mil", "Brewers");
        teamNicknames.put("min", "Twins");
        teamNicknames.put("nyn", "Mets");
        teamNicknames.put("nym", "Mets");
        teamNicknames.put("nya", "Yankees");
        teamNicknames.put("nyy", "Yankees");
        teamNicknames.put("oak", "Athletics");
        teamNicknames.put("phi", "Phillies");
        teamNicknames.put("pit", "Pirates");
        teamNicknames.put("sdn", "Padres");
        teamNicknames.put("sd", "Padres");
        teamNicknames.put("sfn", "Giants");
        teamNicknames.put("sf", "Giants");
        teamNicknames.put("sea", "Mariners");
        teamNicknames.put("sln", "Cardinals");
        teamNicknames.put("stl", "Cardinals");
        teamNicknames.put("tba", "Devil Rays");
        teamNicknames.put("tb", "Devil Rays");
        teamNicknames.put("tex", "Rangers");
        teamNicknames.put("tor", "Blue Jays");
        teamNicknames.put("was", "Nationals");
        teamNicknames.put("wsh", "Nationals");

        alTeams = new Vector();
        alTeams.addElement("bal");
        alTeams.addElement("bos");
        alTeams.addElement("cws");
        alTeams.addElement("cle");
        alTeams.addElement("det");
        alTeams.addElement("kc");
        alTeams.addElement("laa");
        alTeams.addElement("min");
        alTeams.addElement("nyy");
        alTeams.addElement("oak");
        alTeams.addElement("sea");
        alTeams.addElement("tb");
        alTeams.addElement("tex");
        alTeams.addElement("tor");

        nlTeams = new Vector();
        nlTeams.addElement("ari");
        nlTeams.addElement("atl");
        nlTeams.addElement("chc");
        nlTeams.addElement("cin");
        nlTeams.addElement("col");
        nlTeams.addElement("fla");
        nlTeams.addElement("hou");
        nlTeams.addElement("lad");
        nlTeams.addElement("mil");
        nlTeams.addElement("stl");
        nlTeams.addElement("phi");
        nlTeams.addElement("pit");
        nlTeams.addElement("sd");
        nlTeams.addElement("sf");
        nlTeams.addElement("nym");
        nlTeams.addElement("wsh");

        teamFullNames = new Hashtable();

        //American
        teamFullNames.put("bal", "Baltimore Orioles");
        teamFullNames.put("bos", "Boston Red Sox");
        teamFullNames.put("cws", "Chicago White Sox");
        teamFullNames.put("cle", "Cleveland Indians");
        teamFullNames.put("det", "Detroit Tigers");
        teamFullNames.put("kc", "Kansas City Royals");
        teamFullNames.put("laa", "Los Angeles Angels of Anaheim");
        teamFullNames.put("min", "Minnesota Twins");
        teamFullNames.put("nyy", "New York Yankees");
        teamFullNames.put("oak", "Oakland Athletics");
        teamFullNames.put("sea", "Seattle Mariners");
        teamFullNames.put("tb", "Tampa Bay Devil Rays");
        teamFullNames.put("tex", "Texas Rangers");
        teamFullNames.put("tor", "Toronto Blue Jays");

        //National
        teamFullNames.put("ari", "Arizona Diamondbacks");
        teamFullNames.put("atl", "Atlanta Braves");
        teamFullNames.put("chc", "Chicago Cubs");
        teamFullNames.put("cin", "Cincinnati Reds");
        teamFullNames.put("col", "Colorado Rockies");
        teamFullNames.put("fla", "Florida Marlins");
        teamFullNames.put("hou", "Houston Astros");
        teamFullNames.put("lad", "Los Angeles Dodgers");
        teamFullNames.put("mil", "Milwaukee Brewers");
        teamFullNames.put("stl", "St. Louis Cardinals");
        teamFullNames.put("phi", "Philadelphia Phillies");
        teamFullNames.put("pit", "Pittsburgh Pirates");
        teamFullNames.put("sd", "San Diego Padres");
        teamFullNames.put("sf", "San Francisco Giants");
        teamFullNames.put("nym", "New York Mets");
        teamFullNames.put("wsh", "Washington Nationals");
    }

    /**
     * Sound is enabled only when the property is exactly "true"; a missing, empty or different
     * value disables it and leaves audioManager null. When enabled, the carrier property selects
     * carrierId: three known values give 3, 2 and 1, and anything else, including null, gives 3.
     */
    private static void initAudio()
    {
        //Fetch app property for sound support, sound support is only on
        //when it is "true".
        String str = loader.getAppProperty("gravity-sound-support");
        if ( StringUtil.isEmpty( str) || !str.equals("true"))
        {
            soundSupported = false;
        }
        else
        {
            soundSupported = true;
            //Audio is supported
            //Fetch the carrier property.
            String carrier = loader.getAppProperty("gravity-carrier");
            // Each comparison puts the constant first, so a missing carrier property yields false
            // instead of throwing.
            if("cingular".equals(carrier))
            {
                carrierId = 3;
            }
            else if("sprint".equals(carrier))
            {
                carrierId = 2;
            }
            else if("verizon".equals(carrier))
            {
                carrierId = 1;
            }
            else
            {
                carrierId = 3;
            }

            //Create the streaming audio manager
            audioManager = new StreamingManager();
        }

        Logger.logDefault("Support audio: " + soundSupported);
    }

    public final void pause()
    {
        loader.pauseGame();
    }

    /**
     * Returns the display to the widget canvas and requests a repaint.
     */
    public final void unpause()
    {
        System.out.println("GDApp.unpause()");
        loader.display.setCurrent(WidgetCanvas.instance);
        WidgetCanvas.instance.repaint();
        System.out.println("GDApp.unp repaint requested");
    }

    /**
     * Besides loader, the order here carries other requirements. WidgetCanvas must exist before
     * the duplicate-interval setting and any widget push, and netManager must exist before
     * startImageDownload. Each Profiler push is paired with a pop of the same name.
     */
    public final void start(Loader midlet) throws Exception
    {
        //Set default max log level, if property 'gravity-log-level' exists
        //attempt to interpret the value as an integer and set it as log level.

        Logger.forwardToListener = true;

        String value = midlet.getAppProperty( "gravity-disable-mute");
        // Mute stays allowed unless the property is exactly "true"; a missing property keeps it
        // allowed.
        muteAllowed = ! "true".equals( value);

        value = midlet.getAppProperty("gravity-log-level");
        // A present but non-numeric level skips setMaxLevel, yet logging is still marked enabled.
        if (value != null)
        {
        	try
        	{
        		Logger.setMaxLevel(Integer.parseInt(value));
        	}
        	catch(Exception e){}
        	logEnabled = true;
        }
        else
        {
        	Logger.setMaxLevel(Integer.MIN_VALUE);
        	logEnabled = false;
        }

        value = midlet.getAppProperty("gravity-log-profiling");
        if (value != null)
        {
        	value.equals("true");
        }

        Profiler.push( "loadStage1");

        // Must be set before initAudio and startImageDownload, which read properties through loader.
        loader = midlet;

        Profiler.push("config");
        new AppConfig(midlet);
        Profiler.pop("config");

        Profiler.push("imageCache");
        new ImageCache();
        Profiler.pop("imageCache");

        Profiler.push("Context");
        new WidgetCanvas();
        Profiler.pop("Context");

        // The value is parsed as a long count; a non-numeric value is reported on the console and
        // no interval is set.
        value = midlet.getAppProperty("gravity-duplicate-interval");
        if (value != null)
        {
            try
            {
                Logger.logAtLevel( 100, "Setting duplicate keypress interval to: " + value);
                long time = Long.parseLong(value);
                WidgetCanvas.instance.setDuplicateInterval(time);
            }
            catch (Exception e)
            {
                System.out.println("gravity-duplicate-keypress-interval from .jad is not an integer!");
            }
        }

        Profiler.push("checkAOC");
        // Read before the main menu is built. If the version changed, the advisory screen is
        // pushed above the menu and start makes no guide request itself.
        boolean isAocNeeded = AdviceOfChargeScreen.isVersionChanged();
        Profiler.pop("checkAOC");

        Profiler.push("netManager");
        netManager = new NetManager();
        Profiler.pop("netManager");

        Profiler.push("initAudio&Tables");
        initAudio();
        initTables();
        Profiler.pop("initAudio&Tables");

        //restore player list
        Profiler.push("playerList");
        playerList = new PlayerListStore();
        Profiler.pop("playerList");

        Profiler.push("playerTracker");
        playerTracker = new PlayerTracker();
        Profiler.pop("playerTracker");

        Profiler.push("other");

        // Pushed first so the menu sits beneath any advisory, download or notice screen pushed
        // later.
        mainMenu = new MainMenu();
        WidgetCanvas.instance.pushWidget(mainMenu);

        if (isAocNeeded)
        {
            AdviceOfChargeScreen screen = new AdviceOfChargeScreen();
            WidgetCanvas.instance.pushWidget(screen);
        }
        else
        {
            startImageDownload();
        }

        Profiler.pop("other");
        Profiler.pop( "loadStage1");
    }

    /** Kick off an initial guide request and an image download - if it's configured. */
    public final void startImageDownload()
    {
        String value = loader.getAppProperty("gravity-download-images");
        // Downloads only when the property is set and the store needs a download. imagesLoading
        // makes onResult treat data as not ready until the async load reports success.
        if (StringUtil.isEmpty(value) == false && ImageCache.instance.needsDownload())
        {
            imagesLoading = true;
            imageDownloadScreen = new NetProgressScreen();
            WidgetCanvas.instance.pushWidget(imageDownloadScreen);
            WidgetCanvas.instance.repaint();
        }

        //Request guide and begin download; requested last, since onResult reads the above
        netManager.requestGuide(this);
    }

    /**
     * Called once the application is running; shows the widget canvas and logs the start.
     */
    public final void onStarted() throws Exception
    {
        loader.display.setCurrent(WidgetCanvas.instance);
        WidgetCanvas.instance.repaint();
        Logger.logDefault("App Started");
    }

    public final void onDestroy()
    {
        loader.exitApp();
    }

    /**
     * The first three steps are each wrapped so that one failure cannot stop the others. Closing
     * the player store and destroying the game are not wrapped, so any exception there propagates
     * to the caller.
     */
    public static void shutdown()
    {
        try
        {
            netManager.shutdown();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            audioManager.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            WidgetCanvas.instance.stopKeyHandling();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        playerList.closeStore();
        loader.destroyGame();
    }

    /**
     * Built on the first call and cached, so later calls return the same full-screen view.
     */
    public final ImageView getMainMenuBackground()
    {
        if (mainMenuBackground == null)
        {
            Image menuImage = ImageCache.instance.loadImage("mainmenu/GDA2007MainMenuTop_0x0y_01.png");
            mainMenuBackground = new ImageView(menuImage);
            mainMenuBackground.setFullScreen();
            mainMenuBackground.backgroundColor = 0x000000;
            mainMenuBackground.filled = true;
        }
        return mainMenuBackground;
    }

    /** Load the small team logo, green or black. */
    public static Image getSmallLogo(String teamName, boolean green)
    {
        // For example ("BOS", true) produces "logos/sm/grn/sm-grn-bos.png"; the team code is
        // always lowercased.
        StringBuffer b = new StringBuffer();
        String g = green ? "grn" : "blk";

        b.append("logos/sm/");
        b.append(g).append("/sm-").append(g).append("-").append(teamName.toLowerCase());
        b.append(".png");
        return ImageCache.instance.loadImage(b.toString());
    }

    public static Image getLargeLogo(String teamName)
    {
        // For example "SF" produces "logos/lg/lg-blk-sf.png".
        StringBuffer b = new StringBuffer();
        b.append("logos/lg/lg-blk-").append(teamName.toLowerCase());
        b.append(".png");
        return ImageCache.instance.loadImage(b.toString());
    }

    /**
     * Net results
     *
     */
    public final void onResult(boolean success, String url, Object resultData)
    {
        Profiler.push("GDApp.nr");
        // dataReady starts true unless a download screen was shown. It becomes the async load's
        // result when that load runs; otherwise it keeps this initial value, including when the
        // request failed.
        boolean dataReady = !imagesLoading;

        if (success)
        {
            // A server "rt" setting above 1000 replaces both the update and retry delays; values
            // of 1000 or less leave them unchanged.
            int rt = AppConfig.instance.getIntSetting("rt");
            if (rt > 1000)
            {
                netManager.updateDelay = rt;
                netManager.retryDelay = rt;
            }

            if (resultData instanceof Guide)
            {
                Guide guide = (Guide)resultData;
                // Returns at once, skipping the rest of the guide handling as well as the
                // netBroken reset and cleanup at the end.
                if ("no".equals(guide.subCurrent))
                {
                    //the subscription has expired, notify user
                    NotSubscribedScreen notSubScreen = new NotSubscribedScreen();
                    WidgetCanvas.instance.pushWidget(notSubScreen);
                    ((Canvas)WidgetCanvas.instance).repaint();
                    return;
                }

                if (!StringUtil.isEmpty(guide.utcInMs))
                {
	            	long now = System.currentTimeMillis();
	            	// -1 marks an unparsable time. For example, a server time 90000 ms ahead gives
	            	// an offset of 90000, while a 30000 ms difference is stored as 0.
	            	long serverTime = -1;
	            	try
	            	{
	            		serverTime = Long.parseLong(guide.utcInMs);
	            	}
	            	catch(Exception e){}
	            	if (serverTime != -1)
	            	{
	            		//we have a successful utc time
	            		long delta = serverTime - now;
	            		//treat the offset as 0 if it's within a minute
	            		UrlSigner.timeOffset = (delta <= 60000 && delta >= -60000) ? 0 : delta;
	            		Logger.logAtLevel( 0, "offset="+delta + " TMI.timeOffset="+UrlSigner.timeOffset);
	            	}
                }
                
                //Check the version to see if we need to upgrade
                String mine = loader.getAppProperty("MIDlet-Version");
                String newVersion;
                if (!StringUtil.isEmpty(newVersion = guide.version))
        		{
                    boolean required = false;
                    // A trailing '!' marks the upgrade as required, so "2.1!" compares as "2.1"
                    // with required true. Any difference from the installed version, older or
                    // newer, leads to the dialog.
                    if (newVersion.endsWith("!"))
                    {
                        newVersion = newVersion.substring(0, newVersion.length()-1);
                        required = true;
                    }

                    Logger.logDefault("mine=" + mine);
                	Logger.logDefault("server=" + newVersion);
                    if (!newVersion.equals(mine))
                    {
                    	Logger.logDefault("version mismatch");
                        String urlToUpgrade = AppConfig.instance.getSetting("urltoupgrade");
                        if (!StringUtil.isEmpty(urlToUpgrade))
                        {
                            UpgradeDialog dialog = new UpgradeDialog(required);
                            WidgetCanvas.instance.pushWidget(dialog);
        	                WidgetCanvas.instance.repaint();
                            dialog.awaitDismiss();
                        }
                        else
                        {
	                        Logger.logDefault("URL to upgrade was empty, skipping upgrade");
                        }
                    }
        		}

                // Images are fetched only when the descriptor names an image file and the guide
                // supplies a base URL; the full URL is the base, a slash, then the file name.
                String clientImagesFile = loader.getAppProperty("gravity-download-images");
                if (!StringUtil.isEmpty(clientImagesFile))
                {
                    String clientImagesUrl = guide.clientImages;
                    if (StringUtil.isEmpty(clientImagesUrl))
                    {
                        Logger.logAtLevel(0, "Wanted to load images, but guide URL was blank!!!");
                    }
                    else
                    {
                        // With the property set but no download screen shown, the cache did not
                        // need a download, so nothing is fetched and dataReady stays true.
                        if (!imagesLoading)
                        {
                            Logger.logDefault("Awesome! Images are loaded ok!");
                        }
                        else
                        {
                            imageDownloadScreen.setStatus("Loading Data");
                            ProgressBar pb = imageDownloadScreen.getProgressBar();
                            WidgetCanvas.instance.repaint();
                            // The pause before and after the load lets the repaint and other
                            // threads run and asks for memory to be reclaimed around the large
                            // download.
                            yieldAndGC();

                            dataReady = ImageCache.instance.loadImageAsync(clientImagesUrl+"/"+clientImagesFile, pb);
                            yieldAndGC();
                        }
                    }
                }
            }

            // Cleared on every successful result, whether or not it carried a guide.
            netManager.netBroken = false;

            if (audioManager != null)
            {
                audioManager.notifyStarted();
            }
        }
        else
        {
            // On failure dataReady keeps its initial value, so if images were loading the
            // images-required screen follows once the download screen is popped.
            Logger.logDefault("First guide get has failed, breaking net for others just in case");
            //Make sure no other open connnections are in progress
            netManager.netBroken = true;
            netManager.cancelAll();
        }

        if (imageDownloadScreen != null)
        {
            // Pops the top of the widget stack and nulls the field, so the download screen is
            // removed at most once.
            WidgetCanvas.instance.popWidget();
            imageDownloadScreen = null;
        }

        if (!dataReady)
        {
            // Pushed after the pop so the notice ends up on top of the main menu.
            showImagesRequired();
        }

        WidgetCanvas.instance.repaint();
        Profiler.pop("GDApp.nr");
    }

    private static void showImagesRequired()
    {
        TextScreen imagesScreen = new TextScreen("imagesrequired.txt");
        WidgetCanvas.instance.pushWidget(imagesScreen);
        WidgetCanvas.instance.repaint();
    }

    public static void yieldAndGC()
    {
        // Requests garbage collection, yields and then sleeps 500 ms, ignoring interruption, so
        // each call blocks the caller for about half a second.
        Profiler.push("yieldAndGC");
        System.gc();
        Thread.yield();
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
        }
        Profiler.pop("yieldAndGC");
    }
}
