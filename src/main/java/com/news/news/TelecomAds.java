/*
 * Holds one parsed ad update message: its service and message types, advertise number, slot id,
 * time and an entries id, plus an ordered list of AdUpdateEntry objects. Callers add entries with
 * setAdUpdateEntry and then read them back field by field through index-based getters.
 */
package com.news.news;

import java.util.ArrayList;

public class TelecomAds {
	private String serviceType;
	private String msgType;
	private String advertiseNumber;
	private String adSlotId;

	private long entriesId;
	private long time;

	private ArrayList<AdUpdateEntry> adUpdateEntries = new ArrayList<AdUpdateEntry>();

	public void setServiceType(String value) {
		this.serviceType = value;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setMsgType(String value) {
		this.msgType = value;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setAdvertiseNumber(String value) {
		this.advertiseNumber = value;
	}

	public String getAdvertiseNumber() {
		return advertiseNumber;
	}

	public void setAdSlotId(String value) {
		this.adSlotId = value;
	}

	public String getAdSlotId() {
		return adSlotId;
	}

	/**
	 * Always appends a new entry, even when one with the same content id is already in the list.
	 */
	public void setAdUpdateEntry(String contentId, int priority, String location,
			String path, int playTimes, boolean isAlive) {
		AdUpdateEntry adUpdateEntry = new AdUpdateEntry(contentId, priority,
						location, path, playTimes, isAlive);
		this.adUpdateEntries.add(adUpdateEntry);
   	
	}	

	/**
	 * Gives the upper bound for the index getters: valid indexes run from 0 to this value minus
	 * one.
	 */
	public int getUpdateEntryNum() {
		return adUpdateEntries.size();
	}
	public void setTime(long value) {
		this.time = value;
	}

	public long getTime() {
		return time;
	}
	
	public long getEntriesId() {
		return entriesId;
	}

	public void setEntriesId(long value) {
		this.entriesId = value;
	}

	/**
	 * Out-of-range indexes return null, 0 or false here and below instead of throwing, so a
	 * missing entry cannot be told apart from a stored zero priority or a dead entry.
	 */
	public String getContentId(int index) {
		if ( index < adUpdateEntries.size() && index >= 0 )
			return adUpdateEntries.get(index).getContentId();
		else
			return null;
	}

	public int getPriority(int index) {
		if ( index < adUpdateEntries.size() && index >= 0 )
			return adUpdateEntries.get(index).getPriority();
		else
			return 0;
	}

	public String getLocation(int index) {
		if ( index < adUpdateEntries.size() && index >= 0 )
			return adUpdateEntries.get(index).getLocation();
		else
			return null;
	}

	public String getPath(int index) {
		if ( index < adUpdateEntries.size() && index >= 0 )
			return adUpdateEntries.get(index).getPath();
		else
			return null;
	}
	
	public int getPlayTimes(int index) {
		if ( index < adUpdateEntries.size() && index >= 0 )
			return adUpdateEntries.get(index).getPlayTimes();
		else
			return 0;
	}
	
	public boolean getIsAlive(int index) {
		if ( index < adUpdateEntries.size() && index >= 0 )
			return adUpdateEntries.get(index).isAlive();
		else
			return false;
	}

	/**
	 * Removing shifts every later entry down by one, so callers looping forward must not advance
	 * the index after a removal.
	 */
	public void removeUpdateEntry(int index) {
		if ( index < adUpdateEntries.size() && index >= 0 )
			adUpdateEntries.remove(index);
	}

	public AdUpdateEntry getAdUpdateEntry(int index) {
		if ( index < adUpdateEntries.size() && index >= 0 )
			return adUpdateEntries.get(index);
		else
			return null;
	}
}
