package com.brilavex.storage;

import com.brilavex.net.ProgressBar;
import com.brilavex.utils.StringUtil;
import com.brilavex.utils.Logger;
import com.brilavex.utils.Profiler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The image store uses the RMS record store database to hold the images
 * used by the game.  Record 1 holds the map from image ids to image
 * offsets; the images themselves are packed as sub-records into large
 * records that follow it.
 */

public final class ImageStore {
	
	/**
	 * Keys are image id strings; in storage mode 1 the value is a byte offset across the big
	 * records, in mode 0 a record id.
	 */
	private RecordStore recordStore;
	private Hashtable imageIds = new Hashtable();
	
	/**
	 * Returned an image that had previously been downloaded and saved to
	 * the image store.  The image lookup is based on the image id given
	 * in the file downloaded by downloadImages().  If there is no such
	 * image in the store, this returns null.
	 */
	public final Image loadImage(String srcURL) throws Exception {
		String state = "fromStore:"+srcURL;
		Profiler.push(state);
		Logger.logDefault("Attempt to load from store "+srcURL);
		// Opened without create, so a missing store throws here rather than returning null.
		if (recordStore == null) recordStore = RecordStore.openRecordStore("imageCache", false);
		Integer id = (Integer) imageIds.get(srcURL);
		if (id == null) {
			Logger.logDefault("Do not have an id for image "+srcURL);
			Profiler.pop(state);
			return null;
		} else {
			Logger.logDefault("loading from id "+id);
			Image rv = loadImageById(id.intValue());
			Profiler.pop(state);
			return rv;
		}
	}
	
	/**
	 * To be called at app startup to see if it's necessary to do an
	 * image download or if there is enough data in the store db which
	 * can be used on startup.  This would be the case after the user
	 * has already downloaded images previously.
	 */
	public final boolean needsDownload() {
		boolean result = false;
		try {
			recordStore = RecordStore.openRecordStore("imageCache", true);
			// The value is unused; getRecord throws when record 1 is absent, which routes to the
			// catch and reports that a download is needed.
			recordStore.getRecord(1);
			if (unpackMap()) {
				Logger.logAtLevel(5, "unpackMap returned true, no need to download"); 
				result = false;
			} else {
				Logger.logAtLevel(5, "unpacked map failed, need img dl"); 
				result = true;
			}
		} catch (Throwable e) {
			Logger.logDefault("In needToLoadImages");
			Logger.logDefault(e.toString());
			Logger.logAtLevel(5, "Yes, we need to dl imgs"); 
			result = true;
		}
		return result;
	}
	private HttpConnection connection;
	private boolean cancelled;
	
	/**
	 * Called to download a number of images from a URL where they
	 * will be stored in a binary format for later retrieval as
	 * java Image objects.
	 * <p>
	 * The source file has a well-defined format, which looks like
	 * <p>
	 * { Block_Type [1 byte] Block_Length [3 bytes] data}
	 * <p>
	 * where Block_Length is unsigned, from 0 to 16777215 (24 bit).
	 * <p>
	 * "Block" types:
	 * <br>-1 - end of data
	 * <br>1 - store version (refers to version of file blocks) - single byte for version (value = versionNum)
	 * <br>2 - next image id
	 * <br>3 - image data (length = number of bytes)
	 * <br>4 - total number of images (to allow a progress bar, value = number of images)
	 * <p>
	 * The first block in the file must be a store version, with value
	 * equal to versionNum. The 'next image id' must preceed each image
	 * in the file, so to load sequence[0] with id of "health:3", the file
	 * should look like this:
	 * 
	 * <br>[version block(1 bytes)][id block ("health:3", number of bytes in name)][image (number of bytes in image e.g. 10)]...
	 * 
	 * @param url This is the url where the image source file will be downloaded from
	 * @param progress If a progress bar is provided, this method will update it.  If the file contains
	 * a total-number-of-images block (type 4), then the progress bar will be set up for that many values
	 * and will get +1 whenever an image is finished downloading.
	 */
	public final boolean downloadImages(String url, ProgressBar progress) {
		Profiler.push("loadFromURL");
		Logger.logDefault("Loading images from "+url);
		boolean loadResult = true;
		// A fresh store numbers records from 1, which the big-record layout depends on; the big
		// records are counted again from the first, and ids of an earlier download are dropped.
		nukeStore(false);
		bigRecordIndex = 0;
		bigBufferUsed = 0;
		imageIds.clear();
		try {
			recordStore = RecordStore.openRecordStore("imageCache", true);
			// This placeholder takes record 1 so that image records start at id 2; packMap later
			// overwrites it. It does not begin with version "1", so an unfinished store fails
			// unpackMap.
			byte[] first = "-99:Record".getBytes();
			recordStore.addRecord(first, 0, first.length);
		} catch (Throwable t) {
			Logger.logDefault("Error initing img store");
			Logger.logDefault(t.toString());
			loadResult = false;
		}
		if (recordStore == null) {
			Logger.logDefault("Unable to init image store");
		} else {
			int storeVersion = 1;
			int blockType = -1;
			int blockLength = -1;
			int imgCount = 0;
			int totCount = 0;
			connection = null;
			InputStream input = null;
			try {
				byte[] buffer = new byte[2048];
				connection = (HttpConnection) Connector.open(url);
				input = connection.openInputStream();
				DataInputStream in = new DataInputStream(input);
				blockType = readByte(in);
				blockLength = readThreeBytes(in);
				// The file must open with a type 1 block of length exactly 1.
				if (blockType != 1 || blockLength != 1) {
					throw new IOException("Unrecognized file format");
				}
				storeVersion = readByte(in);
				if (storeVersion != 1) {
					throw new IOException("unrecognized version " + storeVersion + " instead of 1");
				}
				String lastId = null; 
				// readByte returns -1 only at end of stream, so the loop runs until the stream
				// ends or cancel() is called.
				while (!cancelled && (blockType = readByte(in)) != -1) {
					// The buffer grows to the largest block seen and is reused; it never shrinks.
					if ((blockLength = readThreeBytes(in))>buffer.length) {
						buffer = new byte[blockLength];
					}
					// A stream that ends inside a block throws EOFException here, which fails the
					// whole download.
					in.readFully(buffer, 0, blockLength);
					int id;
					switch (blockType) {
					case 2:
						lastId = new String(buffer, 0, blockLength);
						break;

					case 3:
						// add the received buffer as a record
						id = storeRecord(buffer, 0, blockLength);
						++imgCount;
						 totCount+=blockLength;
						// and put the association into the hashtable, unless the image was too big
						if (lastId != null && id >= 0) {
							imageIds.put(lastId, new Integer(id));
						}
						if (progress != null) {
							++progress.value;
						}
						break;
					case 4:
						int value = 0;
						// Big-endian value of any block length; bytes 0x01 0x2C give 300. Blocks
						// longer than 4 bytes shift the high bytes out.
						for (int i=0; i<blockLength; ++i) {
							value <<= 8;
							value += (buffer[i]&0xff);
						}
						if (progress != null) {
							// The first 10 units count as already done; a count of 300 gives max
							// 310, value 10.
							progress.max = 10 + value;
							progress.value = 10;
						}
						break;
					}
				}
				// Write last data if necessary
				if (true) {
					// Writes the partly filled last big buffer as the final record.
					flushPending();
				}
				// Must run after all records are added; it replaces the placeholder in record 1
				// with the id map.
				packMap();
				in.close();
				if (progress != null) {
					progress.value = progress.max;
				}
			} catch (Throwable ioe) {
				if (recordStore != null) {
					try { recordStore.closeRecordStore(); }
					catch (Throwable t) { }
					recordStore = null;
				}
				Logger.logDefault("While loading images");
				Logger.logDefault(ioe.toString());
				loadResult = false;
			}
			Logger.logDefault("---- saved cnt="+imgCount+"  "+totCount+" bytes");
			try {
				input.close();
			}
			catch (Throwable t) { }
			try {
				connection.close();
			}
			catch (Throwable t) { }
		}
		// A cancelled download is reported as failed even if the loop ended normally, and the
		// store is deleted.
		if (cancelled) {
			loadResult = false;
		}
		if (!loadResult) {
			Logger.logDefault("img dl broken, nuking store");
			nukeStore(false);
		}
		connection = null;
		Profiler.pop("loadFromURL");
		// Cleared so that the next download can run.
		cancelled = false;
		return loadResult;
	}
	/**
	 * If deletion fails, the store is reopened and this method recurses once with wasSecondTry
	 * set, which closes and retries the delete; the flag stops further recursion.
	 */
	private void nukeStore(boolean wasSecondTry) {
		Logger.logDefault("nukeStore("+wasSecondTry+")");
		if (recordStore != null) {
			try {
				Logger.logDefault("closing store");
				recordStore.closeRecordStore();
			} catch (Throwable t) {
				Logger.logDefault("while closing store to nuke it");
				Logger.logDefault(t.toString());
			}
			recordStore = null;
		}
		try {
			RecordStore.deleteRecordStore("imageCache");
		} catch (Throwable t) {
			Logger.logDefault("While deleting img store");
			Logger.logDefault(t.toString());
			if (wasSecondTry) {
				Logger.logDefault("Was second try, giving up");
				return;
			}
			try {
				Logger.logDefault("opening for second try");
				recordStore = RecordStore.openRecordStore("imageCache", false);
				nukeStore(true);
			} catch (Exception e) {
				Logger.logDefault("while opening for second try");
				Logger.logDefault(e.toString());
			}
		}
	}

	/**
	 * 1 packs images into big records, 0 stores one record per image. Stored ids mean different
	 * things in each mode, so changing it invalidates existing stores.
	 */
	private int storageMode = 1;
	/**
	 * Just read and return an integer value of 0 to 255, one byte cast to int
	 */
	private static int readByte(DataInputStream is) throws IOException {
		return is.read();
	}
	/**
	 * Read three bytes and cast to an integer.
	 */
	private static int readThreeBytes(DataInputStream in) throws IOException {
		// Big-endian; bytes 00 08 00 give 2048. A -1 from read masks to 0xFF, so a truncated
		// length is not detected here; the failure surfaces later in readFully or the allocation,
		// both caught by the caller.
		int rv = 0;
		rv += (in.read()<<16)&0xff0000;
		rv += (in.read()<<8)&0xff00;
		rv += (in.read())&0xff;
		return rv;
	}

	/**
	 * This is for the special map record, the one which looks like
	 * "1:name1:id1:name2:id2:..."
	 */
	private boolean unpackMap() {
		Profiler.push("unpackMap");
		boolean rv = false;
		int numentries = 0;
		try {
			Logger.logDefault("Unpacking image mappings");
			byte[] buffer = recordStore.getRecord(1);
			String key, val;
			int idx = 0;
			int len = StringUtil.readLength(buffer, idx);
			key = new String(buffer, idx, len);
			// len + 1 steps past the field and the colon after it.
			idx += len + 1;
			// Must match the "1" that packMap writes first.
			if (!key.equals("1")) {
				throw new Exception("Stored version was "+key+" not "+1);
			} else {
				Logger.logAtLevel(1, "Found imgStore version "+key);
			}
			// Any parse failure returns false, which makes needsDownload ask for a fresh download.
			while (idx < buffer.length) {
				len = StringUtil.readLength(buffer, idx);
				key = new String(buffer, idx, len);
				idx += len + 1;
				len = StringUtil.readLength(buffer, idx);
				val = new String(buffer, idx, len);
				idx += len + 1;
				imageIds.put(key, new Integer(Integer.parseInt(val)));
			}
			Logger.logDefault("Unpacking image mappings done");
			rv = true;
		} catch (Throwable e) {
			Logger.logAtLevel(0, "Problem unpacking map");
			Logger.logDefault(e.toString());
			rv = false;
		}
		Profiler.pop("unpackMap");
		return rv;
	}
	
	/**
	 * The map is assumed to reside in record 1 and is a colon-delimited list of data.  The first
	 * entry is "1" which is the map version.
	 */
	private void packMap() {
		Profiler.push("packMap");
		try {
			StringBuffer b = new StringBuffer();
			// Image ids must not contain ':' since the map is colon-delimited.
			b.append("1");
			b.append(":");
			Enumeration enumeration = imageIds.keys();
			while (enumeration.hasMoreElements()) {
				String imgName = (String) enumeration.nextElement();
				Integer ndx = (Integer) imageIds.get(imgName);
				b.append(imgName);
				b.append(":");
				b.append(ndx);
				b.append(":");
			}
			byte[] rawdata = b.toString().getBytes();
			// Record 1 must already exist; on failure the error is only logged and the store keeps
			// its placeholder.
			recordStore.setRecord(1, rawdata, 0, rawdata.length);
			Logger.logDefault("image map stored");
		} catch (Throwable t) {
			Logger.logAtLevel(0, "Unable to pack image map");
			Logger.logAtLevel(0, t.toString());
		}
		Profiler.pop("packMap");
	}
	
	/**
	 * Stop downloading all images.  If this method is called before downloadImages(),
	 * then downloadImages will never perform the download.
 	 */
	public final void cancel() {
		cancelled = true;
		// connection may be null; the exception is swallowed. Closing an open connection makes a
		// blocked read in downloadImages throw, which ends the download.
		try {
			connection.close();
		} catch (Throwable t) {
			
		}
		connection = null;
	}
	
	private int storeRecord(byte[] buffer, int offset, int nb) throws RecordStoreException {
		switch (storageMode) {
		case 0: return addSimpleRecord(buffer, offset, nb);
		case 1: return appendToBigRecord(buffer, offset, nb);
		}
		return -1;
	}
	
	private Image loadImageById(int id) throws RecordStoreException {
		switch(storageMode) {
		case 0: return loadSimpleImage(id);
		case 1: return loadBigImage(id);
		}
		return null;
	}
	
	private void flushPending() throws RecordStoreException {
		switch(storageMode) {
		case 0: break;
		case 1: flushBigRecord();
		}
	}
	
	private int addSimpleRecord(byte[] buffer, int offset, int nb) throws RecordStoreException {
		return recordStore.addRecord(buffer, offset, nb);
	}
	
	private Image loadSimpleImage(int id) throws RecordStoreException {
		byte[] buffer = recordStore.getRecord(id);
		return Image.createImage(buffer, 0, buffer.length);
	}
	
	/**
	 * Offsets encode page * 50000 + position; offset 120100 is page 2, record 4, position 20100.
	 */
	private static final int BIG_REC_SIZE = 50000;
	private byte[] bigBuffer;
	private int bigBufferUsed;
	private int bigRecordIndex;
	
	/**
	 * Appends the image data as a sub-record (2 byte length followed by the data)
	 * to the big buffer, flushing the buffer to a new record first if the image
	 * would not fit.  Returns the offset into the uberrecord where the sub-record
	 * starts, or -1 if the image is too big for a big record.
	 */
	private int appendToBigRecord(byte[] buffer, int offset, int nb) throws RecordStoreException {
		// make sure large buffer is staged
		if (bigBuffer == null) {
			bigBuffer = new byte[BIG_REC_SIZE];
			bigRecordIndex = 0;
		}
		// if img is too big for big buff, bail
		if ((nb+2) > bigBuffer.length) {
			Logger.logDefault("Img to big, BIG_REC_SIZe="+bigBuffer.length+" but img is "+nb);
			return -1;
		}
		// if we need to flush first, then do so
		if ((bigBufferUsed + nb + 2) > bigBuffer.length) {
			flushBigRecord();
		}
		// this is the offset where the image data will be stored in the big buffer
		int realOffset = (bigRecordIndex * bigBuffer.length) + bigBufferUsed;
		// store a 2 byte size value for this subrecord
		bigBuffer[bigBufferUsed++] = (byte) ((nb >> 8) & 0x0ff);
		bigBuffer[bigBufferUsed++] = (byte) (nb & 0x0ff);
		// copy the subrecord payload
		System.arraycopy(buffer, offset, bigBuffer, bigBufferUsed, nb);
		bigBufferUsed += nb;
		// return the offset where the data can be loaded from
		return realOffset;
	}
	
	/**
	 * The imageIds hashtable maps from a string like 'atl' or 'boston' to an integer,
	 * which in this mode is actually the offset into the uberrecord.  So, this method
	 * computes the record index as offset/BIG_REC_SIZE and then loads a subrecord from
	 * the buffer.
	 */
	private Image loadBigImage(int id) throws RecordStoreException {
		// make sure big buffer is staged
		if (bigBuffer == null) {
			bigBuffer = new byte[BIG_REC_SIZE];
			// -1 matches no page, which forces the first load.
			bigRecordIndex = -1;
		}
		// load from the current big buffer if we can
		int pageNum = id/bigBuffer.length;
		if (pageNum != bigRecordIndex) {
			// load into big buffer
			bigBufferUsed = recordStore.getRecord(pageNum+2, bigBuffer, 0);
		}
		// the data will be inside the big buffer at some offset
		int inBufOff = id % bigBuffer.length;
		// read 2 byte subrecord length
		int imgLen;
		imgLen = (bigBuffer[inBufOff++]<<8)&0xff00;
		imgLen += (bigBuffer[inBufOff++]&0xff);
		// if that's too big, bail
		if ((inBufOff+imgLen) > bigBufferUsed) {
			throw new RecordStoreException("Invalid sub-record length of "+imgLen);
		}
		// if we get here, we're ok!
		return Image.createImage(bigBuffer, inBufOff, imgLen);
	}
	
	private void flushBigRecord() throws RecordStoreException {
		int rid;
		// store the record
		rid = recordStore.addRecord(bigBuffer, 0, bigBufferUsed);
		// loadBigImage derives record ids from offsets, so any gap in record numbering would make
		// stored offsets point at the wrong data; the download is aborted instead.
		if (rid != bigRecordIndex + 2) {
			Logger.logDefault("@!@!@! BIG REC ID MISMATCH!!!!!");
			Logger.logDefault("expected "+(bigRecordIndex+2)+" got "+rid);
			throw new RecordStoreException("big rec id mismatch, expected "+(bigRecordIndex+2)+" got "+rid);
		}
		bigBufferUsed = 0;
		++bigRecordIndex;
		Logger.logDefault("-- Flushed BIG RECORD #"+bigRecordIndex);
	}
}
