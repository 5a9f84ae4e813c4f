/*
 * Callback invoked on each listener after a parser load completes.
 */
package com.belronor.android.framework.wxdata.utils.tessera.tessera30;

public interface Tessera30DataStateListener {

    void onTessera30DataUpdated();
}
