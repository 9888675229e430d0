/*
 * Describes a flagged, named category made of attribute groups read from a DataStream, and adds up
 * AttributeGroup counting and matching across all its entries. Every sum method walks entries in
 * order and adds each group's result for the same pfs and operator flags. The percentage methods
 * each combine two of those sums. Single flag bits are tested by the is methods, and arbitrary
 * masks by hasFlags.
 */
package app.model;

import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.SearchAttribute;
import at.meldalin.quatscha.entities.Profile;

import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Category {

	public int flags;
	public String name;
	public AttributeGroup[] entries;

	/**
	 * Parsed Categories
	 */
	public Category(DataStream ds) throws IOException {
		this.flags = ds.readNumber();
		this.name = ds.readText();
		// A negative count is rejected before any group is read. A count of zero yields an empty
		// entries array, which makes allMatch true, anyMatch false and every sum 0.
		int count = ds.readNumber();
		if (count < 0) {
			throw new IOException("Invalid group count: " + count);
		}

		final List<AttributeGroup> groups = new ArrayList<AttributeGroup>();
		for (int i = 0; i < count; ++i) {
			groups.add(new AttributeGroup(ds));
		}
		this.entries = groups.toArray(new AttributeGroup[groups.size()]);
	}

	public int sumCount(int pfs, boolean isAllGroupsOperator, boolean isAllEntryOperator) {
		int sum = 0;
		for (AttributeGroup m : entries) {
			sum += m.count(pfs, isAllGroupsOperator, isAllEntryOperator);
		}

		return sum;
	}

	public int sumCountFor(Profile e, int pfs, boolean isAllGroupOperator, boolean isAllEntryOperator) {
		int sum = 0;

		for (AttributeGroup m : entries) {
			sum += m.countFor(e, pfs, isAllGroupOperator, isAllEntryOperator);
		}

		return sum;
	}

	public int sumCountSearch(UserSearch search, int pfs, boolean isAllGroupsOperator, boolean isAllEntryOperator) {
		int sum = 0;
		for (AttributeGroup m : entries) {
			sum += m.countSearch(search, pfs, isAllGroupsOperator, isAllEntryOperator);
		}

		return sum;
	}

	public int sumTotalFor(Profile e, int pfs, boolean isAllGroupOperator, boolean isAllEntityOperator) {
		int sum = 0;
		for (AttributeGroup m : entries) {
			sum += m.totalFor(e, pfs, isAllGroupOperator, isAllEntityOperator);
		}

		return sum;
	}

	// matching search
	public int percentMatched(UserSearch search, int pfs, boolean isAllGroupsOperator, boolean isAllEntryOperator) {
		int total = sumCount(pfs, isAllGroupsOperator, isAllEntryOperator);
		int entityMatch = sumCountSearch(search, pfs, isAllGroupsOperator, isAllEntryOperator);

		// Example: total 8 and match 3 give 12.5 times 3 = 37.5, truncated to 37. With total 0 the
		// division gives Infinity, so the cast yields Integer.MAX_VALUE for a positive match, and
		// 0 when the match is also 0, because NaN casts to 0.
		return (int) ((100.0 / total) * entityMatch);
	}

	public int percentForEntity(Profile e, int pfs, boolean isAllGroupsOperator, boolean isAllEntryOperator) {
		// The local sumTotalFor holds sumCountFor's result and the local sumCountFor holds
		// sumTotalFor's result. The returned percentage is therefore sumTotalFor(...) times 100
		// divided by sumCountFor(...).
		int sumTotalFor = sumCountFor(e, pfs, isAllGroupsOperator, isAllEntryOperator);
		int sumCountFor = sumTotalFor(e, pfs, isAllGroupsOperator, isAllEntryOperator);
		return (int) ((100.0 / sumTotalFor) * sumCountFor);
	}

	/**
	 * Name "a" with flags 3 gives "a_3", so two categories with the same name but different flags
	 * get distinct keys.
	 */
	public String getKey() {
		return name + "_" + flags;
	}

	public int sumCountAt(Profile e, int pfs, boolean isAllGroupOperator, boolean isAllEntryOperator) {
		int sum = 0;
		for (AttributeGroup m : entries)
			sum += m.countAt(e, pfs, isAllGroupOperator, isAllEntryOperator);
		return sum;
	}

	/**
	 * Collects the attributes of all groups
	 */
	public final List<SearchAttribute> getEntities() {
		final ArrayList<SearchAttribute> list = new ArrayList<SearchAttribute>();
		for (AttributeGroup group : entries) {
			list.addAll(group.getAttributes());
		}
		return list;
	}

	public boolean isHidden() {
		return (flags & 0x100) > 0;
	}

	public boolean isLocked() {
		return (flags & 0x80) > 0;
	}

	public boolean isSticky() {
		return (flags & 2) > 0;
	}

	public boolean isReadOnly() {
		return (flags & 0x40) > 0;
	}

	public boolean isPinned() {
		return (flags & 1) > 0;
	}

	public boolean isFavorite() {
		return (flags & 0x10) > 0;
	}

	/**
	 * True when any bit of the mask is also set in flags. A combined result with bit 31 set is
	 * negative and so reports false.
	 */
	public boolean hasFlags(int favoriteFavorite) {
		return (favoriteFavorite & flags) > 0;
	}

	public boolean isShared() {
		return (flags & 0x20) > 0;
	}

	/**
	 * True if all groups match
	 */
	public boolean allMatch(final Profile e, final int pfs) {
		for (AttributeGroup current : entries) {
			if (!current.matches(e, pfs)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Any group matches
	 */
	public boolean anyMatch(final Profile e) {
		for (AttributeGroup current : entries) {
			if (current.matchesAny(e)) {
				return true;
			}
		}

		return false;
	}
}
