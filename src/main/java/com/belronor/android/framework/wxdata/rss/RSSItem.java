/*
 * Mutable value for one RSS item, filled by setters while parsing; the link is read back through
 * getUrl, and the title serves as the item's text through toString.
 */
package com.belronor.android.framework.wxdata.rss;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One item of an RSS feed. Its link is the URL of the full story.
 */
public class RSSItem {

	private String title;
	private String description;
	private String link;
	private Date pubDate;
	private final List<String> categories = new ArrayList<String>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the plain-text description, or null when there is none
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * @return the item's link
	 */
	public String getUrl() {
		// Returns the same field that setLink writes.
		return link;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public void addCategory(String category) {
		categories.add(category);
	}

	/**
	 * The title: the row text of the list and the title of the details screen.
	 */
	@Override
	public String toString() {
		// Null when setTitle was never called.
		return title;
	}
}
