package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.internal.Util;

public final class IdUtils
{
    /**
     * Validates an ID as a GUID, also accepting IDs in numeric (long) form.
     * @throws LiveViewException
     */
    public static final void validateGUID(String guid) throws LiveViewException
    {
        try
        {
            Util.validateGUID(guid);
        }
        catch (LiveViewException e)
        {
            // fall back to accepting IDs that parse as a long
            try
            {
                Long.parseLong(guid);
            }
            catch (NumberFormatException nfex)
            {
                // Rethrows the original GUID validation error, not the NumberFormatException, so
                // callers see why the ID failed as a GUID.
                throw e;
            }
        }
    }
}
