/*
 * Holds a title, a text and an array of checkbox entries, and writes them to a Parcel and reads
 * them back. The writer puts the title, the text, a count and then each CheckBoxInfo inline. The
 * Parcel constructor reads that same sequence, so both sides must change together. CREATOR lets
 * the platform rebuild the object and arrays of it.
 */
package at.meldalin.quatscha.requests.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PrivacyResponseData implements Parcelable
{
    public String title;
    public String text;
    public CheckBoxInfo[] checkBoxes;

    /**
     * One checkbox entry; its fields go into the Parcel in a fixed order, and each boolean is
     * stored as a single byte of 1 or 0.
     */
    public static class CheckBoxInfo implements Parcelable
    {
        public String label;
        public String description;
        public boolean checked;
        public int checkBoxId;
        public boolean mandatory;
        public String linkUrl;
        public String linkText;
        public boolean defaultValue;

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.label);
            dest.writeString(this.description);
            dest.writeByte((byte) (this.checked ? 1 : 0));
            dest.writeInt(this.checkBoxId);
            dest.writeByte((byte) (this.mandatory ? 1 : 0));
            dest.writeString(this.linkUrl);
            dest.writeString(this.linkText);
            dest.writeByte((byte) (this.defaultValue ? 1 : 0));
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public CheckBoxInfo()
        {
        }

        /**
         * Must read the fields in exactly the order writeToParcel wrote them; a Parcel has no
         * field names, so a mismatch shifts every later read.
         */
        protected CheckBoxInfo(Parcel in)
        {
            this.label = in.readString();
            this.description = in.readString();
            // Any non-zero byte reads as true, which matches the 1 or 0 written above.
            this.checked = in.readByte() != 0;
            this.checkBoxId = in.readInt();
            this.mandatory = in.readByte() != 0;
            this.linkUrl = in.readString();
            this.linkText = in.readString();
            this.defaultValue = in.readByte() != 0;
        }

        /**
         * The Parcelable contract requires this static field; it rebuilds single entries and sizes
         * arrays of them.
         */
        public static final Parcelable.Creator<CheckBoxInfo> CREATOR = new Parcelable.Creator<CheckBoxInfo>()
        {
            @Override
            public CheckBoxInfo createFromParcel(Parcel source)
            {
                return new CheckBoxInfo(source);
            }

            @Override
            public CheckBoxInfo[] newArray(int size)
            {
                return new CheckBoxInfo[size];
            }
        };
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.title);
        dest.writeString(this.text);
        // The count goes first so the reader knows how many records follow; two entries write 2
        // and then both records back to back. A null array writes 0 and is read back as an empty
        // array.
        dest.writeInt(this.checkBoxes != null ? this.checkBoxes.length : 0);

        if (this.checkBoxes != null) {
            for (int i = 0; i < this.checkBoxes.length; i++) {
                // Entries are written inline with no length or type marker of their own, so every
                // element must be non-null and the reader depends on the fixed record layout.
                this.checkBoxes[i].writeToParcel(dest, flags);
            }

        }

    }

    public PrivacyResponseData()
    {
    }

    /**
     * Reads the title and text, then the count, and rebuilds each CheckBoxInfo at the current
     * Parcel position by calling its constructor directly.
     */
    protected PrivacyResponseData(Parcel in)
    {
        this.title = in.readString();
        this.text = in.readString();
        int tmpBoxSize = in.readInt();
        this.checkBoxes = new CheckBoxInfo[tmpBoxSize];

        for (int i = 0; i < tmpBoxSize; i++) {
            this.checkBoxes[i] = new CheckBoxInfo(in);
        }

    }

    /**
     * Platform entry point that rebuilds the whole object, including its nested entries, from a
     * Parcel.
     */
    public static final Parcelable.Creator<PrivacyResponseData> CREATOR = new Parcelable.Creator<PrivacyResponseData>()
    {
        @Override
        public PrivacyResponseData createFromParcel(Parcel source)
        {
            return new PrivacyResponseData(source);
        }

        @Override
        public PrivacyResponseData[] newArray(int size)
        {
            return new PrivacyResponseData[size];
        }
    };
}
