/*
 * Collects the values of a registration form and passes them between components as a Parcelable.
 * The Parcel constructor must read exactly what writeToParcel writes, in the same order. Fields
 * that writeToParcel does not write come back with their declared defaults.
 */
package at.meldalin.quatscha.entities;

import android.os.Parcel;
import android.os.Parcelable;

import app.request.ConsentItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RegistrationData implements Parcelable {
	public static final Creator<RegistrationData> CREATOR = new Creator<RegistrationData>() {

		@Override
		public RegistrationData createFromParcel(Parcel source) {
			return new RegistrationData(source);
		}

		@Override
		public RegistrationData[] newArray(int size) {
			return new RegistrationData[size];
		}
		
	};
	
	public String userName = "";
	public String email = "";
	public String password = "";
	public String confirmPassword = "";
	public String nickname = "";
	public int age = 0;
	public boolean newsletter;
	public boolean acceptedTerms;
	public boolean confirmed;
	public Date lastLogin;
	public Profile.Gender gender = Profile.Gender.Unknown;
	public int regionId;
	public int countryId;
    public String phone;
    public int status;
	public String zipCode;
	public String cityName;
	public Calendar birthday;
   	public ArrayList<ConsentItem> interests = null;

	public RegistrationData() {}

	protected RegistrationData(Parcel in) {
		this.userName = in.readString();
		this.email = in.readString();
		this.password = in.readString();
		this.nickname = in.readString();
		this.age = in.readInt();
		this.newsletter = in.readInt() == 1;
		this.acceptedTerms = in.readInt() == 1;
		long milliseconds = in.readLong();
		// A value of -1 stands for a missing lastLogin and reads back as null.
		this.lastLogin = milliseconds != -1 ? new Date(milliseconds) : null;
		// Only Female and Male are restored by ordinal; any other ordinal leaves the Unknown
		// default.
		int genderIndex = in.readInt();
		if (genderIndex == Profile.Gender.Female.ordinal()) {
			gender = Profile.Gender.Female;
		} else if (genderIndex == Profile.Gender.Male.ordinal()) {
			gender = Profile.Gender.Male;
		}
		this.regionId = in.readInt();
		this.phone = in.readString();
		this.status = in.readInt();
		int interestSize = in.readInt();
		interests = null;
		// A count of 0 leaves interests null, so an empty list becomes null after a round trip.
		if (interestSize > 0) {
			interests = new ArrayList<>();
			for (int i = 0; i < interestSize; i++) {
				// Java evaluates arguments left to right, so the reads follow the write order: id,
				// accepted, required, warnOnDecline.
				interests.add(new ConsentItem(in.readInt(), in.readInt() == 1, in.readInt() == 1, in.readInt() == 1));
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userName);
		dest.writeString(email);
		dest.writeString(password);
		dest.writeString(nickname);
		dest.writeInt(age);
		// Booleans are sent as the ints 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(this.newsletter ? 1 : 0);
		dest.writeInt(this.acceptedTerms ? 1 : 0);
		dest.writeLong(this.lastLogin != null ? lastLogin.getTime() : -1);
		// Gender is sent as its ordinal, which the reader compares against the same enum's
		// constants.
		dest.writeInt(this.gender.ordinal());
		dest.writeInt(this.regionId);
		dest.writeString(this.phone);
		dest.writeInt(this.status);
		// Writes the count, then four ints per item; a null list is written as a count of 0.
		if (interests != null) {
			dest.writeInt(interests.size());
			for (ConsentItem item : interests) {
				dest.writeInt(item.id);
				dest.writeInt(item.accepted ? 1 : 0);
				dest.writeInt(item.required ? 1 : 0);
				dest.writeInt(item.warnOnDecline ? 1 : 0);
			}
		}
		else {
			dest.writeInt(0);
		}
	}
	
}
