// Stand-in for the host server's class com.melnodor.liveview.server.persistence.model.util.DataConverter.
package com.melnodor.liveview.server.persistence.model.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Turns a model into the text kept in a store's content field and back.
 */
public interface DataConverter {

    String convert(Object data) throws IOException;

    /**
     * The text of the data, written to a writer the caller reads it from (toString()).
     */
    Writer convertToStream(Object data) throws IOException;

    Object parse(String text, Class<?> clazz) throws IOException;

    Object parse(Reader reader, Class<?> clazz) throws IOException;
}
