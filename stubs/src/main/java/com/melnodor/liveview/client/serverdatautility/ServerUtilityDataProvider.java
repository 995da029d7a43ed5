// Stand-in for the host server's class com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider.
package com.melnodor.liveview.client.serverdatautility;

/**
 * Provides the data the host's import and export utility moves.
 */
public interface ServerUtilityDataProvider {

    /**
     * What an import does with an item whose id is already stored: skip the item, abort the
     * import of its type, or override the stored item.
     */
    enum DATA_POLICY {
        SKIP,
        ABORT,
        OVERRIDE
    }
}
