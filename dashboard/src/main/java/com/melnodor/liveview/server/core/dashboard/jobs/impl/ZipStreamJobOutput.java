package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.ws.rs.core.MediaType;

public class ZipStreamJobOutput implements JobOutput {

    private File zipFile;

    public ZipStreamJobOutput( File zipFile ) {
        this.zipFile = zipFile;

    }

    @Override
    public String getName() {
        return zipFile.getName();
    }

    @Override
    public Object getEntity( MediaType mediaType ) throws IllegalArgumentException, IOException {
        if ( mediaType.isCompatible( MediaType.APPLICATION_OCTET_STREAM_TYPE ) ) {
            if ( zipFile.exists() ) {
                // A new stream is opened on each call, and the caller must close it.
                return new FileInputStream( zipFile );
            }
            // A missing file fails with an IOException that carries no message.
            throw new IOException();
        }
        throw new IllegalArgumentException( "Unsupported MediaType[" + mediaType + "]" );
    }

    @Override
    public long getLength( MediaType mediaType ) throws IllegalArgumentException, IOException {
        if ( mediaType.isCompatible( MediaType.APPLICATION_OCTET_STREAM_TYPE ) ) {
            if ( zipFile.exists() ) {
                return zipFile.length();
            }
            throw new IOException();
        }
        // Unlike getEntity, an unsupported type returns -1 here instead of throwing.
        return -1;
    }

}
