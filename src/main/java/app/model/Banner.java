/*
 * Holds one banner record decoded from a DataStream in a fixed order: type, flags, text, altText.
 * Flag bit 0 marks it enabled and bit 15 (0x8000) marks it special.
 */
package app.model;

import stream.DataStream;

import java.io.IOException;

public class Banner {

	public int type;
	public int flags;
	public String text;
	public String altText;

	public Banner(DataStream ds) throws IOException {
		this.type = ds.readNumber();
		this.flags = ds.readNumber();
		this.text = ds.readText();
		this.altText = ds.readText();
	}

	public Banner(int i, int flags, String text) {
		this.type = i;
		this.flags = flags;
		this.text = text;
	}

	/**
	 * Falls back to text when altText is null or empty, as it stays after the three-argument
	 * constructor.
	 */
	public String getDisplayText() {
		return (altText != null && altText.length() > 0) ? altText : text;
	}

	public boolean isEnabled() {
		return (flags & 1) > 0;
	}

	public boolean isSpecial() {
		return (flags & 0x8000) > 0;
	}
}
