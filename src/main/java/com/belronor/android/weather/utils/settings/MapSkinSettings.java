/*
 * Loads the map skin: opens the raw resource, hands it to the parser from createSkinParser, turns
 * read and parse failures into IllegalStateException, and always closes the stream.
 */
package com.belronor.android.weather.utils.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * The skin of the map app, read from an XML resource (res/raw) by the parser that
 * createSkinParser returns. The constructor parses, so a subclass's field initializers run after
 * the parse and overwrite what it set.
 */
public class MapSkinSettings {

    private static final String TAG = MapSkinSettings.class.getSimpleName();

    /**
     * @param id the skin XML resource, e.g. R.raw.app_skin
     * @throws Resources.NotFoundException when there is no such resource
     * @throws IllegalStateException when the skin cannot be read
     */
    public MapSkinSettings(int id, Context ctx) throws Resources.NotFoundException {
        InputStream in = ctx.getResources().openRawResource(id);
        try {
            // createSkinParser is called during construction, so an override must not rely on the
            // subclass's own fields.
            createSkinParser().parse(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the skin resource " + id, e);
        } catch (SAXException e) {
            throw new IllegalStateException("Cannot parse the skin resource " + id, e);
        } finally {
            try {
                // Runs after success and failure alike; a failed close is only logged in debug
                // builds and does not replace the earlier exception.
                in.close();
            } catch (IOException e) {
                if (WxAppConfigInfo.DEBUG) Log.w(TAG, "cannot close the skin resource", e);
            }
        }
    }

    protected MapSkinParser createSkinParser() {
        return new MapSkinParser(this);
    }
}
