package com.melnodor.liveview.server.core.dashboard.search;

/**
 * <p>
 * <code>SearchQueryParseException</code> signifies a search query that could not be parsed
 * </p>
 */
public class SearchQueryParseException extends SearchException
{
    private static final long serialVersionUID = 1L;

    public SearchQueryParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
