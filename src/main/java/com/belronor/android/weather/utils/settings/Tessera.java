/*
 * Holds the config's Tessera settings, with version 2.0 as the default, and the Version enum that
 * turns a layer or an overlay category into the identifier that version uses. MapSettingsAccessor
 * calls getLayerIdentifier and getGeoFeatureIdentifier to key its layer and overlay maps and to
 * store the user's choices in preferences.
 */
package com.belronor.android.weather.utils.settings;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.MultiLayer;
import com.belronor.android.framework.settings.OverlayCategory;

/**
 * The Tessera element of the config: the map data server's version and ids.
 */
public class Tessera {

    /**
     * The Tessera versions. Each names layers and feature categories by its own identifiers:
     * 2.0 by the layer Url and the category FeatureID, 3.0 by the layer ID and the category ID.
     */
    public enum Version {

        TESSERA_2_0("2.0") {
            @Override
            protected String getSingleLayerIdentifier(Layer layer) {
                return layer.getUrl();
            }

            @Override
            public String getGeoFeatureIdentifier(OverlayCategory category) {
                return category.featureId;
            }
        },
        TESSERA_3_0("3.0") {
            @Override
            protected String getSingleLayerIdentifier(Layer layer) {
                return layer.getTesseraID();
            }

            @Override
            public String getGeoFeatureIdentifier(OverlayCategory category) {
                return category.tesseraFeatureId;
            }
        };

        /** Joins the sublayer identifiers of a multi-layer. */
        private static final String SUBLAYER_SEPARATOR = "+";

        /**
         * The text getVersionFromString matches, e.g. "2.0".
         */
        private final String text;

        private Version(String text) {
            this.text = text;
        }

        /**
         * "2.0" or "3.0" (blanks around are ignored); null for any other text.
         */
        public static Version getVersionFromString(String text) {
            if (text != null) {
                for (Version v : values()) {
                    // The input is trimmed but otherwise must match exactly, so " 3.0 " gives
                    // TESSERA_3_0 while "3" gives null.
                    if (v.text.equals(text.trim())) {
                        return v;
                    }
                }
            }
            return null;
        }

        /**
         * The identifier of the layer for this version; for a multi-layer its sublayers'
         * identifiers joined by "+". Null or empty when the layer cannot be identified.
         */
        public String getLayerIdentifier(Layer layer) {
            // Each sublayer is identified by this version's single-layer rule; a sublayer that is
            // itself a multi-layer is not expanded further.
            if (layer instanceof MultiLayer) {
                StringBuilder b = new StringBuilder();
                for (Layer sublayer : ((MultiLayer) layer).getSublayers()) {
                    String id = getSingleLayerIdentifier(sublayer);
                    // One unidentifiable sublayer makes the whole multi-layer unidentifiable: for
                    // sublayers "a" and null the result is null, not "a".
                    if (id == null || "".equals(id)) {
                        return null;
                    }
                    // The separator goes only between identifiers, so sublayers "a" and "b" give
                    // "a+b"; a multi-layer with no sublayers gives "", which callers treat as
                    // empty.
                    if (b.length() > 0) {
                        b.append(SUBLAYER_SEPARATOR);
                    }
                    b.append(id);
                }
                return b.toString();
            }
            return getSingleLayerIdentifier(layer);
        }

        protected abstract String getSingleLayerIdentifier(Layer layer);

        /**
         * The identifier of the feature category for this version; null or empty when the
         * category cannot be identified.
         */
        public abstract String getGeoFeatureIdentifier(OverlayCategory category);
    }

    /**
     * Used when the config sets no version, and by the default Tessera that MapSettingsAccessor
     * builds when the config has no Tessera element.
     */
    private Version version = Version.TESSERA_2_0;
    private String domain;
    private String release;
    private String culture;
    private String memberId;
    private String mapId;

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * The server's base URL.
     */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }
}
