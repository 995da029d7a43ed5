package com.melnodor.liveview.server.core.dashboard.search;

/**
 * <p>
 * <code>SearchException</code> signifies a failure of the search engine
 * </p>
 */
public class SearchException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SearchException(String message)
    {
        super(message);
    }

    public SearchException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
