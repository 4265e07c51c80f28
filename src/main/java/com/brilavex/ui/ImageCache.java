package com.brilavex.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.brilavex.net.ProgressBar;
import com.brilavex.storage.ImageStore;
import com.brilavex.utils.Logger;

/**
 * A class that loads and caches images by name. Can also load images from storage.
 */
public final class ImageCache {

    //
    // Members
    //

    /** The hashtable storing all loaded images */

    private Hashtable cache = new Hashtable();

    /** Template image to use when it can't find an image */

    private Image missingImage;

    /** External persistent storage */

    private ImageStore storage;

    /** Our singleton instance */

    public static ImageCache instance;

    
    //
    // Methods
    //

    public ImageCache() throws Exception {
        // Throws if the placeholder image cannot be loaded. The most recently constructed cache
        // becomes the singleton.
        missingImage = Image.createImage("/images/missing.png");
        instance = this;
    }

    /**
     * Clears the cache.
     */
    public synchronized final void clear() {
        cache.clear();
        // The gc request lets images whose only reference was the cache be reclaimed.
        System.gc();
    }

    /**
     * Loads an image if it hasn't been already, otherwise pulls it from the cache.
     */
    public synchronized final Image loadImage(String name) {
        Image result;

        // Check against the hashtable
        // Entries are keyed by the bare image name.
        result = (Image)cache.get(name);
        if (result == null) {
            try {
                result = Image.createImage("/images/" + name);
                cache.put(name, result);
            } catch (OutOfMemoryError oom) {
                cache.clear();
                System.gc();
                Logger.logDefault("OOM error, nuked map, trying again");
                try {
                    result = Image.createImage("/images/" + name);
                    cache.put(name, result);
                } catch (Exception e) {
                    logError(name, e);
                    // The placeholder is returned but never cached, so a failed name is retried on
                    // every call.
                    result = missingImage;
                }
            } catch (Exception e) {
                // Any other resource failure falls back to the downloaded store when one exists,
                // and otherwise to the placeholder.
                if (storage != null) {
                    try {
                        result = storage.loadImage(name);
                        cache.put(name, result);
                    } catch (Exception e2) {
                        logError(name, e2);
                        result = missingImage;
                    }
                } else {
                    logError(name, e);
                    result = missingImage;
                }
            }
        }

        return (result);
    }

    private static void logError(String name, Exception e) {
        Logger.logAtLevel(0, name);
        Logger.logAtLevel(0, e.toString());
        e.printStackTrace();
    }

    /**
     * Tells you whether the media storage needs download.
     */
    public final boolean needsDownload() {
        // Storage is created lazily by whichever of these methods runs first. These methods are
        // not synchronized, unlike loadImage.
        if (storage == null) {
            storage = new ImageStore();
        }
        // Returns true when the store reports that a download is needed.
        return (storage.needsDownload());
    }

    /**
     * Loads the set of images in the storage.
     */
    public final boolean loadImageAsync(String baseURL, ProgressBar progress) {
        if (storage == null) {
            storage = new ImageStore();
        }
        return (storage.downloadImages(baseURL, progress));
    }

    /**
     * If the storage is downloading, cancel download at the current point.
     */
    public final void flushStorage() {
        // Does nothing if storage was never created.
        if (storage != null) {
            storage.cancel();
        }
    }
}
