/*
 * Layer whose equality also requires the same sublayer set. The sublayers start as an empty
 * immutable set, and setParsedSublayers replaces them wholesale.
 */
package com.belronor.android.framework.settings;

import java.util.Collections;
import java.util.Set;

/**
 * A layer made of the nested MultiLayer/Layer sublayers, drawn together in their order.
 */
public class MultiLayer extends Layer {

    private Set<Layer> sublayers = Collections.emptySet();

    public Set<Layer> getSublayers() {
        return sublayers;
    }

    public void setParsedSublayers(Set<Layer> sublayers) {
        this.sublayers = sublayers != null ? sublayers : Collections.<Layer>emptySet();
    }

    @Override
    public boolean equals(Object o) {
        // The cast runs only after Layer.equals has proved that o has this same runtime class.
        return super.equals(o) && sublayers.equals(((MultiLayer) o).sublayers);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + sublayers.hashCode();
    }
}
