/*
 * Pins down how Version compares, equals and flags internal builds.
 */
package com.melnodor.liveview.server.core.dashboard.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The ordering the storage migration path and the host version checks rest on.
 */
class VersionTest {

    @Test
    void releasesCompareByNumberAndInternalBuildsByTheirWholeValue() {
        // Parts compare as numbers: 10 beats 4, unlike text order.
        assertTrue(new Version("1.10.0").compareTo(new Version("1.4.0")) > 0);
        // A fourth part makes the version greater than the same three parts alone.
        assertTrue(new Version("1.4.0").compareTo(new Version("1.4.0.2")) < 0);
        assertTrue(new Version("1.4.0.10").compareTo(new Version("1.4.0.9")) > 0);
        assertEquals(0, new Version("1.4.0.10").compareTo(new Version("1.4.0"), true));
        assertEquals(new Version("10.4.0"), new Version("10.4.0"));
        // Four parts mark an internal build; three do not.
        assertTrue(new Version("1.4.0.2").isInternal());
        assertFalse(new Version("1.4.0").isInternal());
    }
}
