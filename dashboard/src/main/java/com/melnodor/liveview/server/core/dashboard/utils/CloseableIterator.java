package com.melnodor.liveview.server.core.dashboard.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * An iterator over stored elements that holds resources until it is closed.
 */
public interface CloseableIterator<T> extends Closeable
{
    boolean hasNext() throws IOException;

    T next() throws IOException;
}
