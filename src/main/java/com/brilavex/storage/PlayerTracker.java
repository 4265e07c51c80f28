package com.brilavex.storage;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.net.PlayerStats;
import com.brilavex.net.MvpList;
import com.brilavex.ui.ListModel;
import com.brilavex.utils.StringUtil;
import com.brilavex.utils.Logger;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The Player Tracker is a mechanism for storing information about
 * favorite players.  Each time a player is chosen as a favorite,
 * the player id, position, and batter/pitcher status are saved.
 * <p>
 * The number of tracked players is limited to 40.
 * <p>
 * The Player Tracking record store subrecords are just concatenated fields
 * followed by colons:
 * <p>
 * id:position:id:position:...
 * <p>
 * where the position of a pitcher ends in "-P".
 */
public final class PlayerTracker implements ListModel {
	/**
	 * Tracked ids, newest first; playerEntries maps id to PlayerStats.
	 */
	private Vector trackedPlayers = new Vector();
	private Hashtable playerEntries = new Hashtable();
	public boolean modified;
	
	/**
	 * When the tracker object is available to the app,
	 * it's automatically loaded from the data store
	 */
	public PlayerTracker() {
		// check jad for clear tracker property
		boolean noClear = StringUtil.isEmpty(GDApp.loader.getAppProperty("gravity-clear-tracker"));
		// if the property is set, delete record store first
		if (!noClear) {
			// A failed delete, such as for a store that does not exist, is ignored.
			try {
				RecordStore.deleteRecordStore("playertracker");
			} catch (Throwable t) { }
		}
		load();
	}

	private void load() {
		try {
			// clear current record set
			trackedPlayers.removeAllElements();
			playerEntries.clear();
			
			RecordStore rs;
			rs = RecordStore.openRecordStore("playertracker", true);
			byte[] buffer = null;
			try {
				// An empty store throws here, which is treated the same as no data.
				buffer = rs.getRecord(1);
			} catch (Exception e) {
				buffer = null;
			}
			if (buffer == null) {
				Logger.logDefault("No player tracker data");
			} else {
				parseData(buffer);
			}
			modified = true;
			rs.closeRecordStore();
		} catch (Throwable t) {
			t.printStackTrace();
			Logger.logDefault("Error loading player tracker data");
			Logger.logDefault(t.toString());
		}
	}

	private void parseData(byte[] buffer) {
		int idx = 0;
		boolean idField = true;
		String id = null;
		String value;
		
		while (idx < buffer.length) {
			// search from idx for end-of-string (a colon, 58)
			int termIdx = idx;
			while (termIdx < buffer.length && buffer[termIdx] != ':') {
				++termIdx;
			}
			// A trailing field with no colon is dropped, as is a final id with no position.
			if (termIdx >= buffer.length) break;
			value = new String(buffer, idx, termIdx-idx);
			if (idField) {
				id = value;
			} else {
				// A duplicate id is listed twice and both copies share one entry.
				trackedPlayers.addElement(id);
				// add to the hashtable if it's there or not
				PlayerStats ps = (PlayerStats) playerEntries.get(id);
				if (ps == null) {
					ps = new PlayerStats();
					ps.id = id;
					playerEntries.put(id, ps);
				}
				// "SP-P" gives a pitcher at "SP"; the length check makes a bare "-P" a batter
				// position.
				if (value.length() > 2 && value.charAt(value.length()-2) == '-' && value.charAt(value.length()-1) == 'P') {
					ps.isBatter = false;
					ps.position = value.substring(0, value.length()-2);
				} else {
					ps.isBatter = true;
					ps.position = value;
				}
			}
			idField = !idField;
			idx = termIdx + 1;
		}
	}
	
	public final boolean addPlayer(String id, String position, boolean isBatter) {
		// if we're at or above max size, don't add it!
		if (trackedPlayers.size() >= 40) return false;
		// add it at the beginning
		trackedPlayers.insertElementAt(id, 0);
		// find the entry so long as it exists, else make a new one and stick it in there
		PlayerStats ps = (PlayerStats) playerEntries.get(id);
		if (ps == null) {
			ps = new PlayerStats();
			playerEntries.put(id, ps);
		}
		ps.position = position;
		ps.id = id;
		ps.isBatter = isBatter;
		// indicate modified state
		modified = true;
		// store the new list
		save();
		return true;
	}
	
	/**
	 * Removes the player entry.  Triggers an update which saves the
	 * record set.
	 */
	public final void removePlayer(String id) {
		if (id == null) return;
		// remove the entry from the hash table
		playerEntries.remove(id);
		// if the id is in the list, then save off the list
		if (trackedPlayers.contains(id)) {
			// removeElement removes only the first occurrence.
			trackedPlayers.removeElement(id);
			save();
		}
	}
	
	public final boolean isTracked(String id) {
		return trackedPlayers.contains(id);
	}
	
	/**
	 * Saves the tracked players list to the record store.
	 */
	private void save() {
		try {
			StringBuffer data = new StringBuffer();
			for (int i=0; i<trackedPlayers.size(); ++i) {
				String id = (String) trackedPlayers.elementAt(i);
				data.append(id);
				data.append(":");
				PlayerStats ps = (PlayerStats) playerEntries.get(id);
				// A missing entry writes an empty position, which parses back as a batter with
				// position "".
				if (ps != null) {
					data.append(ps.position);
					if (!ps.isBatter) data.append("-P");
				}
				data.append(":");
			}
			byte[] rawData = data.toString().getBytes();
			RecordStore rs;
			rs = RecordStore.openRecordStore("playertracker", true);
			// The first save creates record 1; later saves overwrite it.
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(rawData, 0, rawData.length);
				} else {
					rs.setRecord(1, rawData, 0, rawData.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			Logger.logDefault("Error saving player tracker data");
			Logger.logDefault(t.toString());
		}
	}

	public final int count() {
		return trackedPlayers.size();
	}

	public final Object getItem(int index) {
		// A negative index throws ArrayIndexOutOfBoundsException.
		if (index < trackedPlayers.size()) {
			String id = (String) trackedPlayers.elementAt(index);
			if (id != null) return playerEntries.get(id);
		}
		return null;
	}

	/**
	 * The mvp list contains updated data about multiple players.  This method
	 * merges the data in but does not modify the tracked player list ordering.
	 */
	public final void mergeFrom(MvpList source) {
		for (int i=0; i<source.getCount(); ++i) {
			PlayerStats theirs = source.getEntry(i);
			PlayerStats ours = (PlayerStats) playerEntries.get(theirs.id);
			if (ours == null) {
				ours = new PlayerStats();
				// Players not in trackedPlayers get entries here but are never saved, since save
				// only writes listed ids.
				playerEntries.put(theirs.id, ours);
			}
			ours.copyFrom(theirs);
			modified = false;
		}
	}
}
