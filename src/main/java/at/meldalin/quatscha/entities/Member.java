/*
 * Holds one chat member's profile data on top of Profile and moves it between two forms. The
 * stream constructor decodes a server record with a list position supplied by the caller, while
 * toContentValues and the Cursor constructor write and read a database row under the same column
 * names.
 */
package at.meldalin.quatscha.entities;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;

import stream.DataStream;

/**
 * Entity for a chat-member.
 *
 */
public class Member extends Profile {

    public int position;
    public int applicationId;
    public int customerId;

    /**
     * Reads nickname, application id, photo id, gender, a short age and location id, in that
     * order; position is not on the stream but comes from the caller.
     */
    public Member(int cust, DataStream stream, int position) throws IOException {
        this.nickname = stream.readUtf();
        this.applicationId = stream.readInt();
        this.photoId = stream.readInt();
        readGenderInto(this, stream);
        this.age = stream.readShort();
        this.locationId = stream.readInt();
        this.position = position;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("applicationid", this.applicationId);
        values.put("nickname", this.nickname);
        values.put("picid", this.photoId);
        // Gender is stored as its enum ordinal, which the Cursor constructor maps back.
        values.put("sex", getGender().ordinal());
        values.put("age", this.age);
        values.put("loc", this.locationId);
        values.put("pos", this.position);
        values.put("cust", this.customerId);

        return values;
    }

    public Member(Cursor cursor) {
        this.applicationId = cursor.getInt(cursor.getColumnIndexOrThrow("applicationid"));
        this.nickname = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
        this.photoId = cursor.getInt(cursor.getColumnIndexOrThrow("picid"));

        // Only the Female and Male ordinals map back; any other stored number becomes Unknown.
        int senderS = cursor.getInt(cursor.getColumnIndexOrThrow("sex"));
        if (senderS == Gender.Female.ordinal()) {
            this.setGender(Gender.Female);
        } else if (senderS == Gender.Male.ordinal()) {
            this.setGender(Gender.Male);
        } else {
            this.setGender(Gender.Unknown);
        }
        this.age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
        this.locationId = cursor.getInt(cursor.getColumnIndexOrThrow("loc"));
        this.customerId = cursor.getInt(cursor.getColumnIndex("cust"));
    }
}
