package com.melnodor.liveview.server.core.dashboard.storage.sb10;

/** No secondary store type: H2 through the LDM bridge. */
class Sb10H2BridgeTest extends Sb10StoreContractTest {

    @Override
    String[] settings() {
        return new String[0];
    }
}
