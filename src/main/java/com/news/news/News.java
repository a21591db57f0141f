/*
 * Plain data holder for one message: id, type, title, date, read and urgency states, content text,
 * an attached file and a lock flag, each with a getter and setter and no checks, plus constants
 * shared with the rest of the program.
 */
package com.news.news;

import java.io.File;
import java.util.Date;

public class News {
	public static final String INTENT_MSG_TAG = "msg";
	public static final String NEWS_TELECOM_TYPE = "com.news.type.telecom";
	public static final String NEWS_NORMAL_TYPE="com.news.type.normal";
	public static final String STATUS_NORMAL = "normal";
	public static final String STATUS_URGENCY = "urgency";
	public static final String STATUS_UNREAD = "unread";
	public static final String STATUS_READED = "readed";
	public static final String ATTRIBUTE_FILE_NAME = "msg_desc.xml";
	public static final String MSG_URL="http://192.168.1.150/";
	/**
	 * These int codes and the ones below are only values here; any code comparing against them
	 * relies on these exact numbers, so changing one means changing every place that stores or
	 * tests it.
	 */
	public static final int  MSG_IS_HTTP=3;
	public static final int  MSG_IS_SIP=4;
	public static final int  MSG_HAS_NUMBER=5;
	public static final int  MSG_HAS_URL=6;
	public static final int  MSG_HAS_NUMBER_AND_URL=7;
	public static final int URI_MANUAL_LINK = 0;
	public static final int URI_AUTO_LINK = 1;
	/**
	 * Count limits kept as constants; nothing in this class enforces them.
	 */
	public static final int  ADS_FILE_LIMIT= 10;
	public static final int  MESSAGE_LIMIT = 500;
	public static final int FORMAT_HTML = 1;
	public static final int FORMAT_TEXT = 2;
	/**
	 * Fields start as null, 0 or false until set, since no constructor assigns them.
	 */
	private int id;
	private String type;
	private String title;
	private Date date;
	private String readState;
	private String urgencyState;
	private String content;
	private File file;
	private boolean locked;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
	public String getReadState() {
		return readState;
	}
	public void setReadState(String readState) {
		this.readState = readState;
	}
	public String getUrgencyState() {
		return urgencyState;
	}
	public void setUrgencyState(String urgencyState) {
		this.urgencyState = urgencyState;
	}

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
    	}

	public File getFile() {
	    return file;
	}

	public void setFile(File file) {
	    this.file = file;
	}

	public void setLocked(boolean locked) {
	    this.locked = locked;
	}

	public boolean isLocked() {
	    return locked;
	}

}
