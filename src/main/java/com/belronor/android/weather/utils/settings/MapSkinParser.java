/*
 * Builds an android.sax element tree once, in the constructor; parse then streams a skin XML
 * through it, and each registered element listener writes into the shared MapSkinSettings.
 * Subclasses add to the tree by overriding initMap.
 */
package com.belronor.android.weather.utils.settings;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Reads the skin XML (root element Skin) into MapSkinSettings with android.sax listeners. The
 * map screen's values (weather bar and current conditions) sit in the Map element, which
 * initMap registers; the rest sit directly under the root.
 */
public class MapSkinParser {

    protected static final String E_SKIN = "Skin";
    protected static final String E_MAP = "Map";

    protected RootElement root;
    protected MapSkinSettings settings;

    /**
     * Builds the element tree at once; a subclass's initParser runs before its own fields are
     * initialized.
     */
    public MapSkinParser(MapSkinSettings settings) {
        this.settings = settings;
        initParser();
    }

    protected void initParser() {
        root = new RootElement(E_SKIN);
        // getChild registers Map only as a direct child of Skin, so a Map element nested deeper is
        // not seen.
        initMap(root.getChild(E_MAP));
    }

    /**
     * Registers the listeners of the Map element's children. The base map skin has none.
     */
    protected void initMap(Element map) {
    }

    /**
     * Reads the stream as UTF-8 into the settings.
     */
    public void parse(InputStream in) throws IOException, SAXException {
        // The root's content handler drives only the listeners registered in initParser;
        // android.sax passes over elements that have none.
        Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
    }
}
