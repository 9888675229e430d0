package app.model;

import android.util.SparseArray;

import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.FromTo;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.entities.SelectValue;

import stream.DataStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A titled group of profile attributes inside a Category, shown as one block. The type picks the
 * view: 1 and 3 icons, 2 user type, anything else a list of the attributes. Flag bits: 1 optional,
 * 2 compact (shown as one line).
 *
 * Wire layout: name str, type int, flags int, n, n×SearchAttribute.
 */
public class AttributeGroup {

	private String name;
	private int type;
	private int flags;
	public SearchAttribute[] attributes;

	public AttributeGroup(DataStream ds) throws IOException {
		this.name = ds.readString();
		this.type = ds.readInt();
		this.flags = ds.readInt();
		int count = ds.readInt();
		if (count < 0) {
			throw new IOException("Invalid attribute count: " + count);
		}
		this.attributes = new SearchAttribute[count];
		for (int i = 0; i < count; i++) {
			this.attributes[i] = new SearchAttribute(ds);
		}
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean isOptional() {
		return (flags & 1) > 0;
	}

	public boolean isCompact() {
		return (flags & 2) > 0;
	}

	public boolean isSingle() {
		return attributes.length == 1;
	}

	public int getAttributeId() {
		return attributes[0].attributeId;
	}

	public List<SearchAttribute> getAttributes() {
		return Arrays.asList(attributes);
	}

	/**
	 * The first word of the first attribute's default selection.
	 */
	public int getDefaultValue(int mode) {
		int[] defaults = attributes[0].getDefaultValues();
		return defaults != null && defaults.length > 0 ? defaults[0] : 0;
	}

	/**
	 * Number of attributes asked for the searched genders.
	 */
	public int count(int mode, boolean isMen, boolean isWomen) {
		int n = 0;
		for (SearchAttribute attribute : attributes) {
			if (attribute.matchesFlags(isMen, isWomen)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Number of attributes asked for the searched genders that the search has a value for.
	 */
	public int countSearch(UserSearch search, int mode, boolean isMen, boolean isWomen) {
		int n = 0;
		for (SearchAttribute attribute : attributes) {
			if (attribute.matchesFlags(isMen, isWomen) && attribute.hasValue(search)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Number of attributes that apply to the profile.
	 */
	public int countFor(Profile profile, int mode, boolean isMen, boolean isWomen) {
		int n = 0;
		for (SearchAttribute attribute : attributes) {
			if (attribute.isApplicable(profile, isMen, isWomen)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Number of attributes that apply to the profile and that it has answered.
	 */
	public int totalFor(Profile profile, int mode, boolean isMen, boolean isWomen) {
		int n = 0;
		for (SearchAttribute attribute : attributes) {
			if (attribute.isApplicable(profile, isMen, isWomen) && attribute.hasValueFor(profile)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Sum of the attributes' match scores for the profile.
	 */
	public int countAt(Profile profile, int mode, boolean isMen, boolean isWomen) {
		int n = 0;
		for (SearchAttribute attribute : attributes) {
			n += attribute.getMatchScore(profile, isMen, isWomen);
		}
		return n;
	}

	/**
	 * True when the profile has answered none of the attributes.
	 */
	public boolean matches(Profile profile, int mode) {
		for (SearchAttribute attribute : attributes) {
			if (attribute.hasValueFor(profile)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the group is left out of the profile page (mode 1): the profile has answered none
	 * of its attributes.
	 */
	public boolean isSetFor(Profile profile, int mode) {
		return matches(profile, mode);
	}

	/**
	 * True when any attribute applies to the profile's own gender.
	 */
	public boolean matchesAny(Profile profile) {
		if (profile == null) {
			return false;
		}
		boolean isMen = profile.getGender() == Profile.Gender.Male;
		boolean isWomen = profile.getGender() == Profile.Gender.Female;
		return isVisibleFor(profile, isMen, isWomen);
	}

	public boolean isVisibleFor(Profile profile, boolean isMen, boolean isWomen) {
		for (SearchAttribute attribute : attributes) {
			if (attribute.isApplicable(profile, isMen, isWomen)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the search values of the group's attributes back to their defaults.
	 */
	public void resetFilters(SparseArray<Object> filters) {
		for (SearchAttribute attribute : attributes) {
			int[] defaults = attribute.getDefaultValues();
			if (attribute.inputType == 1 || attribute.inputType == 2) {
				filters.put(attribute.attributeId, new SelectValue(defaults != null ? defaults : new int[]{0}));
			} else if (attribute.inputType == 3) {
				filters.put(attribute.attributeId, defaults != null ? new FromTo(defaults[0], defaults[1]) : new FromTo(attribute.minimum, attribute.maximum));
			} else if (attribute.inputType == 4) {
				filters.put(attribute.attributeId, "");
			}
		}
	}
}
