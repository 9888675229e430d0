/*
 * Holds a short user record (app id, picture, location, nickname, sex and timestamp) that
 * readFields decodes from a DataStream. The getters expose it, and a few setters let callers
 * replace the picture, location, nickname and timestamp.
 */
package at.meldalin.quatscha.entities;

import java.io.IOException;
import java.io.Serializable;

import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.Profile.Gender;
import stream.DataStream;

public class UserInfo implements Serializable {

    private int appId;
    private String picUrl;
    private int locationId;
    private String nickname;
    private int picId;
    private Gender sex;
    private long timestamp;

    public int getAppId() {
        return appId;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getNickname() {
        return nickname;
    }

    public int getPicId() {
        return picId;
    }

    public Gender getSex() {
        return sex;
    }

    /**
     * Reads in wire order; the two trailing ints are consumed so the stream ends up past this
     * record, and the second is passed through fromIntegralType with its result discarded.
     */
    public void readFields(DataStream stream) throws IOException {
        this.appId = stream.readInt();
        this.picUrl = stream.readString();

        this.locationId = stream.readInt();
        this.nickname = stream.readUtf();
        this.picId = stream.readInt();
        // Unlike MediaItem, sex arrives here as a plain int code that Profile.genderFromCode maps.
        this.sex = Profile.genderFromCode(stream.readInt());
        this.timestamp = stream.readLong();
        // remaining fields are read and ignored
        stream.readInt();
        MultimediaContentType.fromIntegralType(stream.readInt());
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPicId(int picId) {
        this.picId = picId;
    }
}
