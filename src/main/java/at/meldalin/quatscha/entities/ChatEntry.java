/*
 * Parses one chat message from a DataStream in a fixed field order. The numeric type code becomes
 * a MessageType and, for emote types, a localized suffix, and a colored, bold markup prefix is
 * then built from the name, suffix and color. One comparator sorts by message id when both entries
 * carry one and by timestamp otherwise; the other sorts by timestamp alone. Getters expose the
 * parsed fields, and getPeerId and isOwnHiddenMessage compare them with the session's current user
 * id.
 */
package at.meldalin.quatscha.entities;

import android.content.Context;

import app.chat.markup.MessageType;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import stream.DataStream;
import app.billing.Logger;
import app.billing.SessionManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;

public class ChatEntry {

	/**
	 * An entry with messageId -1 has no server id, so it falls back to time. A null first argument
	 * sorts first and is checked before the second. Example: ids 5 and 7 give -1 whatever the
	 * timestamps are, while ids -1 and 7 are compared by timestamp.
	 */
	public static final Comparator<ChatEntry> ORDER_BY_ID_THEN_TIME = new Comparator<ChatEntry>() {

		@Override
		public int compare(ChatEntry obj1, ChatEntry obj2) {

			if (obj1 == null)
				return -1;

			if (obj2 == null)
				return 1;

			// if both have a messageId compare by id,
			// otherwise (messageId -1) compare by time
			if (obj2.messageId != -1 && obj1.messageId != -1) {

				if (obj1.messageId == obj2.messageId) {
					return 0;
				}

				if (obj1.messageId > obj2.messageId) {
					return +1;
				}

				if (obj1.messageId < obj2.messageId) {
					return -1;
				}
			}

			// A negative diff means obj1 is newer, so it sorts after obj2 (+1), which gives
			// ascending time order.
			long diff = obj2.getTimestamp() - obj1.getTimestamp();

			if (diff == 0)
				return 0;

			if (diff < 0) {
				return +1;
			}

			return -1;

		}

	};

	/**
	 * Uses the same ascending timestamp order as the fallback above and ignores message ids.
	 */
	public static final Comparator<ChatEntry> ORDER_BY_TIME = new Comparator<ChatEntry>() {

		@Override
		public int compare(ChatEntry obj1, ChatEntry obj2) {

			if (obj1 == null)
				return -1;

			if (obj2 == null)
				return 1;

			long diff = obj2.getTimestamp() - obj1.getTimestamp();

			if (diff == 0)
				return 0;

			if (diff < 0) {
				return +1;
			}

			return -1;

		}

	};
	public boolean hidden;
	/**
	 * The value -1 marks an entry without a server id; it decides which trailing fields the
	 * constructor reads and how ORDER_BY_ID_THEN_TIME sorts.
	 */
	public int messageId;
	/**
	 * Read from the stream only when messageId is -1; bit value 4 drives isHighlighted.
	 */
	public int flags;
	public boolean read;
	public int position;
	public String nickname;
	public boolean pinned;

	private MessageType type;
	private String text;
	private String compactPrefix;
	private String emoteSuffix;
	private int roomId;
	private int color;
	private int userId;
	private String username;
	private Profile.Gender sender;
	private long timestamp;
	private Calendar timestampCalendar;
	/**
	 * Holds the whisper receiver, or -1 for most other types. Group messages (type 26) read only a
	 * target id, so this stays at 0 for them.
	 */
	private int receiverId;
	private int targetId;
	/**
	 * Defaults to true and is overwritten from the stream only for whispers that have a server id.
	 */
	private boolean visible = true;

	/**
	 * Wire order: message id, type code, user id, name, type-specific ids, text, color, timestamp,
	 * an inviter id for invitations, then whisper visibility or flags depending on messageId, and
	 * finally a gender code. Reading in any other order shifts every later field.
	 */
	public ChatEntry(DataStream stream) throws IOException {

		messageId = stream.readInt();

		int msgType = stream.readInt();

		// Reset first so that types without an emote give a prefix with no suffix.
		emoteSuffix = "";

		Context ctx = QuatschaApp.getAppContext();

		switch (msgType) {

		case 1:
			type = MessageType.TEXT; // common message
			break;

		case 2:
			type = MessageType.WHISPER; // whisper message
			break;

		case 3:
			type = MessageType.SCREAM; // scream message
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_scream);
			break;

		case 4:
			type = MessageType.YODEL; // Jodler
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_yodel);
			break;

		case 5:
			type = MessageType.WHINE; // Jammern
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_whine);
			break;

		case 6:
			type = MessageType.THINK; // Nachdenken
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_think);
			break;

		case 7:
			type = MessageType.MIMBLE; // Muhmeln
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_murmur);
			break;

		case 8:
			type = MessageType.EXULT; // Freuen
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_excite);
			break;

		case 9:
			type = MessageType.SING; // Singen
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_sing);
			break;

		case 10:
			type = MessageType.YAWN; // Gähnen
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_yawn);
			break;

		case 11:
			type = MessageType.LAUGH; // Lachen
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_laugh);
			break;

		case 20:
			type = MessageType.SYSTEM; // system message
			break;

		case 21:
			type = MessageType.INVITATION; // invitation message
			break;

		case 22:
			type = MessageType.GRIN; // Augenzwinkern
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_grin);
			break;

		case 23:
			type = MessageType.ASK; // Fragen
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_ask);
			break;

		case 24:
			type = MessageType.BLUBBER; // blubbern
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_blubber);
			break;

		case 25:
			type = MessageType.VIP; // as VIP
			emoteSuffix = " " + ctx.getString(R.string.msg_emote_vip);
			break;

		case 26:
			type = MessageType.GROUP; // Gruppennachricht
			break;

		case 27:
			type = MessageType.GROUPSYSTEM; // Systemnachricht
			break;

		// An unknown code is logged and shown as plain text so that parsing can go on. The raw
		// msgType, not type, still drives the id branches below.
		default:
			Logger.logWarning("Unknow msgType: " + msgType);
			type = MessageType.TEXT;
		}

		userId = stream.readInt();
		username = stream.readUtf();

		// Whispers carry a target id and a receiver id, and group messages carry only a target id.
		// Every other type sets both to -1.
		if (msgType == 2) {

			// whisper target user id
			targetId = stream.readInt();

			setReceiverId(stream.readInt());

		} else if (msgType == 26) {

			// given if group message
			targetId = stream.readInt();

		} else {

			targetId = -1;
			setReceiverId(-1);
		}

		text = stream.readString();

		setColor(stream.readInt());

		timestamp = stream.readLong();

		// The inviter id must be consumed to keep later fields aligned; it is passed to
		// onInvitation, whose body here is empty.
		if (type == MessageType.INVITATION) {

			onInvitation(stream.readInt());

		}

		if (messageId != -1) {

			if (msgType == 2) {
				visible = stream.readBoolean();
			}
		}

		if (messageId == -1) {

			flags = stream.readInt();
		}

		// Built at this point because it needs username, color and emoteSuffix, all of which have
		// been read; the gender code is the last field.
		generateCompactPrefix();

		sender = Profile.genderFromCode(stream.readInt());
	}

	/**
	 * Drops the alpha byte and formats the remaining 24 bits as six hex digits. Example: color
	 * 0xFF336699 gives "[col=#336699][bold]Name" + suffix + ":[/bold][/col] ". setColor does not
	 * rerun this, and a failure is logged and leaves the previous prefix in place.
	 */
	public void generateCompactPrefix() {

		try {
			// mask out the alpha part of the color
			int icol = color & 0xFFFFFF;

			compactPrefix = "[col=" + String.format("#%06X", icol) + "][bold]" + username + emoteSuffix + ":[/bold][/col] ";

		} catch (Exception e) {

			Logger.logError("generateCompactPrefix", e);
		}
	}

	public int getColor() {

		return color;
	}

	public String getCompactPrefix() {

		return compactPrefix;
	}

	/**
	 * Built on the first call in the default time zone and then cached. Every caller gets the same
	 * instance, so changing it affects later callers.
	 */
	public Calendar getCalendar() {
		if (timestampCalendar == null) {
			timestampCalendar = Calendar.getInstance();
			timestampCalendar.setTimeInMillis(timestamp);
		}

		return timestampCalendar;
	}

	public String getEmoteSuffix() {

		return emoteSuffix;
	}

	public String getText() {

		return text;
	}

	public long getTimestamp() {

		return timestamp;
	}

	public MessageType getType() {

		return type;
	}

	/**
	 * From the current user's side: returns the sender when the user received the message, the
	 * receiver when the user sent it, and -1 otherwise. Example: userId 3, receiverId 7 and
	 * current user 7 give 3. For non-whispers receiverId is -1, so the user's own message also
	 * yields -1.
	 */
	public int getPeerId() {

		if (receiverId == SessionManager.getInstance().getUserId()) {
			return userId;
		}

		if (userId == SessionManager.getInstance().getUserId()) {
			return receiverId;
		}

		return -1;
	}

	public boolean isVisible() {

		return visible;
	}

	public int getReceiverId() {

		return receiverId;
	}

	public int getUserId() {

		return userId;
	}

	public int getTargetId() {

		return targetId;
	}

	public Profile.Gender getSender() {

		return sender;
	}

	public String getUsername() {

		return username;
	}

	public boolean isHighlighted() {

		return (flags & 4) != 0;
	}

	/**
	 * True for a whisper addressed to the current user that the stream marked as not visible.
	 */
	public boolean isOwnHiddenMessage() {

		return getReceiverId() == SessionManager.getInstance().getUserId() && !isVisible();
	}

	public void setColor(int color) {

		this.color = color;
	}

	/**
	 * The constructor calls this with the inviter id of an invitation message.
	 */
	public void onInvitation(int inviterId) {

	}

	public void setVisible(boolean visible) {

		this.visible = visible;
	}

	@Override
	public String toString() {

		return "ChatEntry [message=" + text + ", msgTimestamp=" + timestamp + ", roomId=" + roomId + ", userId=" + userId + ", username=" + username + "]";
	}

	public void setReceiverId(int recv) {

		receiverId = recv;
	}

	public void setRoomId(int id) {

		this.roomId = id;
	}
}
