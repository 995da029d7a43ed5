/*
 * Converts between JSON text and LVWebStorageRecordDTO records for one resource type. Writing
 * unwraps the record's model and serializes it with the inherited JSONDataConverter; reading
 * parses into that type's model class and wraps the result in a new record.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.jdbc;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.storage.sb10.LDM_LVWebResourceType;
import com.melnodor.liveview.server.persistence.model.util.JSONDataConverter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Simple data conversion between in-memory model and JSON
 */
class LVWebDataConvertor extends JSONDataConverter {

    private LDM_LVWebResourceType lvwebRType;

    LVWebDataConvertor(LDM_LVWebResourceType lvwebRType) {
        this.lvwebRType = lvwebRType;
    }

    @Override
    public String convert(Object data) throws IOException {
        // Any object passed in must be an LVWebStorageRecordDTO or the cast throws
        // ClassCastException.
        LVWebStorageRecordDTO record = (LVWebStorageRecordDTO)data;
        return super.convert(record.getLVWebBaseModel());
    }

    @Override
    public Writer convertToStream(Object data) throws IOException {
        LVWebStorageRecordDTO record = (LVWebStorageRecordDTO)data;
        return super.convertToStream(record.getLVWebBaseModel());
    }

    @Override
    public Object parse(String text, Class<?> clazz) throws IOException {
        // The clazz argument is ignored; the target class always comes from the resource type
        // given to the constructor.
        BaseModel lvWebBaseModel = (BaseModel)super.parse(text, lvwebRType.getLVWebResourceTypeEnum().getClazz());
        return new LVWebStorageRecordDTO(lvWebBaseModel);
    }

    @Override
    public Object parse(Reader reader, Class<?> clazz) throws IOException {
        BaseModel lvWebBaseModel = (BaseModel)super.parse(reader, lvwebRType.getLVWebResourceTypeEnum().getClazz());
        return new LVWebStorageRecordDTO(lvWebBaseModel);
    }

}
