/*
 * Holds one media entry decoded from a server DataStream, plus an owner block and status checks
 * derived from it. readCompact fills a short list form, and readFull fills every field in a fixed
 * wire order and marks the item loaded. readOwner separately fills the four owner fields, which
 * have only getters. The status code read by both decides which of isNew, isPending, isRejected or
 * isApproved holds and, in readFull, whether a rejection message follows on the stream.
 */
package at.meldalin.quatscha.entities;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.Profile.Gender;
import stream.DataStream;

public class MediaItem implements Serializable {

	private int extraFlags;
	/**
	 * Status code from the stream, tested below as -1 new, 0 pending, 1 approved and -2 rejected;
	 * any other value satisfies none of those checks.
	 */
	private int statusCode;
	private int priority;
	private long timestamp;
	private MultimediaContentType type;
	private int level;
	private int color;
	private int code;
	private String description = "";
	private int flags;
	private Gender sex;
	/**
	 * Filled only by readFull when statusCode is -2; for other statuses it keeps whatever value it
	 * had before.
	 */
	public String message; // for rejected image
	private boolean selected;
	private boolean readOnly;
	private int width;

	private String label;

	public String title;
	private int position;

	public boolean hidden;
	private String text;
	/**
	 * Stays -1 until readFull or setMediaId assigns it.
	 */
	private int mediaId = -1;
	private int kind;

	public ArrayList<UserInfo> items;
	public boolean loaded;

	private int visitCount;

	public boolean premium;

	public int count;
	public int total;

	public int pageIndex;
	public int index = 0;

	/** The number of likes. */
	private int likeCount;

	private int userId;
	private int groupId;
	private String userName;
	private int userImage;

	public MediaItem() {
	}

	public MediaItem(MultimediaContentType type, int kind) {
		this.kind = kind;
		this.type = type;
	}


	/**
	 * Reads the short form. It does not set loaded, so loaded stays false until readFull has run.
	 * The id it carries is the content id (level), which previews load their pictures by.
	 */
	public void readCompact(DataStream stream) throws IOException {
		this.kind = stream.readInt();
		this.type = MultimediaContentType.fromIntegralType(stream.readInt());
		this.premium = stream.readBoolean();
		this.count = stream.readInt();
		this.total = stream.readInt();
		this.level = stream.readInt();
		this.statusCode = stream.readInt();
	}

	/**
	 * The reads below follow the wire order, so each must stay in place: moving, adding or
	 * dropping one shifts every later field. kind, type and premium come first as in readCompact,
	 * but the rest of the layout differs, so the two readers cannot be swapped on the same data.
	 */
	public void readFull(DataStream stream) throws IOException {
		this.kind = stream.readInt();
		this.type = MultimediaContentType.fromIntegralType(stream.readInt());
		this.premium = stream.readBoolean();
		this.statusCode = stream.readInt();

		// A rejected item (-2) carries one extra string before the text; for every other status
		// the text follows directly.
		if (this.statusCode == -2) {
			this.message = stream.readString();
		}

		this.text = stream.readString();
		this.level = stream.readInt();
		this.readOnly = stream.readBoolean();
		this.selected = stream.readBoolean();
		this.width = stream.readInt();
		this.code = stream.readInt();


		this.priority = stream.readInt();
		this.timestamp = stream.readLong();
		this.setFlags(stream.readInt());
		this.setLabel(stream.readUtf());
		this.count = stream.readInt();
		this.pageIndex = stream.readInt();
		this.total = stream.readInt();
		this.mediaId = stream.readInt();
		this.description = stream.readUtf();
		this.color = stream.readInt();
		// Profile.readGender consumes the gender value from the stream itself, so it keeps its
		// slot between color and position.
		this.sex = Profile.readGender(stream);

		this.position = stream.readInt();
		this.visitCount = stream.readInt();
		this.extraFlags = stream.readInt();
		this.likeCount = stream.readInt();
		// Set last, so it turns true only after every read has succeeded; an IOException midway
		// leaves it as it was.
		this.loaded = true;
	}


	/**
	 * Reads the owner of an item of a home block: user id, group id, user name and the user's
	 * picture id.
	 */
	public void readOwner(DataStream stream) throws IOException {
		this.userId = stream.readInt();
		this.groupId = stream.readInt();
		this.userName = stream.readString();
		this.userImage = stream.readInt();
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getUserId() {
		return userId;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getUserName() {
		return userName;
	}

	public int getUserImage() {
		return userImage;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLabel() {
		return this.label;
	}

	public int getFlags() {
		return this.flags;
	}

	public int getCode() {
		return this.code;
	}

	public String getText() {
		return this.text;
	}

	public int getWidth() {
		return this.width;
	}

	public int getKind() {
		return this.kind;
	}


	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getLevel() {
		return this.level;
	}

	public int getPosition() {
		return this.position;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public int getMediaId() {
		return this.mediaId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public String getDescription() {
		return this.description;
	}

	public int getColor() {
		return this.color;
	}


	public Gender getSex() {
		return this.sex;
	}

	public void setType(MultimediaContentType type) {
		this.type = type;
	}

	public MultimediaContentType getType() {
		return this.type;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public boolean isVisible() {
		// True only when a type is set and it is a video; a null type gives false.
		return (this.type != null && this.type.isVideo());
	}

	public boolean isExtended() {
		// Same pattern as isVisible, but tests isImage().
		return (this.type != null && this.type.isImage());
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public boolean isNew() {
		return this.statusCode == -1;
	}

	public boolean isFlagged() {
		// Tests bit 0 of extraFlags: 5 (binary 101) gives true, 4 (binary 100) gives false, and
		// higher bits are ignored here.
		return (this.extraFlags & 1) != 0;
	}

	public boolean isPicMsg() {
		// Compares the enum constant by identity; a null type gives false.
		return (this.type != null && this.type == MultimediaContentType.PicMsg);
	}

	public boolean isPending() {
		return this.statusCode == 0;
	}

	public boolean isRejected() {
		return this.statusCode == -2;
	}

	public boolean isApproved() {
		return this.statusCode == 1;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public int getPriority() {
		return this.priority;
	}

}
