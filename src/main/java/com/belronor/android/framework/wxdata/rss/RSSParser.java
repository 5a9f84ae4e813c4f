/*
 * Parses an RSS document with a SAX handler that sends each element, by qualified name, to a
 * TagHandler. The handler is pushed on a stack at element start and popped at element end, so
 * nested unknown elements stay balanced. One shared StringBuilder collects all character data;
 * each text-bearing handler clears it at its own start and reads it at its end. Values are set on
 * the current item when inside an item element and on the feed otherwise. The resulting RSSFeed is
 * created at document start and read back through getFeed.
 */
package com.belronor.android.framework.wxdata.rss;

import android.text.Html;
import android.text.Spanned;

import com.belronor.android.framework.wxdata.utils.WxAppParserUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSParser extends DefaultHandler {

    /**
     * Receives the start and end of one element; the same instance may be used by many elements,
     * so per-element state lives in the enclosing parser.
     */
    public static interface TagHandler {
        void start(String nsURI, String localName, String qname, Attributes attributes);

        void end(String nsURI, String localName, String qname);
    }

    public static class SimpleTagHandler implements TagHandler {

        @Override
        public void start(String nsURI, String localName, String qname, Attributes attributes) {

        }

        @Override
        public void end(String nsURI, String localName, String qname) {

        }

    }

    /**
     * Clears the shared buffer when its element opens, so getBufferedString at end returns all
     * text seen since then, nested child text included.
     */
    public static class BufferableTagHandler extends SimpleTagHandler {
        private StringBuilder buffer;

        public BufferableTagHandler(StringBuilder buffer) {
            this.buffer = buffer;
        }

        @Override
        public void start(String nsURI, String localName, String qname, Attributes attributes) {
            buffer.setLength(0);
        }

        public String getBufferedString() {
            return buffer.toString();
        }
    }

    protected static final int DEFAULT_NAMERIC_VALUE = 0;

    public static final String NS_TAG_SEPARATOR = ":";

    public static final String E_ITEM = "item";

    public static final String E_TITLE = "title";

    public static final String E_LINK = "link";

    public static final String E_CATEGORY = "category";

    public static final String E_PUBDATE = "pubDate";

    public static final String E_DESCRIPTION = "description";

    /**
     * Keyed by qualified name, so a prefixed element such as one in another namespace matches only
     * if registered under the prefixed name; subclasses can add entries.
     */
    protected final Map<String, TagHandler> handlers = new HashMap<String, TagHandler>(7);

    /**
     * Works as a stack: the head is the handler of the innermost open element, pushed in
     * startElement and popped in endElement.
     */
    private LinkedList<TagHandler> handlerStack = new LinkedList<TagHandler>();

    /**
     * Used for any unregistered element so that every start still pushes exactly one handler for
     * its end to pop.
     */
    private TagHandler defaultTagHandler = new SimpleTagHandler();

    protected RSSFeed feed;

    protected RSSItem item;

    /**
     * Shared by all buffering handlers and appended to by characters, so text from unregistered
     * elements also accumulates until the next buffering handler clears it.
     */
    protected StringBuilder buffer = new StringBuilder();
    
    /**
     * This is the object replacement character that Html.fromHtml leaves in place of images; it is
     * removed from descriptions.
     */
    private static final String TEXTVIEW_IMAGE_TAG = "\uFFFC";

    /**
     * Creates the item through createItem so subclasses can supply their own type; the item is
     * added to the feed only when its element closes.
     */
    private final TagHandler rssItemHandler = new SimpleTagHandler() {
        @Override
        public void start(String nsURI, String localName, String qname, Attributes attributes) {
            item = createItem();
        }

        @Override
        public void end(String nsURI, String localName, String qname) {
            feed.addItem(item);
            item = null;
        }
    };

    /**
     * Outside an item this sets the feed title, so any title element that closes before the first
     * item, wherever it is nested, overwrites it.
     */
    private final TagHandler titleHandler = new BufferableTagHandler(buffer) {
        @Override
        public void end(String nsURI, String localName, String qname) {
            String title = getBufferedString();
            if (item == null) {
                feed.setTitle(title);
            } else {
                item.setTitle(title);
            }
        }
    };

    private final TagHandler descriptionHandler = new BufferableTagHandler(buffer) {
        // Matches whitespace-only text, which is stored as a null description.
        Matcher matcher = Pattern.compile("^\\s*$").matcher("");
        Matcher tralingWhitespaceReplacer =
                Pattern.compile("^\\s+|\\s+$").matcher("");
        Matcher startWhitespaceMultiLineReplacer = Pattern.compile("^\\s+", Pattern.MULTILINE)
                .matcher("");
        @Override
        public void end(String nsURI, String localName, String qname) {
            final String description;
            String text = getBufferedString();
            Spanned spanned = Html.fromHtml(text);
            // HTML markup and entities are turned into plain text before whitespace handling, so
            // the description is stored as text and not as HTML.
            text = spanned.toString().replace(TEXTVIEW_IMAGE_TAG, "");
            text = text.trim();
            if (text.length() > 0) {
                tralingWhitespaceReplacer.reset(text);
                text = tralingWhitespaceReplacer.replaceAll("");
                startWhitespaceMultiLineReplacer.reset(text);
                // Each line's leading whitespace becomes one newline, so a run of blank lines
                // collapses: "a\n\n  b" becomes "a\n\nb".
                text = startWhitespaceMultiLineReplacer.replaceAll("\n");
                matcher.reset(text);
                if (matcher.matches()) {
                    description = null;
                } else {
                    description = text;
                }
            } else {
                description = null;
            }
            // Empty and whitespace-only descriptions are stored as null rather than as an empty
            // string.
            if (item == null) {
                feed.setDescription(description);
            } else {
                item.setDescription(description);
            }
        }
    };

    private final TagHandler linkHandler = new BufferableTagHandler(buffer) {
        @Override
        public void end(String nsURI, String localName, String qname) {
            String url = getBufferedString();
            if (item == null) {
                feed.setLink(url);
            } else {
                item.setLink(url);
            }
        }
    };

    private final TagHandler pubdateHandler = new BufferableTagHandler(buffer) {
        @Override
        public void end(String nsURI, String localName, String qname) {
            String pubDate = getBufferedString();

            // The pubDate text is converted by WxAppParserUtils using RFC 822 date rules.
            Date date = WxAppParserUtils.dateValueRFC822(pubDate);

            if (item == null) {
                feed.setPubDate(date);
            } else {
                item.setPubDate(date);
            }
        }
    };

    private final TagHandler categoryHandler = new BufferableTagHandler(buffer) {
        @Override
        public void end(String nsURI, String localName, String qname) {
            String category = getBufferedString();

            if (item == null) {
                feed.addCategory(category);
            } else {
                item.addCategory(category);
            }
        }
    };

    /**
     * Each element name maps to a single handler, so a subclass that puts a new handler under one
     * of these names replaces it.
     */
    public RSSParser() {
        handlers.put(E_ITEM, rssItemHandler);
        handlers.put(E_TITLE, titleHandler);
        handlers.put(E_DESCRIPTION, descriptionHandler);
        handlers.put(E_LINK, linkHandler);
        handlers.put(E_CATEGORY, categoryHandler);
        handlers.put(E_PUBDATE, pubdateHandler);
    }

    @Override
    public void startDocument() throws SAXException {
        // Starting a new document replaces the feed, so one parser returns only the most recent
        // document's result.
        feed = new RSSFeed();
    }

    @Override
    public void startElement(String nsURI, String localName, String qname, Attributes attributes) {

        // Lookup uses qname and ignores the namespace URI and local name.
        TagHandler handler = handlers.get(qname);

        if (handler == null) {
            handler = defaultTagHandler;
        }
        // The handler is pushed before start runs, keeping the stack in step even for elements
        // that have no handler of their own.
        handlerStack.addFirst(handler);
        handler.start(nsURI, localName, qname, attributes);

    }

    @Override
    public void endElement(String nsURI, String localName, String qname) {
        // Pops the handler pushed by the matching start, since SAX delivers ends in reverse order
        // of starts.
        TagHandler handler = handlerStack.poll();
        handler.end(nsURI, localName, qname);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text may come in several chunks per element, so it is appended rather than assigned.
        buffer.append(ch, start, length);
    }

    /**
     * Returns parsed rss feed.<br>
     * 
     * @return rss feed.
     */
    public RSSFeed getFeed() {
        // Returns null before any document has started, and the feed of the last parsed document
        // afterwards.
        return feed;
    }

    /**
     * Allows to supply derived parsers with custom item to be used during parsing.<br>
     * 
     * @return new {@link RSSItem} instance.
     */
    protected RSSItem createItem() {
        // Called at each item start; the default creates a plain RSSItem.
        return new RSSItem();
    }

    /**
     * Allows to retrieve current item during parsing process. Can be used in derived classes to
     * implement more advanced tag handlers e.g. extensions.
     * 
     * @return current rss item
     */
    protected RSSItem getItem() {
        return item;
    }
}
