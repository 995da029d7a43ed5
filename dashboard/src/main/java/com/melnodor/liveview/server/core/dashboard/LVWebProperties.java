/*
 * Holds the dashboard's settings as interface constants, each read once from a system property
 * when the interface is first initialized, with a default where one is given. Later changes to the
 * properties are not seen.
 */
package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.sb.util.Util;

public interface LVWebProperties {
    String FILE_STORE_MODIFICATION_SCAN_ENABLED = Util.getSystemProperty("liveview.web.pstore.file.scan.enabled", "false");
    String UNAUTHENTICATED_PRINCIPAL = Util.getSystemProperty("liveview.web.unauthenticated.principal", "admin");
    /**
     * Comma-separated list. LVWebAuthConfigurator splits it and seeds each name with an ANY
     * permission on all resources.
     */
    String PRIVILEGED_PRINCIPALS = Util.getSystemProperty("liveview.web.privileged.principals", "admin");
    String TEMPLATE_PRINCIPAL = Util.getSystemProperty("liveview.web.template.principal");
    int RESOURCE_LOCKS_CACHE_SIZE = Util.getIntSystemProperty("liveview.web.resource.locks.cache.size", 10000);
    String SEARCH_INDEX_STORAGE_TYPE = Util.getSystemProperty("liveview.web.search.lucene.index.storage", "memory");
    String SEARCH_INDEX_STORAGE_LOCATION = Util.getSystemProperty("liveview.web.search.lucene.index.location");

    /**
     * For each UI setting below, the property name is kept as its own constant next to the value
     * it names.
     */
    String UI_AUTO_DETECT_PROXY_PROP_NAME = "liveview.web.ui.autoDetectProxy";
    String UI_AUTO_DETECT_PROXY = Util.getSystemProperty(UI_AUTO_DETECT_PROXY_PROP_NAME);

    String UI_PROXY_COMMUNICATION_PROP_NAME = "liveview.web.ui.proxy";
    String UI_PROXY_COMMUNICATION = Util.getSystemProperty(UI_PROXY_COMMUNICATION_PROP_NAME);

    String UI_GEO_ANALYTICS_CUSTOMER_ID_PROP_NAME = "liveview.web.ui.geoAnalyticsCustomerId";
    String UI_GEO_ANALYTICS_CUSTOMER_ID = Util.getSystemProperty(UI_GEO_ANALYTICS_CUSTOMER_ID_PROP_NAME);

    String UI_GEO_ANALYTICS_API_KEY_PROP_NAME = "liveview.web.ui.geoAnalyticsApiKey";
    String UI_GEO_ANALYTICS_API_KEY = Util.getSystemProperty(UI_GEO_ANALYTICS_API_KEY_PROP_NAME);

    int JOBS_CACHE_SIZE = Util.getIntSystemProperty("liveview.web.jobs.cache.size", 100);
    int JOBS_FILE_PARAM_CACHE_SIZE = Util.getIntSystemProperty("liveview.web.jobs.params.file.cache.size", 100);

    /**
     * Comma-separated like PRIVILEGED_PRINCIPALS. Each name is seeded with a READ permission on
     * all resources.
     */
    String READ_ONLY_PRINCIPALS = Util.getSystemProperty("liveview.web.readonly.principals", "reader");

    int TIMER_THREAD_POOL_THREAD_COUNT = Util.getIntSystemProperty("liveview.web.timer.threadpool.count", 2);

    long PLUGINS_FOLDER_RELOAD_INTERVAL = Util.getLongSystemProperty("liveview.web.plugins.reload.interval", 5_000);
}
