/*
 * Adds Brightcove elements to the MRSS parser and fills BrightcoveMRSSItem objects with player,
 * playlist and title IDs, duration, embeddability, view count and error details. Each value comes
 * from element text: every handler shares the inherited buffer, reads it in end, and writes to the
 * current item if there is one. startPrefixMapping first lets MRSSParser register its media
 * handlers. Then, for a prefix bound to the Brightcove namespace, it maps prefixed element names
 * such as bc:titleid to these handlers.
 */
package com.belronor.android.framework.wxdata.rss.mrss.bc;

import com.belronor.android.framework.wxdata.rss.mrss.MRSSParser;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BrightcoveMRSSParser extends MRSSParser {
    public static final String BRIGHTCOVE_MRSS_NS = "http://www.brightcove.tv/link";
    
	public static final String E_BC_PLAYER_ID = "playerid";
	public static final String E_BC_LINEUP_ID = "lineupid";
	public static final String E_BC_TITLE_ID = "titleid";
	/**
	 * Registered under the Brightcove prefix, so it is separate from the duration attribute that
	 * MRSSParser reads from media content.
	 */
	public static final String E_BC_DURATION = "duration";
	public static final String E_BC_ERROR_CODE = "code";
	public static final String E_BC_ERROR_MESSAGE = "message";
	public static final String E_BC_EMBEDDABLE = "embeddable";	
	public static final String E_BC_VIEW_COUNT = "viewcount";
	
	/**
	 * Attribute of the viewcount element, passed to BrightcoveViewCountPeriod.getPeriodFromString.
	 */
	public static final String A_PERIOD = "period";
	
	
	/**
	 * Stores the element text unparsed as the player ID.
	 */
	private final TagHandler playerIdHandler = new BufferableTagHandler(buffer) {
            public void end(String ns, String localName, String qName) {
                BrightcoveMRSSItem item = getItem();
                if (item != null) {
                    item.setPlayerId(getBufferedString());
                }
            }
        };
    /**
     * The lineup ID element fills the item's playlist ID field.
     */
    private final TagHandler lineupIdHandler = new BufferableTagHandler(buffer) {
            public void end(String ns, String localName, String qName) {
                BrightcoveMRSSItem item = getItem();
                if (item != null) {
                    item.setPlaylistId(getBufferedString());
                }
            }
        };
    /**
     * Parses the text as a long with 0 as the default, as the duration handler below also does.
     */
    private final TagHandler titleIdHandler = new BufferableTagHandler(buffer) {
                public void end(String ns, String localName, String qName) {
                    BrightcoveMRSSItem item = getItem();
                    if (item != null) {
                        item.setTitleId(WxAppParserUtils.longValue(getBufferedString(), 0));
                    }
                }
            };
    private final TagHandler durationHandler = new BufferableTagHandler(buffer) {
                public void end(String ns, String localName, String qName) {
                    BrightcoveMRSSItem item = getItem();
                    if (item != null) {
                        item.setDuration(WxAppParserUtils.longValue(getBufferedString(), 0));
                    }
                }
            };
    /**
     * Converts the text with WxAppParserUtils.booleanValue before storing it.
     */
    private final TagHandler embeddableHandler = new BufferableTagHandler(buffer) {
            public void end(String ns, String localName, String qName) {
                BrightcoveMRSSItem item = getItem();
                if (item != null) {
                    item.setEmbeddable(WxAppParserUtils.booleanValue(getBufferedString()));
                }
            }
        };
    /**
     * Keeps the period from the start tag in a handler field until end builds the count. The
     * single handler instance is reused, so each viewcount start tag overwrites the field; this
     * works because start and end arrive in pairs for a non-nested element.
     */
    private final TagHandler viewCountHandler = new BufferableTagHandler(buffer) {
                private BrightcoveViewCountPeriod period;
                public void start(String ns, String localName, String qName,
                        Attributes attributes) {
                    // Keeps the inherited start behaviour of BufferableTagHandler before reading
                    // the attribute.
                    super.start(ns, localName, qName, attributes);
                    period = BrightcoveViewCountPeriod.getPeriodFromString( WxAppParserUtils.stringValue(attributes, A_PERIOD) );
                }
                
                public void end(String ns, String localName, String qName) {
                    BrightcoveMRSSItem item = getItem();
                    if (item != null) {
                        item.setViewCount( new BrightcoveViewCount(
                                WxAppParserUtils.intValue(getBufferedString(), 0), period) );
                    }
                }
            };
            
            /**
             * The code and message handlers create the item's BrightcoveError lazily and share it,
             * so the two elements fill one error object in either order. The code is parsed with 0
             * as its default.
             */
            private final TagHandler errorCodeHandler = new BufferableTagHandler(buffer) {
                public void end(String ns, String localName, String qName) {
                    BrightcoveMRSSItem item = getItem();
                    if (item != null) {
                        BrightcoveError error = item.getError();
                        if(error == null) {
                            error = new BrightcoveError();
                            item.setError(error);
                        }
                            
                        error.setCode(WxAppParserUtils.intValue(getBufferedString(), 0));
                    }
                }
            };

            private final TagHandler errorMessageHandler = new BufferableTagHandler(buffer) {
                public void end(String ns, String localName, String qName) {
                    BrightcoveMRSSItem item = getItem();
                    if (item != null) {
                        BrightcoveError error = item.getError();
                        if(error == null) {
                            error = new BrightcoveError();
                            item.setError(error);
                        }
                            
                        error.setMessage(getBufferedString());
                    }
                }
            };

	/**
	 * The media type is passed on as MRSSParser's content filter.
	 */
	public BrightcoveMRSSParser(String mediaType) {
	    super(mediaType);
	}
	
    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        // Calling super first keeps the MRSS content and thumbnail handlers registered alongside
        // the Brightcove ones.
        super.startPrefixMapping(prefix, uri);
        
        if (BRIGHTCOVE_MRSS_NS.equals(uri)) {
            handlers.put(prefix + ":" + E_BC_PLAYER_ID, playerIdHandler);
            handlers.put(prefix + ":" + E_BC_LINEUP_ID, lineupIdHandler);
            handlers.put(prefix + ":" + E_BC_TITLE_ID, titleIdHandler);
            handlers.put(prefix + ":" + E_BC_DURATION, durationHandler);
            handlers.put(prefix + ":" + E_BC_EMBEDDABLE, embeddableHandler);
            handlers.put(prefix + ":" + E_BC_VIEW_COUNT, viewCountHandler);
            
            // Error elements are keyed by their local name under the Brightcove prefix, for
            // example bc:code and bc:message.
            handlers.put(prefix + ":" + E_BC_ERROR_CODE, errorCodeHandler);
            handlers.put(prefix + ":" + E_BC_ERROR_MESSAGE, errorMessageHandler);            
        }
    }

	/**
	 * Creates BrightcoveMRSSItem, a subtype of MRSSItem, so the inherited MRSS handlers and this
	 * parser's handlers fill the same item.
	 */
	@Override
	protected BrightcoveMRSSItem createItem() {
	    return new BrightcoveMRSSItem();
	}

    /**
     * Casts the inherited current item; the handlers skip their work when it is null.
     */
    @Override
    protected BrightcoveMRSSItem getItem() {
        return (BrightcoveMRSSItem)item;
    }
}
