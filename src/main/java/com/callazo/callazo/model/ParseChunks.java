/*
 * Typed read-only view of a Parse "Chunks" row: one piece of a podcast's audio, with a pointer to
 * its podcast, its order position, its duration and its hosted audio file. getCreatedAt is
 * overridden to read a stored "createdAT" column rather than the object's built-in creation time.
 */
package com.callazo.callazo.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("Chunks")
public class ParseChunks extends ParseObject {

    @Override
    public String getObjectId() {
        return super.getObjectId();
    }

    public ParseObject getPodcast() {
        return getParseObject("podcast");
    }

    public int getPosition() {
        return getInt("position");
    }

    public long getDuration() {
        return getLong("duration");
    }

    public ParseFile getAudioFile() {
        return getParseFile("audioFile");
    }

    @Override
    public Date getCreatedAt() {
        return getDate("createdAT");
    }

    public Date getUpdateAT() {
        return getDate("updatedAT");
    }

}
