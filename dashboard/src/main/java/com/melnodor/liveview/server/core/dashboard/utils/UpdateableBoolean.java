package com.melnodor.liveview.server.core.dashboard.utils;

/**
 * A boolean holder that a lambda can update.
 */
public class UpdateableBoolean
{
    private boolean value;

    public UpdateableBoolean(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
