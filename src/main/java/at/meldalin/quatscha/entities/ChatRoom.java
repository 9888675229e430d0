/*
 * Holds one chat room parsed from a DataStream, either in full form (readFull) or in a short
 * refresh form (readShort). Both pass their user block to readUsers, which rebuilds the user lists
 * and the per-category counters. equals and hashCode use only the id, while compareTo sorts by
 * sortKey descending and then by id ascending. Restriction and feature bits of flags are exposed
 * as boolean checks, and the counters depend on the server mode that SessionManager reports at
 * read time.
 */
package at.meldalin.quatscha.entities;

import stream.DataStream;
import app.billing.SessionManager;

import java.io.IOException;
import java.util.ArrayList;

public class ChatRoom implements Comparable<ChatRoom> {

	public int id;
	public String name;
	public String topic;
	public int ownerId;
	public String ownerName;
	public int maxUsers;
	public int userCount;
	public int freeSlots;
	public int limit;
	/**
	 * Replaced by a new list on each readFull and null until the first one.
	 */
	public ArrayList<MemberInfo> members;
	public Profile.Gender owner;
	public int sortKey;
	public int flags;

	/**
	 * Filled by readUsers under server mode 3 and reset to zero on every read.
	 */
	public int maleCount;
	public int femaleCount;
	public int otherCount;

	/**
	 * Filled by readUsers under server mode 4.
	 */
	public int gayActiveCount;
	public int gayActivePassiveCount;
	public int gayPassiveCount;

	/**
	 * Set to true whenever readUsers runs; readShort first overwrites it from the stream.
	 */
	public boolean loaded;
	public ArrayList<Profile> users = new ArrayList<>();
	/**
	 * Holds verified profiles; visibleUsers collects flirters only when a restriction bit was
	 * passed to readUsers.
	 */
	public ArrayList<Profile> activeUsers = new ArrayList<>();
	public ArrayList<Profile> visibleUsers = new ArrayList<>();
	public ArrayList<Profile> waitingUsers = new ArrayList<>();

	public ChatRoom() {

	}

	public ChatRoom(int id) {

		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChatRoom other = (ChatRoom) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public int compareTo(ChatRoom another) {

		if (sortKey == another.sortKey) {

			if (id == another.id) {
				return 0;
			}

			return id <= another.id ? -1 : +1;

		} else {

			return sortKey >= another.sortKey ? -1 : +1;
		}
	}

	/**
	 * Mode 3 checks the three mode-3 counters, mode 4 checks the three mode-4 counters, and any
	 * other mode gives false. The counters reflect the mode that was active during the last
	 * readUsers.
	 */
	public boolean hasMaleFlags() {

		return (((femaleCount + maleCount + otherCount) > 0) && SessionManager.getInstance().getServerMode() == 3) || (((gayActiveCount + gayActivePassiveCount + gayPassiveCount) > 0) && SessionManager.getInstance().getServerMode() == 4);
	}

	public boolean isModerated() {

		return (flags & 8) != 0;
	}

	/**
	 * For id 4 the hash is 31 * 1 + 4 = 35.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	/**
	 * Because | binds tighter than ||, this reads as isNoGuests() || (isNoWhispers() |
	 * isLocked()). The result is true when bit 0x40, 0x80 or 0x100 is set.
	 */
	public boolean hasAnyRestriction() {

		return isNoGuests() || isNoWhispers() | isLocked();
	}

	public boolean isLocked() {
		return (flags & 0x100) != 0;
	}

	public boolean isNoGuests() {

		return (flags & 0x40) != 0;
	}

	public boolean isNoWhispers() {

		return (flags & 0x80) != 0;
	}

	public boolean isNoSmileys() {

		return (flags & 0x20) != 0;
	}

	public boolean isNoMedia() {

		return (flags & 0x2) != 0;
	}

	public boolean isPublic() {
		return (flags & 1) != 0;
	}

	/**
	 * flags is read before readUsers, which is passed it.
	 */
	public void readFull(DataStream stream) throws IOException {

		// This order fixes the full layout: the flags come before the owner fields and the members
		// list, and the user block for readUsers comes last.
		id = stream.readInt();
		name = stream.readUtf();
		topic = stream.readString();
		sortKey = stream.readInt();
		maxUsers = stream.readInt();
		userCount = stream.readInt();
		flags = stream.readInt(); // flags

		ownerId = stream.readInt();
		ownerName = stream.readUtf();
		limit = stream.readInt();
		owner = Profile.genderFromCode(stream.readInt());

		int membersCount = stream.readInt();

		members = new ArrayList<>();

		for (int i = 0; i < membersCount; i++) {

			MemberInfo dm = new MemberInfo();
			dm.readFrom(stream);
			members.add(dm);
		}

		readUsers(stream, flags);
	}

	/**
	 * The short form has no id, name or owner data. The user block is present only when loaded is
	 * true and is read with flags 0, so visibleUsers stays empty. When loaded is false, the
	 * previous lists stay untouched.
	 */
	public void readShort(DataStream stream) throws IOException {

		sortKey = stream.readInt();
		maxUsers = stream.readInt();
		userCount = stream.readInt();
		loaded = stream.readBoolean();

		if (loaded) {
			readUsers(stream, 0);
		}

		// Any exception from reading the trailing flags is ignored, and flags keeps its previous
		// value.
		try {
			flags = stream.readInt();
		} catch (Exception e) {
		}
	}

	public void readUsers(DataStream stream, int flags) throws IOException {

		// Replaces rather than appends: each call starts new lists and zeroed counters.
		loaded = true;

		int usersCount = stream.readInt();

		users = new ArrayList<>();
		activeUsers = new ArrayList<>();
		visibleUsers = new ArrayList<>();

		freeSlots = 0;
		maleCount = 0;
		femaleCount = 0;
		otherCount = 0;
		gayActiveCount = 0;
		gayActivePassiveCount = 0;
		gayPassiveCount = 0;

		for (int i = 0; i < usersCount; i++) {

			Profile p = new Profile();

			p.readFrom(stream);

			if (p.isVerified()) {
				activeUsers.add(p);
			}

			// Uses the flags passed in (the restriction bits of hasAnyRestriction). readShort
			// reads users before its own flags and passes 0.
			if ((flags & (0x40 | 0x80 | 0x100)) != 0 && p.isFlirter()) {
				visibleUsers.add(p);
			}

			if (SessionManager.getInstance().getServerMode() == 3) {
				if (p.isLow()) {
					maleCount++;
				}

				if (p.isMedium()) {
					femaleCount++;
				}

				if (p.isHigh()) {
					otherCount++;
				}
			}

			if (SessionManager.getInstance().getServerMode() == 4) {
				if (p.isGayActive()) {
					gayActiveCount++;
				}

				if (p.isGayBoth()) {
					gayActivePassiveCount++;
				}

				if (p.isGayPassive()) {
					gayPassiveCount++;
				}
			}

			users.add(p);
		}

		// Example: mode 3 with 10 users, of whom 4 are low, 3 medium and 1 high, gives freeSlots
		// 10 - 4 - 3 - 1 = 2. In modes other than 3 and 4, every user counts as free.
		if (SessionManager.getInstance().getServerMode() == 3) {
			freeSlots = usersCount - maleCount - femaleCount - otherCount;

		} else if (SessionManager.getInstance().getServerMode() == 4) {
			freeSlots = usersCount - gayActiveCount - gayActivePassiveCount - gayPassiveCount;

		} else {
			freeSlots = usersCount;
		}

		// The waiting list follows the user list directly in the stream.
		int usersWaitingCount = stream.readInt();

		waitingUsers = new ArrayList<>();

		for (int i = 0; i < usersWaitingCount; i++) {

			Profile p = new Profile();

			p.readFrom(stream);

			waitingUsers.add(p);
		}
	}

}
