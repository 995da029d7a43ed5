// Stand-in for the host server's class com.melnodor.liveview.server.persistence.model.util.JSONDataConverter.
package com.melnodor.liveview.server.persistence.model.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * A DataConverter writing and reading JSON (Jackson); unknown properties are ignored on reading.
 */
public class JSONDataConverter implements DataConverter {

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public String convert(Object data) throws IOException {
        return mapper.writeValueAsString(data);
    }

    @Override
    public Writer convertToStream(Object data) throws IOException {
        StringWriter writer = new StringWriter();
        mapper.writeValue(writer, data);
        return writer;
    }

    @Override
    public Object parse(String text, Class<?> clazz) throws IOException {
        return mapper.readValue(text, clazz);
    }

    @Override
    public Object parse(Reader reader, Class<?> clazz) throws IOException {
        return mapper.readValue(reader, clazz);
    }
}
