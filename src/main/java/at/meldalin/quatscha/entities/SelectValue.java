/*
 * Position pos maps to word pos / 32 and bit pos % 32, so capacity is fixed at 32 bits per word.
 * set, unset and isSet work on single positions, while intersect, countSet and firstSetIndex scan
 * whole words. An instance travels through a Parcel as its plain word array.
 */
package at.meldalin.quatscha.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Bit set backed by an int array, 32 bits per word.
 */
public class SelectValue implements Parcelable {
	
	/**
	 * Rounds up to whole words: 1 to 32 elements give 1 word and 33 give 2. Zero elements also
	 * give 1 word, because -1 / 32 truncates to 0.
	 */
	public static SelectValue ofSize(int elements) {

		int a = (elements - 1) / 32 + 1;

		return new SelectValue(new int[a]);

	}

	/**
	 * The array is kept as given, not copied, so writes through either reference are seen by both.
	 */
	public SelectValue(final int[] array) {

		words = array;
	}

	/**
	 * The result has this set's length, and another must have at least as many words or getWord
	 * throws.
	 */
	public SelectValue intersect(final SelectValue another) {

		int[] result = new int[words.length];

		for (int i = 0; i < words.length; i++) {
			result[i] = another.getWord(i) & getWord(i);
		}

		return new SelectValue(result);
	}

	public int bitCapacity() {

		return words.length * 32;
	}

	public int countSet() {

		int count = 0;

		for (int val : words) {

			count += Integer.bitCount(val);
		}

		return count;
	}

	public int getWord(final int index) {

		return words[index];
	}

	// index of the highest set bit in the first non-empty word, -1 if none
	public int firstSetIndex() {

		int pos = -1;

		for (int i = 0; i < wordCount(); i++) {

			int iv = getWord(i);

			// Shifting right without sign until the word is zero counts up to the index of the
			// highest set bit. Example: an empty word 0 and word 1 equal to 4 give pos 2 after
			// three shifts, and then 2 + 32 = 34.
			while (iv != 0) {

				iv = iv >>> 1;
				pos++;
			}

			if (pos >= 0) {
				pos += i * 32;
				break;
			}
		}

		return pos;
	}

	public boolean isSet(int pos) {

		if (pos < 0) {
			return false;
		}

		// Example: pos 37 gives word 1, offset 5 and mask 0x20; a position at or beyond
		// bitCapacity throws.
		final int offset = pos % 32;
		final int word = pos / 32;
		final int mask = 1 << offset;

		return (words[word] & mask) != 0;
	}

	public boolean isEmpty() {

		for (int w : words) {
			if (w != 0) {
				return false;
			}
		}

		return true;
	}

	public int wordCount() {

		return words.length;
	}

	public void set(int pos) {

		// Negative positions (no value, e.g. location -1) set nothing, as isSet reports them unset.
		if (pos < 0) {
			return;
		}

		final int offset = pos % 32;
		final int word = pos / 32;
		final int mask = 1 << offset;
		words[word] = words[word] | mask;
	}

	public void setWord(final int index, final int word) {

		words[index] = word;
	}

	public void unset(int pos) {

		// Negative positions (no value) clear nothing, matching set and isSet.
		if (pos < 0) {
			return;
		}

		final int offset = pos % 32;
		final int word = pos / 32;
		final int mask = 1 << offset;
		words[word] = words[word] & ~mask;
	}
	
	@Override
	public String toString() {

		// Starting from null means an empty array prints as "SelectValue[null]".
		String arrayString = null;

		for (int val : words) {

			if (arrayString == null) {
				arrayString = "" + val;
			} else {
				arrayString += " ," + val;
			}
		}

		return "SelectValue[" + arrayString + "]";
	}

	private int[] words;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the word array is written, and the Parcel constructor reads it back with
		// createIntArray, so the two must stay in step.
		dest.writeIntArray(this.words);
	}

	protected SelectValue(Parcel in) {
		this.words = in.createIntArray();
	}

	public static final Creator<SelectValue> CREATOR = new Creator<SelectValue>() {
		@Override
		public SelectValue createFromParcel(Parcel source) {
			return new SelectValue(source);
		}

		@Override
		public SelectValue[] newArray(int size) {
			return new SelectValue[size];
		}
	};
}
