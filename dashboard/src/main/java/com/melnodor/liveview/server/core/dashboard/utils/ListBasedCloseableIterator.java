package com.melnodor.liveview.server.core.dashboard.utils;

import java.util.Iterator;
import java.util.List;

/**
 * A CloseableIterator over a list held in memory; closing it releases nothing.
 */
public class ListBasedCloseableIterator<T> implements CloseableIterator<T>
{
    private final Iterator<T> iterator;

    public ListBasedCloseableIterator(List<T> list)
    {
        this.iterator = list.iterator();
    }

    @Override
    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    @Override
    public T next()
    {
        return iterator.next();
    }

    @Override
    public void close()
    {
    }
}
