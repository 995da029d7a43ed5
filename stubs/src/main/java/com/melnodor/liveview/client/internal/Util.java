// Stand-in for the host server's class com.melnodor.liveview.client.internal.Util.
package com.melnodor.liveview.client.internal;

import com.melnodor.liveview.client.LiveViewException;

import java.util.regex.Pattern;

public final class Util {

    private static final Pattern GUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private Util() {
    }

    /**
     * Accepts a GUID in its 8-4-4-4-12 hexadecimal form.
     */
    public static void validateGUID(String guid) throws LiveViewException {
        if (guid == null || !GUID.matcher(guid).matches()) {
            throw new LiveViewException(String.format("'%s' is not a valid GUID", guid));
        }
    }
}
