/*
 * Represents one media RSS item that holds, besides the base RSS fields, one content entry and one
 * thumbnail set by the parser.
 */
package com.belronor.android.framework.wxdata.rss.mrss;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.rss.RSSItem;

public class MRSSItem extends RSSItem {

    private static final String TAG = MRSSItem.class.getSimpleName();
	
    private MRSSContent content;
    private MRSSThumbnail thumbnail; 

	public MRSSContent getContent() {
		return content;
	}

	public void setContent(MRSSContent content) {
		this.content = content;
	}

    public void setThumbnail(MRSSThumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    public MRSSThumbnail getThumbnail() {
        return thumbnail;
    }
    
    /**
     * Returns the description if it has non-whitespace text, otherwise the title under the same
     * test, otherwise null. For example, a description of "  " with the title "News" gives "News".
     * The chosen value is returned untrimmed.
     */
    @Override
    public String toString() {
    	String value;
    	if ( getDescription() != null && getDescription().trim().length() != 0 ) {
			value = getDescription();
		} else if ( getTitle() != null && getTitle().trim().length() != 0 ) {
			value = getTitle();
		} else {
		    if(WxAppConfigInfo.DEBUG) {
		        Log.w(TAG, "MRSSItem title and description are empty.");
		    }
			value = null;
		}
    	return value;
    }
}
