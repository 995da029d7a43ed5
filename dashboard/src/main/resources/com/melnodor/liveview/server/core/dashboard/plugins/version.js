/*
 * The version object handed to every contribution migrator as its first argument:
 *
 *     function(version, configuration) {
 *         if (version.compare(configuration.version, '1.2.0') < 0) { ... }
 *     }
 *
 * getCurrentVersion() gives the running dashboard version; compareTo(v) and compareAllTo(v) compare
 * it with v; compare(v1, v2) and compareAll(v1, v2) compare two versions (null orders first). The
 * compare* functions compare major.minor.service, the compareAll* functions the whole version.
 */
(function() {
    var VersionForJS = Java.type('com.melnodor.liveview.server.core.dashboard.plugins.VersionForJS');

    return {
        getCurrentVersion: function() {
            return VersionForJS.getCurrentVersion();
        },
        compareTo: function(otherVersion) {
            return VersionForJS.compareTo(otherVersion);
        },
        compareAllTo: function(otherVersion) {
            return VersionForJS.compareAllTo(otherVersion);
        },
        compare: function(versionOne, versionTwo) {
            return VersionForJS.compare(versionOne, versionTwo);
        },
        compareAll: function(versionOne, versionTwo) {
            return VersionForJS.compareAll(versionOne, versionTwo);
        }
    };
})();
