/*
 * Models one search attribute that is read from a binary stream, and decides how it applies to
 * profiles and search filters. The constructor reads common fields, then data that depends on
 * inputType (1 or 2 are select bit sets held as SelectValue, 3 is a FromTo range, 4 is a string),
 * then a list of option banners. For a nonzero kind, initOptions replaces the label, and often the
 * options, with locally built ones. Instance methods test whether values are empty, check flag
 * bits and compute a match score. They also save, copy, clear and load filter values in
 * preferences, keyed by attribute id, search hash and a men/women boolean. Static helpers
 * serialize filter maps.
 */
package at.meldalin.quatscha.entities;

import android.text.TextUtils;
import android.util.SparseArray;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.erotiknd.R;

import app.billing.AppConfig;
import app.billing.EmoticonData;
import app.billing.ServerCache;
import app.billing.SessionManager;
import stream.DataStream;
import app.model.Banner;
import app.model.Location;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances are Serializable, and every field except label is an int or array, so the whole
 * attribute is carried as plain data.
 */
public class SearchAttribute implements Serializable {
	/**
	 * Any nonzero kind makes the constructor call initOptions, which switches on this value.
	 */
	public int kind;
	public int order;
	public int unit;
	public int minimum;
	public int maximum;
	public int attributeId;
	public int inputType;
	/**
	 * Bit 1 and bit 2 are the two gender bits tested by isApplicable and matchesFlags; bits 4, 8
	 * and 16 are read by isPremiumUsersOnly, isFreeUsersExcluded and isLocationBased.
	 */
	public int flags;
	public String label;
	
	/**
	 * Holds the stream's default words for input types 1 and 2, and exactly two elements (from,
	 * to) for type 3; it stays null for any other type.
	 */
	public int[] defaultValues;
	public int[] values;
	/**
	 * Each banner's type field serves as the option id that SelectValue bits and lookups refer to.
	 */
	public Banner[] options;
	
	/**
	 * The reads must keep this exact order, because the stream has no field tags and any change
	 * would misalign every later read.
	 */
	public SearchAttribute(DataStream in) throws IOException {
		attributeId = in.readInt();
		kind = in.readInt();
		inputType = in.readInt();
		order = in.readInt();
		label = in.readString();
		flags = in.readInt();
		
		// Select types carry two length-prefixed int lists, defaults first and then values.
		if (inputType == 1 || inputType == 2) {
			int optionCount = readCount(in);
			defaultValues = readInts(in, optionCount);
			optionCount = readCount(in);
			values = readInts(in, optionCount);
		}
		else if (inputType == 3) {
			unit = in.readInt();
			minimum = in.readInt();
			maximum = in.readInt();
			defaultValues = new int[2];
			defaultValues[0] = in.readInt();
			defaultValues[1] = in.readInt();
			int optionCount = readCount(in);
			values = readInts(in, optionCount);
		}
		else if (inputType == 4) {
			// Both strings are read and discarded only to keep the stream position aligned for the
			// banner list.
			in.readString();
			in.readString();
		}
		
		// The banner list follows for every input type, including unknown ones that read nothing
		// above.
		int bannerCount = readCount(in);
		List<Banner> bannerList = new ArrayList<Banner>();
		for (int i = 0; i < bannerCount; i++) {
			bannerList.add(new Banner(in));
		}
		options = bannerList.toArray(new Banner[bannerList.size()]);
		
		// This runs last so that a kind-specific label and options override what was just read.
		if (hasAttributeKind()) {
			initOptions();
		}
	}

	/**
	 * A negative count aborts parsing with an IOException; zero is valid and yields empty arrays.
	 */
	private static int readCount(DataStream in) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			throw new IOException("Invalid element count: " + count);
		}
		return count;
	}

	/**
	 * Reads exactly count ints in stream order; for example count 3 consumes three ints and
	 * returns them as {a, b, c}.
	 */
	private static int[] readInts(DataStream in, int count) throws IOException {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			list.add(in.readInt());
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}
	
	/**
	 * Splits the map by runtime value type and writes three sections, strings, then selects, then
	 * ranges, each as a count followed by entries in SparseArray's ascending key order. Values of
	 * any other type are left out. For example, {5:"abc", 7:FromTo(18,30)} writes 1, 5, "abc", 0,
	 * 1, 7, 18, 30.
	 */
	public static void writeGrouped(DataStream out, SparseArray<Object> map) throws IOException {
		// The size taken from the session is only an initial capacity; SparseArray grows as
		// entries are added.
		SparseArray<String> strings = new SparseArray<String>(SessionManager.getInstance().getPollInterval() / 2);
		SparseArray<SelectValue> lists = new SparseArray<SelectValue>(SessionManager.getInstance().getPollInterval() / 2);
		SparseArray<FromTo> ranges = new SparseArray<FromTo>(SessionManager.getInstance().getPollInterval() / 2);
		
		// Sort into groups
		for(int i = 0; i < map.size(); i++)
		{
			int key = map.keyAt(i);
			Object value = map.get(key);
			
			if (value instanceof String) {
				strings.put(key, (String) value);
			}
			else if (value instanceof SelectValue) {
				lists.put(key, (SelectValue) value);
			}
			else if (value instanceof FromTo) {
				ranges.put(key, (FromTo) value);
			}
		}

		// Write out
		out.writeInt(strings.size());
		for (int i = 0; i < strings.size(); i++) {
			int key = strings.keyAt(i);
			out.writeInt(key);
			out.writeString(strings.get(key));
		}

		out.writeInt(lists.size());
		for (int i = 0; i < lists.size(); i++) {
			int key = lists.keyAt(i);
			out.writeInt(key);
			// Only the first word goes out, which carries option bits 0 to 31.
			out.writeInt(lists.get(key).getWord(0));
		}

		out.writeInt(ranges.size());
		for (int i = 0; i < ranges.size(); i++) {
			int key = ranges.keyAt(i);
			FromTo value = ranges.get(key);
			out.writeInt(key);
			out.writeInt(value.from);
			out.writeInt(value.to);
		}
	}

	/**
	 * Writes a count, then for each entry its key followed by a value encoded by type; a null map
	 * writes just a count of 0.
	 */
	public static void writeValues(DataStream out, SparseArray<Object> values) throws IOException {
		if (values == null) {
			out.writeInt(0);
			return;
		}
		
		out.writeInt(values.size());
		for (int i = 0; i < values.size(); i++) {
			int key = values.keyAt(i);
			Object value = values.get(key);
			out.writeInt(key);
			
			// For this key the index of the first set bit is sent instead of the raw word, so
			// select values stored there must be SelectValue.
			if (key == 1000002) {
				out.writeInt(((SelectValue) value).firstSetIndex());
			}
			else if (value instanceof Integer) {
				out.writeInt((Integer) value);
			}
			else if (value instanceof String) {
				out.writeString((String) value);
			}
			else if (value instanceof SelectValue) {
				out.writeInt(((SelectValue) value).getWord(0));
			}
		}
	}

	public static boolean isSearchingWomen(Profile profile, int mode, UserSearch search) {
		return isSearchingGender(profile, mode, search, true);
	}

	public static boolean isSearchingMen(Profile profile, int mode, UserSearch search) {
		return isSearchingGender(profile, mode, search, false);
	}

	// In mode 3 the gender filter of the search decides (none selected means both),
	// otherwise the profile's own gender; without a profile both are searched.
	public static boolean isSearchingGender(Profile profile, int mode, UserSearch search, boolean women) {
		// Both genders start as searched. For example, in mode 3 with only bit 2 set, men becomes
		// false and women true; a male profile gives men true and women false. A search given in
		// any mode other than 3 falls through to the profile checks.
		boolean men = true;
		boolean womenSelected;
		if (search != null && mode == 3) {
			SelectValue value = (SelectValue) search.filters.get(1000003);
			boolean menSelected = value.isSet(1);
			womenSelected = value.isSet(2);
			if (!menSelected && !womenSelected) {
				womenSelected = true;
			}
			else {
				men = menSelected;
			}
		}
		else if (profile == null) {
			womenSelected = true;
		}
		else {
			men = profile.getGender() == Profile.Gender.Male;
			womenSelected = profile.getGender() == Profile.Gender.Female;
		}
		return women ? womenSelected : men;
	}
	
    /**
     * Treats a select as empty when no bit is set or when the default option is set, so picking
     * the default counts as no answer. A missing select (null) is reported as not empty.
     */
    public boolean isEmptyFor(Profile user) {
        if (inputType == 1 || inputType == 2) {
            SelectValue value = user.getSelectAttribute(this.attributeId);
        
            if (value == null) {
                return false;
            }
            
            if (value.isEmpty()) {
                return true;
            }
            
            return value.isSet(getDefaultOptionId());
        }
        else if (inputType == 3) {
        	// A negative stored int is read as no value for range attributes.
        	return user.getIntAttribute(this.attributeId) < 0;
        }
        return user.getStringAttribute(this.attributeId) == null || user.getStringAttribute(this.attributeId).length() == 0; 
    }

    /**
     * Mirrors isEmptyFor, but reads the value from the search filters instead of a profile.
     */
    public boolean isSearchEmpty(UserSearch userSearch) {
        if (inputType == 1 || inputType == 2) {
            SelectValue value = (SelectValue) getSearchValue(userSearch);
        
            if (value == null) {
                return false;
            }
            
            if (value.isEmpty()) {
                return true;
            }
            
            return value.isSet(getDefaultOptionId());
        }
        else if (inputType == 3) {
        	// A range is empty when it covers the whole allowed span, with to == 0 read as
        	// open-ended. With minimum 18 and maximum 99, FromTo(18, 0) and FromTo(10, 120) are
        	// empty, but FromTo(20, 99) is not.
        	return ((FromTo) getSearchValue(userSearch)).from <= minimum && (((FromTo) getSearchValue(userSearch)).to >= maximum || ((FromTo) getSearchValue(userSearch)).to == 0);
        }
        return TextUtils.isEmpty((String) getSearchValue(userSearch));
    }
    
    public boolean isPremiumUsersOnly() {
        return (this.flags & 4) > 0;
    }

    public boolean isFreeUsersExcluded() {
        return (this.flags & 8) > 0;
    }
    
    public boolean isLocationBased() {
        return (this.flags & 16) > 0;
    }

    /**
     * The checks run in order: no profile, then the two lock rules on bits 8 and 4, then the
     * gender bits. When both genders are searched, both gender bits are required. For example,
     * flags 1 gives true for men only, false for women only and false for both; flags 3 gives true
     * whatever is searched.
     */
    public boolean isApplicable(Profile profile, boolean isSearchingMen, boolean isSearchingWomen) {
        if (profile == null) {
            return false;
        }

        if (isFreeUsersExcluded() && profile.isLocked()) {
            return false;
        }
        
        if (isPremiumUsersOnly() && !profile.isLocked()) {
            return false;
        }

        if ((isSearchingMen && isSearchingWomen) && ((this.flags & 1) == 0 || (this.flags & 2) == 0)) {
            return false;
        }

        if ((this.flags & 2) > 0 && (this.flags & 1) > 0) {
            return true;
        }

        if ((this.flags & 1) > 0 && isSearchingMen) {
            return true;
        }

        if ((this.flags & 2) > 0 && isSearchingWomen) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same gender rule as isApplicable but without the profile checks. Unlike
     * isApplicable, flags with both bits set still return false when neither gender is searched.
     */
    public boolean matchesFlags(boolean isMen, boolean isWomen) {
        if ((isMen && isWomen) && ((this.flags & 1) == 0 || (this.flags & 2) == 0)) {
            return false;
        }

        if ((this.flags & 1) > 0 && isMen) {
            return true;
        }

        if ((this.flags & 2) > 0 && isWomen) {
            return true;
        }
        return false;
    }

    public boolean hasValue(UserSearch userSearch) {
        return (isSearchEmpty(userSearch) ? false : true);
    }

    public boolean hasValueFor(Profile profile) {
        return (isEmptyFor(profile) ? false : true);
    }    
	
	/**
	 * Linear search by option id; returns null when no banner matches.
	 */
	public Banner findOption(int optionId) {
		for (Banner banner : options) {
			if (banner.type == optionId) {
				return banner;
			}
		}
		return null;
	}
	
	/**
	 * Scores 0 when the attribute doesn't apply or has no value. Otherwise a select scores its
	 * number of set bits, so options 3 and 5 set (default not set) give 2, and a range or
	 * non-blank string scores 1.
	 */
	public int getMatchScore(Profile profile, boolean isSearchingMen, boolean isSearchingWomen) {
		if (!isApplicable(profile, isSearchingMen, isSearchingWomen) || !hasValueFor(profile)) {
			return 0;
		}
		
		if (inputType == 1 || inputType == 2) {
			SelectValue profileValue = profile.getSelectAttribute(attributeId);
			if (profileValue == null) {
				return 0;
			}
			
			if (profileValue.isEmpty()) {
				return 0;
			}
			
			if (profileValue.isSet(getDefaultOptionId())) {
				return 0;
			}
			
			return profileValue.countSet();
		}
		else if (inputType == 3) {
		    return profile.getIntAttribute(attributeId) >= 0 ? 1 : 0;
		}
		
		return profile.getStringAttribute(attributeId) == null || profile.getStringAttribute(attributeId).length() == 0 ? 0 : 1;
	}
	
	/**
	 * The first enabled banner in options order counts as the default; -1 is returned when none is
	 * enabled.
	 */
	public int getDefaultOptionId() {
		for (Banner banner : options) {
			if (banner.isEnabled()) {
				return banner.type;
			}
		}
		return -1;
	}
	
	/**
	 * Names come back in the same order as options, so an index into this array is also an index
	 * into options.
	 */
	public String[] getOptionNames() {
		String[] names = new String[options.length];
		int idx = 0;
		for (Banner banner : options) {
			names[idx++] = banner.text;
		}
		return names;
	}
	
	/**
	 * Only unit codes 1 and 2 have a display name; any other unit returns null.
	 */
	public String getUnitName() {
		if (unit == 1) {
			return QuatschaApp.getAppContext().getString(R.string.profile_attribute_cm);
		}
		
		if (unit == 2) {
			return QuatschaApp.getAppContext().getString(R.string.profile_attribute_kg);
		}
		
		return null;
	}
	
	/**
	 * An index past the end returns 0 instead of throwing.
	 */
	public int getValueAt(int index) {
		if (index < values.length) {
			return values[index];
		}
		return 0;
	}

	public int[] getDefaultValues() {
		return defaultValues;
	}

	/**
	 * Returns 0 when no option matches, which looks the same as a match at the first position.
	 */
	public int indexOfOption(int optionId) {
		for (int i = 0; i < options.length; i++) {
			if (options[i].type == optionId) {
				return i;
			}
		}
		return 0;
	}

    /**
     * Builds keys such as "search_attribute7-h-true-" for attribute 7, hash "h" and men true. A
     * select stores its word count under that key and each word under the key plus its index; a
     * range uses suffixes "0" and "1"; a string uses the bare key.
     */
    public void saveSearch(UserSearch userSearch, String searchHash, boolean isMen) {
		String prefSlot = "search_attribute" + attributeId + "-" + searchHash + "-" + isMen + "-";
		
		if (inputType == 1 || inputType == 2) {
	    	SelectValue value = (SelectValue) getSearchValue(userSearch);
	    	
	    	AppConfig.setIntPref(prefSlot, value.wordCount());
	    	
	        for (int i = 0; i < value.wordCount(); i++) {
	            AppConfig.setIntPref(prefSlot + i, value.getWord(i));
			}
		}
		else if (inputType == 3) {
	    	AppConfig.setIntPref(prefSlot + "0", ((FromTo)getSearchValue(userSearch)).from);
	    	AppConfig.setIntPref(prefSlot + "1", ((FromTo)getSearchValue(userSearch)).to);
		}
		else if (inputType == 4) {
	    	AppConfig.setStringPref(prefSlot, (String) getSearchValue(userSearch));
		}
    }
	
    /**
     * Copies saved values from the opposite gender's slot into the targetMen slot; the two keys
     * differ only in the true/false segment.
     */
    public void copySavedSlot(String searchHash, boolean targetMen) {
    	String sourceSlot = "search_attribute" + attributeId + "-" + searchHash;
    	String destSlot = "search_attribute" + attributeId + "-" + searchHash;
    	
    	if (targetMen) {
        	sourceSlot += "-false-";
        	destSlot += "-true-";
    	}
    	else {
        	sourceSlot += "-true-";
        	destSlot += "-false-";    		
    	}
    	
		if (inputType == 1 || inputType == 2) {
	        // The destination count is removed first, so a missing source (count -1) leaves the
	        // destination with no count and makes loadSearch fall back to defaults.
	        AppConfig.removePref(destSlot);
	        int searchSize = AppConfig.getPrefs().getInt(sourceSlot, -1);
	        if (searchSize != -1) {
	        	// The stored count is recomputed as the word count of a SelectValue holding
	        	// searchSize * 32 bits.
	        	AppConfig.setIntPref(destSlot, SelectValue.ofSize(searchSize * 32).wordCount());
	            for (int i = 0; i < searchSize; i++) {
	            	int word = AppConfig.getPrefs().getInt(sourceSlot + i, 0);
	            	AppConfig.removePref(destSlot + i);
	                AppConfig.setIntPref(destSlot + i, word);
				}				
			}
		}
		else if (inputType == 3) {
			// A value of -1 marks a missing key, and the destination key then stays removed
			// instead of being copied.
			int minVal = AppConfig.getPrefs().getInt(sourceSlot + "0", -1);
			int maxVal = AppConfig.getPrefs().getInt(sourceSlot + "1", -1);
			AppConfig.removePref(destSlot + "0");
			AppConfig.removePref(destSlot + "1");
			if (minVal != -1) {
				AppConfig.setIntPref(destSlot + "0", minVal);
			}
			if (maxVal != -1) {
				AppConfig.setIntPref(destSlot + "1", maxVal);
			}
		}
		else if (inputType == 4) {
	    	// A missing source string is copied as "".
	    	AppConfig.setStringPref(destSlot, AppConfig.getPrefs().getString(sourceSlot, ""));	    	
		}
    }
	
    /**
     * The word keys removed are bounded by the in-memory value's current word count, so saved
     * words beyond that count stay in preferences.
     */
    public void clearSearch(UserSearch userSearch, String searchHash, boolean isMen) {
		String prefSlot = "search_attribute" + attributeId + "-" + searchHash + "-" + isMen + "-";
		
		if (inputType == 1 || inputType == 2) {
	    	SelectValue value = (SelectValue) getSearchValue(userSearch);
	        AppConfig.removePref(prefSlot);
	        for (int i = 0; i < value.wordCount(); i++) {
	        	AppConfig.removePref(prefSlot + i);
	        }
		}
		else if (inputType == 3) {
	    	AppConfig.removePref(prefSlot + "0");
	    	AppConfig.removePref(prefSlot + "1");
		}
		else if (inputType == 4) {
	    	AppConfig.removePref(prefSlot);
		}
    }

    // Restores the saved search value; without a saved value the defaults are used,
    // unless neither the men slot nor an attribute kind applies.
    public void loadSearch(UserSearch userSearch, String searchHash, boolean isMen) {
		String prefSlot = "search_attribute" + attributeId + "-" + searchHash + "-" + isMen + "-";
		boolean ignoreDefaults = !isMen && !hasAttributeKind();
		
		if (inputType == 1 || inputType == 2) {
			// A count of -1 means nothing was saved for this slot.
			int searchSize = AppConfig.getPrefs().getInt(prefSlot, -1);
			SelectValue value;
			if (searchSize == -1) {
				value = ignoreDefaults ? new SelectValue(new int[]{0}) : new SelectValue(getDefaultValues() != null ? getDefaultValues() : new int[]{0});
			}
			else {
				// Rebuilds a SelectValue big enough for searchSize 32-bit words, then restores
				// each word, with 0 for a missing word.
				value = SelectValue.ofSize(searchSize * 32);
				for (int i = 0; i < searchSize; i++) {
					value.setWord(i, AppConfig.getPrefs().getInt(prefSlot + i, 0));
				}
			}
			userSearch.filters.put(attributeId, value);
		}
		else if (inputType == 3) {
			// For a range with no saved values and defaults {18, 40}, isMen true gives FromTo(18,
			// 40), while isMen false with kind 0 gives FromTo(0, maximum). A saved -1 can't be
			// told apart from a missing value.
			int minVal = AppConfig.getPrefs().getInt(prefSlot + "0", -1);
			int maxVal = AppConfig.getPrefs().getInt(prefSlot + "1", -1);
			int from = 0;
			if (minVal == -1) {
				if (!ignoreDefaults) {
					from = getDefaultValues() != null ? getDefaultValues()[0] : minimum;
				}
			}
			else {
				from = minVal;
			}
			if (maxVal == -1) {
				if (ignoreDefaults) {
					maxVal = maximum;
				}
				else if (getDefaultValues() != null) {
					maxVal = getDefaultValues()[1];
				}
				else {
					maxVal = maximum;
				}
			}
			userSearch.filters.put(attributeId, new FromTo(from, maxVal));
		}
		else if (inputType == 4) {
			userSearch.filters.put(attributeId, AppConfig.getPrefs().getString(prefSlot, ""));
		}
    }
	
	/**
	 * Returns whatever object the filters hold under attributeId, which may be null if nothing has
	 * been loaded.
	 */
	public Object getSearchValue(UserSearch search) {
		return search.filters.get(attributeId);
	}
	
	/**
	 * Kinds not listed here keep the label and options from the stream.
	 */
	public void initOptions() {
		switch (kind) {
		case 1:
			label = QuatschaApp.getAppContext().getString(R.string.profile_attribute_aboutme);
			break;
		case 2:
			label = QuatschaApp.getAppContext().getString(R.string.search_location);
			// Kind 2 marks itself location-based, and it keeps the stream banners when the server
			// cache returns null.
			flags |= 16;
			List<Location> servers = ServerCache.getInstance().getServers();
			if (servers != null) {
				options = new Banner[servers.size()];
				for (int i = 0; i < servers.size(); i++) {
					options[i] = new Banner(servers.get(i).id, 0, servers.get(i).name);
				}
			}
			break;
		case 3:
			label = QuatschaApp.getAppContext().getString(R.string.search_lookingfor);
			options = new Banner[2];
			options[0] = new Banner(1, 0, QuatschaApp.getAppContext().getString(R.string.search_men));
			options[1] = new Banner(2, 0, QuatschaApp.getAppContext().getString(R.string.search_women));
			break;
		case 4:
			label = QuatschaApp.getAppContext().getString(R.string.search_age);
			break;
		case 5:
			label = QuatschaApp.getAppContext().getString(R.string.search_alsonice);
			// The array size depends on the same check that adds the extra option, so currentIdx
			// fills it exactly either way.
			options = new Banner[SessionManager.getInstance().isServerBlocked() ? 5 : 4];
			options[0] = new Banner(0, 0, QuatschaApp.getAppContext().getString(R.string.search_neartome));
			options[1] = new Banner(1, 0, QuatschaApp.getAppContext().getString(R.string.search_withphoto));
			int currentIdx = 2;
			if (SessionManager.getInstance().isServerBlocked()) {
				options[currentIdx++] = new Banner(2, 0, QuatschaApp.getAppContext().getString(R.string.search_verified));
			}
			options[currentIdx++] = new Banner(3, 1 << 15, QuatschaApp.getAppContext().getString(R.string.search_nowonline));
			options[currentIdx++] = new Banner(4, 0, QuatschaApp.getAppContext().getString(R.string.search_premiumuser));
			break;
		case 6:
			label = QuatschaApp.getAppContext().getString(R.string.search_sexorientation);
			options = new Banner[EmoticonData.orientationNames.length];
			int idx = 0, idx2 = 0;
			for (String name : EmoticonData.orientationNames) {
				// Ids are taken from orientationIds at the same position as each name, each
				// lowered by 1.
				options[idx++] = new Banner(EmoticonData.orientationIds[idx2++] - 1, 0, name);
			}
			break;
		case 12:
			label = QuatschaApp.getAppContext().getString(R.string.search_usertype);
			options = new Banner[3];
			
			// Labels depend on server mode 3 or 4; ids 1 to 3 are the same in both.
			switch (SessionManager.getInstance().getServerMode()) {
			case 3:
				options[0] = new Banner(1, 0, QuatschaApp.getAppContext().getString(R.string.profile_type_short1));
				options[1] = new Banner(2, 0, QuatschaApp.getAppContext().getString(R.string.profile_type_short2));
				options[2] = new Banner(3, 0, QuatschaApp.getAppContext().getString(R.string.profile_type_short3));
				break;
			case 4:
				options[0] = new Banner(1, 0, QuatschaApp.getAppContext().getString(R.string.profile_gaytype_short1));
				options[1] = new Banner(2, 0, QuatschaApp.getAppContext().getString(R.string.profile_gaytype_short2));
				options[2] = new Banner(3, 0, QuatschaApp.getAppContext().getString(R.string.profile_gaytype_short3));
				break;
			}
			break;
		}
	}
	
	public boolean hasAttributeKind() {
		return (kind != 0);
	}

	/**
	 * Returns one entry per option in options order, true where that option's id bit is set in
	 * value.
	 */
	public boolean[] selectedFlags(SelectValue value) {
		boolean[] flags = new boolean[options.length];
		int i = 0;
		for (Banner banner : options) {
			flags[i++] = value.isSet(banner.type);
		}
		return flags;
	}
}
