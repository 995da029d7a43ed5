// Stand-in for the host server's settings holder com.melnodor.liveview.client.LiveViewProperties.
// The dashboard uses these constants as the settings' values, so each holds the value of its
// system property.
package com.melnodor.liveview.client;

import com.melnodor.sb.util.Util;

public interface LiveViewProperties {

    interface H2Service {
        /** The host's data directory ("liveview.data.dir"). */
        String DB_DIR_PROPERTY = Util.getSystemProperty("liveview.data.dir");
    }

    interface SecondaryStorage {
        /** JDBC, DTM, or anything else for H2 ("liveview.secondary.store.type"). */
        String STORE_TYPE = Util.getSystemProperty("liveview.secondary.store.type");
        /** The name of the JDBC data source that holds the metadata. */
        String JDBC_DATA_SOURCE_FOR_METADATA = Util.getSystemProperty("liveview.secondary.store.jdbc.datasource");
        /** The prefix of the metadata tables. */
        String JDBC_TABLE_PREFIX = Util.getSystemProperty("liveview.secondary.store.jdbc.table.prefix", "LVWEB_");
    }
}
