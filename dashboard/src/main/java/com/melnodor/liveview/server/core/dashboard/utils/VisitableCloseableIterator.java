/*
 * Wraps a CloseableIterator and passes each element through a Visitor, which may return a
 * replacement or null to drop the element. hasNext pulls base elements until the visitor yields a
 * non-null one and holds it in next, and close closes the base iterator.
 */
package com.melnodor.liveview.server.core.dashboard.utils;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;

import java.io.IOException;

public class VisitableCloseableIterator<T extends BaseModel> implements CloseableIterator<T> {

    private CloseableIterator<T> baseIterator;
    private Visitor<T> visitor;
    private T next;

    public VisitableCloseableIterator(CloseableIterator<T> theBaseIterator, Visitor<T> theVisitor) {
        this.baseIterator = theBaseIterator;
        this.visitor = theVisitor;
    }

    @Override
    public boolean hasNext() throws IOException {
        // Example: the base yields A, B and C, and the visitor returns null for B. hasNext holds
        // A; after next, the following hasNext drops B and holds C.
        while (next == null && baseIterator.hasNext()) {
            next = visitor.visit(baseIterator.next());
        }
        return next != null;
    }

    @Override
    public T next() throws IOException {
        // Returns null unless a preceding hasNext returned true. Clearing next makes the following
        // hasNext pull a new element.
        T curr = next;
        next = null;
        return curr;
    }

    @Override
    public void close() throws IOException {
        baseIterator.close();
    }

    @FunctionalInterface
    public interface Visitor<T extends BaseModel> {
        T visit(T baseModel) throws IOException;
    }
}
