/*
 * Parse "Podcast" row with typed getters for its stored columns. It also holds an mp3 array of
 * byte pieces, which lives only in this object's memory and is not read from or written to any
 * Parse column.
 */
package com.callazo.callazo.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("Podcast")
public class ParsePodcast extends ParseObject {

    private static final long serialVersionUID = 6262416226265948859L;

    private byte[][] mp3;

    public boolean getIsPremium() {
        return getBoolean("isPremium");
    }

    public String getTitle() {
        return getString("title");
    }

    public int getDuration() {
        return getInt("duration");
    }

    public long getSize() {
        return getLong("size");
    }

    public Date getFechaPodcast() {
        return getDate("fechaPodcast");
    }

    public Date getCreatedAT() {
        return getDate("createdAT");
    }

    public Date getUpdatedAT() {
        return getDate("updatedAT");
    }

    public void setMp3(byte[][] mp3) {
        this.mp3 = mp3;
    }

    /**
     * setMp3 must run first, with an outer array longer than pos; otherwise this throws
     * NullPointerException or ArrayIndexOutOfBoundsException.
     */
    public void setMp3Pos(byte[] mp3part, int pos) {
        mp3[pos] = mp3part;
    }

    public byte[][] getMp3() {
        return mp3;
    }

}
