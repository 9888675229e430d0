/*
 * Represents one news entry, loaded either from a database row with readFromCursor or from a
 * DataStream payload with readPayload. Both command and kind must be set before readPayload,
 * because they decide which fields it consumes. List payloads are flattened into an
 * ampersand-separated key=value string in rawParams, while single values go into extras under
 * small integer keys. parseParams turns rawParams into the params map by splitting and
 * URL-decoding. Two items are equal when id and timestamp match, and hashCode uses the same two
 * fields.
 */
package app.model;

import android.database.Cursor;
import android.util.SparseArray;

import app.billing.Logger;
import at.meldalin.quatscha.common.MultimediaContentType;
import stream.DataStream;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class NewsItem {
    /**
     * Filled only by parseParams, with String values.
     */
    public HashMap<String, Object> params;
    public int id;
    public long timestamp;
    public int kind;
    public int flags;
    public String title;
    public String message;
    public int mediaType;
    public int contentImageId = 0;

    /**
     * Selects the payload layout read by readPayload
     */
    public int command;

    /**
     * Serialized parameters in the form key=value&key=value. readPayload URL-encodes text values
     * so that an ampersand or equals sign inside them does not break the split in parseParams.
     */
    public String rawParams;

    /**
     * From a cursor, keys 1, 2 and 4 hold ints and keys 3 and 5 hold Strings. From a payload, keys
     * 2 and 4 take numbers and keys 3 and 5 take readMessage results.
     */
    public SparseArray<Object> extras = new SparseArray<Object>(8);

    public void parseParams() {
        // A fresh map replaces any earlier one, so a second call drops entries from a previous
        // parse.
        params = new HashMap<String, Object>();
        if (rawParams != null && rawParams.length() > 0) {
            String[] cntParams = rawParams.split("&");

            for (int i = 0; i < cntParams.length; i++) {
                String[] keyVal = cntParams[i].split("=");
                // A pair must split into exactly one non-empty key and one non-empty value;
                // otherwise it is logged and skipped. For example, "a=b=c" splits into three parts
                // and is dropped.
                if (keyVal.length != 2 || keyVal[0].length() == 0 || keyVal[1].length() == 0) {
                    Logger.logInfo("NEWS Error: malformated parameterlist for news id " + id + ": parameter " + (i + 1) + " malformated " + rawParams);
                } else {
                    try {
                        keyVal[1] = URLDecoder.decode(keyVal[1], "UTF-8");
                    } catch (Exception e) {
                        // When decoding fails, the undecoded value is kept and still stored below.
                        e.printStackTrace();
                        Logger.logInfo("NEWS Error: Can't decode parameter " + keyVal[1]);
                    }
                    // A repeated key overwrites the earlier value.
                    params.put(keyVal[0], keyVal[1]);
                }
            }
        }
    }

    public MultimediaContentType getMediaType() {
        // Codes 1 to 4 map to live image, live video, profile image and profile video. Any other
        // code gives null.
        switch (mediaType) {
            case (1):
                return MultimediaContentType.LiveImage;
            case (2):
                return MultimediaContentType.LiveVideo;
            case (3):
                return MultimediaContentType.ProfileImage;
            case (4):
                return MultimediaContentType.ProfileVideo;
            default:
                return null;
        }
    }

    public boolean isNotHidden() {
        // Bit 0 set in flags marks the item hidden.
        return (this.flags & 1) == 0;
    }

    public void readFromCursor(Cursor c) {
        // Columns are read by position, starting at index 3: id is at 3 and rawParams at 17. The
        // query's column order must match exactly, including extras key 5 being read before key 4.
        int i = 3;
        this.id = c.getInt(i);
        this.flags = c.getInt(++i);
        this.timestamp = c.getLong(++i);
        this.kind = c.getInt(++i);
        this.title = c.getString(++i);
        this.message = c.getString(++i);
        this.mediaType = c.getInt(++i);
        this.contentImageId = c.getInt(++i);
        this.command = c.getInt(++i);
        this.extras.put(1, c.getInt(++i));
        this.extras.put(2, c.getInt(++i));
        this.extras.put(3, c.getString(++i));
        this.extras.put(5, c.getString(++i));
        this.extras.put(4, c.getInt(++i));
        this.rawParams = c.getString(++i);
        // params is rebuilt only when rawParams is non-empty, so a row without parameters keeps
        // whatever params held before.
        if (this.rawParams != null && this.rawParams.length() > 0) {
            this.parseParams();
        }
    }

    public void readPayload(DataStream ds) throws IOException {
        // This first number is read for every command. Cases 1 and default use it as the entry
        // count, and cases 6 to 8 copy it into cnt. Cases 5, 9 and 10 replace it with a count read
        // later.
        int cntArrays = ds.readNumber();
        int i;
        switch (this.command) {
            case (1): {

                // Builds cnt=N followed by five indexed fields per entry, with the message
                // URL-encoded. Two entries give cnt=2&type0=...&msg0=...&type1=...&msg1=....
                StringBuffer result = new StringBuffer();

                result.append("cnt=");
                result.append(cntArrays);

                for (i = 0; i < cntArrays; i++) {

                    result.append("&type");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    result.append("&contentid");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    result.append("&status");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    result.append("&hori");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    result.append("&msg");
                    result.append(i);
                    result.append("=");
                    result.append(URLEncoder.encode(ds.readText(), "UTF-8"));

                }

                this.rawParams = result.toString();
                break;

            }
            case (2): {

                // The number ahead of the value is read and discarded so the next read lands on
                // the value, which goes to extras key 2.
                ds.readNumber();
                this.extras.put(2, ds.readNumber());
                break;

            }
            case (3): {

                ds.readNumber();
                this.extras.put(3, ds.readMessage());
                break;

            }
            case (4): {

                ds.readNumber();
                this.extras.put(4, ds.readNumber());
                break;

            }
            case (5): {

                StringBuffer result = new StringBuffer();

                // This layout starts with a total and then its own entry count. Each entry holds
                // uid, nick, profImg, msg and time, with both texts URL-encoded.
                result.append("total=");
                result.append(ds.readNumber());
                cntArrays = ds.readNumber();
                result.append("&cnt=");
                result.append(cntArrays);


                for (i = 0; i < cntArrays; i++) {
                    result.append("&uid");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    result.append("&nick");
                    result.append(i);
                    result.append("=");
                    result.append(URLEncoder.encode(ds.readText(), "UTF-8"));

                    result.append("&profImg");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    result.append("&msg");
                    result.append(i);
                    result.append("=");
                    result.append(URLEncoder.encode(ds.readText(), "UTF-8"));

                    result.append("&time");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readDate());
                }


                this.rawParams = result.toString();
                break;

            }
            case (6): {

                ds.readNumber();

                // Produces cnt=N&status=S, where N is the first number read and S is the number
                // after the discarded one.
                rawParams = new StringBuffer().append("cnt=").append(cntArrays).append("&status").append("=").append(ds.readNumber()).toString();
                break;

            }
            case (7): {

                ds.readNumber();

                rawParams = new StringBuffer().append("cnt=").append(cntArrays).append("&button").append("=").append(URLEncoder.encode(ds.readText(), "UTF-8")).toString();
                break;

            }
            case (8): {

                // A single user without index suffixes, where each field is preceded by a number
                // that is read and discarded. The output has the form
                // cnt=N&uid=...&profImg=...&sex=...&nick=...&flags=....
                StringBuffer result = new StringBuffer().append("cnt=").append(cntArrays).append("&uid").append("=");
                ds.readNumber();
                result.append(ds.readNumber()).append("&profImg").append("=");
                ds.readNumber();
                result.append(ds.readNumber()).append("&sex").append("=");
                ds.readNumber();
                result.append(ds.readNumber()).append("&nick").append("=");
                ds.readNumber();
                result.append(URLEncoder.encode(ds.readText(), "UTF-8")).append("&flags").append("=");
                ds.readNumber();
                rawParams = result.append(ds.readNumber()).toString();
                break;

            }
            case (9): {

                StringBuffer result = new StringBuffer();
                // Every value in this layout, including total and count, is preceded by a number
                // that is read and discarded.
                ds.readNumber();
                result.append("total=");
                result.append(ds.readNumber());
                ds.readNumber();
                cntArrays = ds.readNumber();
                result.append("&cnt=");
                result.append(cntArrays);
                for (i = 0; i < cntArrays; i++) {

                    ds.readNumber();
                    result.append("&uid");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    ds.readNumber();
                    result.append("&profImg");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    ds.readNumber();
                    result.append("&sex");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    ds.readNumber();
                    result.append("&nick");
                    result.append(i);
                    result.append("=");
                    result.append(URLEncoder.encode(ds.readText(), "UTF-8"));

                    ds.readNumber();
                    result.append("&flags");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    // Only items of kind 20 read two more fields per entry, age and loc. The
                    // stream must hold them exactly when kind is 20, and kind has to be set before
                    // this call.
                    if (kind == 20)
                    {
                        ds.readNumber();
                        result.append("&age");
                        result.append(i);
                        result.append("=");
                        result.append(ds.readNumber());

                        ds.readNumber();
                        result.append("&loc");
                        result.append(i);
                        result.append("=");
                        result.append(ds.readNumber());
                    }
                }


                this.rawParams = result.toString();
                break;

            }
            case (10): {

                StringBuffer result = new StringBuffer();
                ds.readNumber();
                // Album header fields come first: id, name, user, profile image, sex, nick and
                // flags. A counted list follows, where each entry has content id, type, rotate,
                // landscape and age-rating, each preceded by a discarded number.
                result.append("albumid=");
                result.append(ds.readNumber());

                ds.readNumber();
                result.append("&albumname=");
                result.append(URLEncoder.encode(ds.readText(), "UTF-8"));

                ds.readNumber();
                result.append("&uid=");
                result.append(ds.readNumber());

                ds.readNumber();
                result.append("&profImg=");
                result.append(ds.readNumber());

                ds.readNumber();
                result.append("&sex=");
                result.append(ds.readNumber());

                ds.readNumber();
                result.append("&nick=");
                result.append(URLEncoder.encode(ds.readText(), "UTF-8"));

                ds.readNumber();
                result.append("&flags=");
                result.append(ds.readNumber());

                ds.readNumber();
                cntArrays = ds.readNumber();
                result.append("&cnt=");
                result.append(cntArrays);
                for (i = 0; i < cntArrays; i++) {

                    ds.readNumber();
                    result.append("&contentid");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    ds.readNumber();
                    result.append("&contenttype");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    ds.readNumber();
                    result.append("&contentrotate");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    ds.readNumber();
                    result.append("&contentlandscape");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());

                    ds.readNumber();
                    result.append("&contentagerating");
                    result.append(i);
                    result.append("=");
                    result.append(ds.readNumber());
                }


                this.rawParams = result.toString();
                break;

            }
            case (11): {

                ds.readNumber();
                // Same shape as case 3, but the message goes to extras key 5.
                this.extras.put(5, ds.readMessage());
                break;

            }
            case (12): {

                StringBuffer result = new StringBuffer();
                ds.readNumber();
                // A single event record with no list, so rawParams starts with eventId and carries
                // no cnt key.
                result.append("eventId=");
                result.append(ds.readNumber());

                ds.readNumber();
                result.append("&catId=");
                result.append(ds.readNumber());

                ds.readNumber();
                result.append("&uid=");
                result.append(ds.readNumber());

                ds.readNumber();
                result.append("&profImg=");
                result.append(ds.readNumber());

                ds.readNumber();
                result.append("&sex=");
                result.append(ds.readNumber());

                ds.readNumber();
                result.append("&nick=");
                result.append(URLEncoder.encode(ds.readText(), "UTF-8"));

                ds.readNumber();
                result.append("&flags=");
                result.append(ds.readNumber());

                this.rawParams = result.toString();
                break;

            }

            default:
                // skip each value according to its type tag
                for (i = 0; i < cntArrays; i++) {
                    // Tag 1 skips a number, 2 a string and 3 a date. Any other tag reads nothing
                    // more, so the following value is then read as the next tag.
                    switch (ds.readNumber()) {
                        case (1): {
                            ds.readNumber();
                            break;
                        }
                        case (2): {
                            ds.readString();
                            break;
                        }
                        case (3): {
                            ds.readDate();
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because classes are compared exactly, an instance of a subclass never equals a NewsItem.
        if (NewsItem.class != obj.getClass())
            return false;

        NewsItem other = (NewsItem) obj;
        // Only id and timestamp take part, so title, flags and payload may differ between equal
        // items.
        if (id != other.id) return false;
        if (timestamp != other.timestamp) return false;

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves, which keeps
        // hashCode consistent with equals.
        result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "NEWS: id=" + id + ", title=" + title + ", message=" + message + ", contentImageID=" + contentImageId + ", rawString=" + rawParams;
    }

}
