/*
 * Immutable value holder for one ad entry: the constructor sets all six fields once and the
 * getters only read them back, so an entry never changes after it is built.
 */
package com.news.news;

/**
 * One ad of a TelecomAds: its content id, priority, download location, local path, play count
 * and whether it can be played.
 */
public class AdUpdateEntry {
	private String contentId;
	private int priority;
	private String location;
	private String path;
	private int playTimes;
	private boolean isAlive;

	/**
	 * Arguments are stored exactly as passed, with no checks, so null strings and any int values,
	 * including zero or negative ones, are kept.
	 */
	public AdUpdateEntry(String contentId, int priority, String location,
			String path, int playTimes, boolean isAlive) {
		this.contentId = contentId;
		this.priority = priority;
		this.location = location;
		this.path = path;
		this.playTimes = playTimes;
		this.isAlive = isAlive;
	}

	public String getContentId() {
		return contentId;
	}

	public int getPriority() {
		return priority;
	}

	public String getLocation() {
		return location;
	}

	public String getPath() {
		return path;
	}

	public int getPlayTimes() {
		return playTimes;
	}

	public boolean isAlive() {
		return isAlive;
	}
}
