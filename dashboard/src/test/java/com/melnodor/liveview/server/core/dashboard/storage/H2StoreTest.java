/*
 * Runs every StoreContractTest case against the H2 store type.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

class H2StoreTest extends StoreContractTest {
    static {
        configure("H2");
    }
}
