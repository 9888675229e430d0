package stubserver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One account of the stand-in server. Fields are read and written under the State lock.
 */
public final class Account {

	public final int id;
	public String email;
	public String password;
	/** Null until a nick is registered (15140). */
	public String nick;
	public String msisdn;
	/** The Google or Facebook id a registration after 134 (15132) linked. */
	public String externalId;
	/** Off unless a test's own call sets it. */
	public boolean premium;
	/** The sign-in key handed out on register/login and sent back by Init. */
	public byte[] key;
	/** Installation ids of devices that signed in; Init finds the account by them. */
	public final Set<String> installations = new HashSet<String>();

	// Profile
	/** 0 unknown, 1 male, 2 female (the app's gender codes). */
	public int gender = 2;
	public int birthYear = 1990, birthMonth = 0, birthDay = 1;
	public int orientation;
	public int locationId = 1;
	public int photoId;
	public String title = "";
	public String bio = "";
	public String statusText = "";
	public int userType;

	// What the login reply asks the app to do next (read once per login).
	/** Login reply flag that opens FillProfileActivity. */
	public boolean askFillProfile;
	/** Login reply flag that opens RegisterUserTypeActivity. */
	public boolean askUserType;
	/** Init answers 140 (e-mail validation) while this is set. */
	public boolean needsValidation;
	public boolean emailValidated;
	/** Validation mails the app asked for (15220). */
	public int validationMails;

	/** Settings by name; each area keeps its own keys. */
	public final Map<String, Object> settings = new HashMap<String, Object>();

	Account(int id) {
		this.id = id;
	}

	public int age() {
		return java.time.Year.now().getValue() - birthYear;
	}
}
