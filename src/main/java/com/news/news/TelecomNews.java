/*
 * Mutable bean that adds four push fields to News; every setter stores its value unchecked and the
 * matching getter returns it, with 0 or null until set.
 */
package com.news.news;

/**
 * A news of type "com.news.type.telecom": pushed info with its content and link.
 */
public class TelecomNews extends News {
	/**
	 * Held as an int rather than a boolean, so any value a caller stores is kept as it is.
	 */
	private int autoLink;
	private String linkUri;
	private String msgType;
	private String serviceType;

	public int getAutoLink() {
		return autoLink;
	}
	public void setAutoLink(int autoLink) {
		this.autoLink = autoLink;
	}

	public String getLinkUri() {
		return linkUri;
	}
	public void setLinkUri(String linkUri) {
		this.linkUri = linkUri;
	}

	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
}
