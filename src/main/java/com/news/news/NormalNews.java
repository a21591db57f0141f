/*
 * Mutable bean that adds four SMS fields to News; each getter returns what its setter last stored,
 * and an unset field keeps the Java default of 0 or null.
 */
package com.news.news;

/**
 * A news of type "com.news.type.normal": an SMS text kept in a file, with the number and url it
 * carried.
 */
public class NormalNews extends News {
	/**
	 * Format codes are held as raw ints with no range check.
	 */
	private int msgFormat;
	private int textFormat;
	private String url;
	private String number;

	public int getMsgFormat() {
		return msgFormat;
	}
	public void setMsgFormat(int msgFormat) {
		this.msgFormat = msgFormat;
	}

	public int getTextFormat() {
		return textFormat;
	}
	public void setTextFormat(int textFormat) {
		this.textFormat = textFormat;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
}
