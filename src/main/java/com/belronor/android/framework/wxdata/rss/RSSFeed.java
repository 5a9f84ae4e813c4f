/*
 * Mutable holder filled in by an RSS reader: setters and adders take channel values as they are
 * read, and the item and category lists keep the order of the calls.
 */
package com.belronor.android.framework.wxdata.rss;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An RSS channel: its own title, description, link, date and categories, and its items in
 * document order.
 */
public class RSSFeed {

	private String title;
	private String description;
	private String link;
	private Date pubDate;
	/**
	 * The lists are final and created up front, so the adders never meet null.
	 */
	private final List<String> categories = new ArrayList<String>();
	private final List<RSSItem> items = new ArrayList<RSSItem>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public void addCategory(String category) {
		categories.add(category);
	}

	public void addItem(RSSItem item) {
		items.add(item);
	}

	/**
	 * @return the items; empty, never null
	 */
	public List<RSSItem> getItems() {
		// Returns the list itself rather than a copy, so changes made through it show in the feed.
		return items;
	}
}
