/*
 * Extends the base SAX RSS parser with handlers for the media RSS content and thumbnail elements
 * and produces MRSSItem objects. When a prefix is bound to the MRSS namespace, startPrefixMapping
 * registers both handlers in the inherited handlers map under that prefix, such as media:content.
 * The content handler keeps only entries whose type attribute matches requiredMediaType, and the
 * thumbnail handler keeps the first thumbnail that has a URL. Subclasses add further namespaces
 * the same way.
 */
package com.belronor.android.framework.wxdata.rss.mrss;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.rss.RSSParser;
import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * MRSS format parser.
 * Only content and thumbnail tags are supported.
 */
public class MRSSParser extends RSSParser {

    protected final static String TAG = MRSSParser.class.getSimpleName();
    
    /**
     * Namespace URI that triggers registration of the media handlers; it is compared by exact
     * string equality.
     */
    public static final String MRSS_NS = "http://search.yahoo.com/mrss/";
    
    public static final String E_CONTENT = "content";
    public static final String E_THUMBNAIL = "thumbnail";
    
    public static final String A_TYPE = "type";
    public static final String A_URL = "url";
    public static final String A_FILE_SIZE = "fileSize";
    public static final String A_MEDIUM = "medium";
    public static final String A_IS_DEFAULT = "isDefault";
    public static final String A_EXPRESSION = "expression";
    public static final String A_BIT_RATE = "bitrate";
    public static final String A_FRAME_RATE = "framerate";
    public static final String A_SAMPLING_RATE = "samplingrate";
    public static final String A_CHANNELS = "channels";
    public static final String A_DURATION = "duration";
    public static final String A_HEIGHT = "height";
    public static final String A_WIDTH = "width";
    public static final String A_LANG = "lang";

    /**
     * Builds an MRSSContent from the attributes of each accepted content element and stores it on
     * the current item. A later accepted element replaces an earlier one, so the last match wins.
     */
    private final TagHandler mediaContentHandler = new SimpleTagHandler() {

        /*
         * example: 
         * <media:content url="..." 
         *      fileSize="22260637" 
         *      type="video/mp4" 
         *      medium="video" isDefault="true" 
         *      expression="sample" 
         *      bitrate="978" 
         *      framerate="29.97" 
         *      samplingrate="44.1" 
         *      channels="2" 
         *      duration="181" 
         *      height="240" 
         *      width="320" 
         *      lang="en"/>
         */
        @Override
        public void start(String ns, String localName, String qName,
                Attributes attributes) {
            MRSSItem item = getItem();
            if (item != null) {
                String type = WxAppParserUtils.stringValue(attributes, A_TYPE);
                // A null or empty requiredMediaType accepts every type; otherwise the type
                // attribute must equal it exactly. For example, a required "video/mp4" rejects
                // type="video/x-flv".
                if (requiredMediaType != null 
                        && !"".equals(requiredMediaType) 
                        && !requiredMediaType.equals(type)) {
                    if(WxAppConfigInfo.DEBUG) {
                        Log.d(TAG, "mediaContentHandler: ignoring <content> due to the incopatible media type");
                    }
                    return;
                }

                String url = WxAppParserUtils.stringValue(attributes, A_URL);
                // Zero is passed as the default for each numeric attribute.
                long fileSize = WxAppParserUtils.longValue(attributes, A_FILE_SIZE, 0);
                String medium = WxAppParserUtils.stringValue(attributes, A_MEDIUM);
                boolean isDefault = WxAppParserUtils.booleanValue(attributes, A_IS_DEFAULT);
                String expression = WxAppParserUtils.stringValue(attributes, A_EXPRESSION);
                int bitrate = WxAppParserUtils.intValue(attributes, A_BIT_RATE, 0);
                int framerate = WxAppParserUtils.intValue(attributes, A_FRAME_RATE, 0);
                float samplingrate = WxAppParserUtils.floatValue(attributes, A_SAMPLING_RATE,
                        0.0f);
                int channels = WxAppParserUtils.intValue(attributes, A_CHANNELS, 0);
                int duration = WxAppParserUtils.intValue(attributes, A_DURATION, 0);
                int height = WxAppParserUtils.intValue(attributes, A_HEIGHT, 0);
                int width = WxAppParserUtils.intValue(attributes, A_WIDTH, 0);
                String lang = WxAppParserUtils.stringValue(attributes, A_LANG);

                MRSSContent content = new MRSSContent(url, fileSize, type,
                        medium, isDefault, expression, bitrate, framerate,
                        samplingrate, channels, duration, height, width, lang);
                
                item.setContent(content);
            }
        }
    };

    /**
     * Stores a thumbnail only while the current item has none, so the first thumbnail with a
     * non-empty url wins. A thumbnail without a url is skipped and does not block later ones.
     */
    private final TagHandler mediaThumbnailHandler = new SimpleTagHandler() {
        @Override
        public void start(String ns, String localName, String qName,
                Attributes attributes) {
            MRSSItem item = getItem();
            if (item != null && item.getThumbnail() == null) {
                int height = WxAppParserUtils.intValue(attributes, A_HEIGHT, 0);
                int width = WxAppParserUtils.intValue(attributes, A_WIDTH, 0);
                String url = WxAppParserUtils.stringValue(attributes, A_URL);
                
                if(url != null && !"".equals(url)) {
                    MRSSThumbnail thumbnail = new MRSSThumbnail(url, height, width);
                    item.setThumbnail(thumbnail);
                }
            }
        }
    };

    /**
     * Media type that content elements must match; set once through the constructor and readable
     * by subclasses.
     */
    protected String requiredMediaType;
    
    public MRSSParser(String requiredMediaType) {
        this.requiredMediaType = requiredMediaType;
    }
    
    /**
     * Base mapping runs first. Keys are built from the prefix declared in the feed, so binding the
     * namespace to "media" registers "media:thumbnail" and "media:content", and an empty prefix
     * gives ":content".
     */
    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        super.startPrefixMapping(prefix, uri);
        if (MRSS_NS.equals(uri)) {
            handlers.put(prefix + ":" + E_THUMBNAIL, mediaThumbnailHandler);
            handlers.put(prefix + ":" + E_CONTENT, mediaContentHandler);
        }
    }

    /**
     * Makes the base parser create MRSSItem instances, which getItem and the data provider's casts
     * rely on.
     */
    @Override
    protected MRSSItem createItem() {
        return new MRSSItem(); 
    }

    /**
     * Casts the inherited current item; a null item passes through, and the handlers check for it.
     */
    @Override
    protected MRSSItem getItem() {
        return (MRSSItem) item;
    }    
}
