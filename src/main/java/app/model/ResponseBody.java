/*
 * Carries a paged list response read from a DataStream in order: status code, message, total,
 * offset, limit, page number, then a counted list of MediaItems each read with readCompact. Codes
 * -1, -2 and -3 mark forbidden, unavailable and timeout, and isError is true for exactly those
 * three.
 */
package app.model;

import at.meldalin.quatscha.entities.MediaItem;
import stream.DataStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class ResponseBody implements Serializable
{
	public int code;
	public String message;

	public int totalCount;

	public int offset;
	public int limit;

	public int pageNumber;

	public ArrayList<MediaItem> items;

	public boolean isTimeout() {
		return code == -3;
	}

	public boolean isForbidden() {
		return code == -1;
	}

	public boolean isUnavailable() {
		return code == -2;
	}

	public boolean isError() {
		return (code == -3 || code == -1 || code == -2);
	}

	public void readFrom(DataStream ds) throws IOException
	{
		code = ds.readNumber();
		message = ds.readMessage();

		totalCount = ds.readNumber();
		offset = ds.readNumber();
		limit = ds.readNumber();
		pageNumber = ds.readNumber();

		int length = ds.readNumber();

		// A negative count aborts the read, and each successful call replaces items with a new
		// list.
		if (length < 0) {
			throw new IOException("Invalid item count: " + length);
		}

		items = new ArrayList<MediaItem>();

		for (int i = 0; i < length; i++)
		{
			MediaItem item = new MediaItem();
			item.readCompact(ds);

			items.add(item);
		}
	}

}
