/*
 * Value object for one chip recipient: display address, contact id, user id, gender type and a
 * mutable avatar bitmap. The constructor is private, so instances come only from the three static
 * factories. fromAddress and fromName mark ad hoc recipients with contact id -1 or -2 and user id
 * -1. isSpecialId recognises those two values.
 */
package at.meldalin.quatscha.views.chips;

import android.graphics.Bitmap;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import at.meldalin.quatscha.entities.Profile;

public class Recipient {

    private final Profile.Gender type;
    private final String address;
    public Bitmap avatar;
    private boolean valid;
    private final int contactId;
    private final int userId;

    private Recipient(String address, int contactId, int userId, Profile.Gender type) {
        this.address = address;
        this.contactId = contactId;
        this.userId = userId;
        this.type = type;
    }

    public static Recipient fromAddress(String address) {
        Rfc822Token[] result = Rfc822Tokenizer.tokenize(address);
        String nick = address;
        if(result.length > 0) {
            nick = result[0].getAddress();
        }
        return new Recipient(nick, -1, -1, Profile.Gender.Unknown);
    }

    public static Recipient fromName(String name, String address) {
        // Contact id -2 distinguishes recipients made from a name from those made by fromAddress,
        // which use -1.
        return new Recipient(name, -2, -1, Profile.Gender.Unknown);
    }

    public static Recipient create(String name, int contactId, int userId, Profile.Gender type) {
        return new Recipient(name, contactId, userId, type);
    }

    public String getAddress() {
        return address;
    }

    public int getUserId() {
        return userId;
    }

    public int getContactId() {
        return contactId;
    }

    public Profile.Gender getType() {
        return type;
    }

    @Override
    public String toString() {
        return address + " , isValid=" + valid;
    }

    public static boolean isSpecialId(long id) {
        return id == -1 || id == -2;
    }

    /**
     * Every recipient is selectable, so isEnabled in the adapter is true for every row.
     */
    public boolean isSelectable() {
        return true;
    }

}
