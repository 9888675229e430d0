/*
 * Describes a list query: list type, paging offset and limit, owner, category, media type, sex,
 * sort order and several flag filters. The constructor sets defaults of -1 for category, owner and
 * offset, Unset for media type and Unknown for sex, and the setters then adjust single fields.
 * equals and hashCode let two filters be compared or used as keys by value.
 */
package at.meldalin.quatscha.entities;

import java.io.Serializable;

import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.Profile.Gender;

/**
 * Entity describing a sort-order and a filter.
 * 
 * 
 */
public class SortFilter implements Serializable {

	private int listType;
	private boolean onlyFavorites;
	private boolean onlyRecent;
	private boolean includeHidden;
	private int sortOrder;
	private int categoryId;
	private int limit;
	private boolean onlyOnline;
	private int ownerUserId;
	private Gender sex;

	private MultimediaContentType mediaType;

	private int offset;

	/**
	 * Only listType comes from the caller; includeHidden keeps the boolean default of false.
	 */
	public SortFilter(int listtype) {
		this.mediaType = MultimediaContentType.Unset;
		this.ownerUserId = -1;
		this.categoryId = -1;
		this.sex = Gender.Unknown;
		this.sortOrder = 0;
		this.limit = 0;
		this.onlyFavorites = false;
		this.onlyRecent = false;
		this.onlyOnline = false;
		listType = listtype;
		setOffset(-1);
	}
	
	public int getOffset() {
		return offset;
	}

	public int getCategoryId() {
		return this.categoryId;
	}

	public int getListType() {
		return this.listType;
	}

	public int getOwnerUserId() {
		return this.ownerUserId;
	}

	public boolean isIncludeHidden() {
		return this.includeHidden;
	}

	public int getSortOrder() {
		return this.sortOrder;
	}

	public int getLimit() {
		return this.limit;
	}

	/**
	 * A listType of 1 marks a group list and 2 a favourite list; any other value matches neither
	 * check.
	 */
	public boolean isGroupList() {
		return this.listType == 1;
	}

	/**
	 * Compares every field except listType, so a group list and a favourite list with the same
	 * other settings count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof SortFilter))
			return false;
		final SortFilter other = (SortFilter) obj;

		if (this.categoryId != other.categoryId)
			return false;
		if (this.offset != other.offset)
			return false;
		if (this.limit != other.limit)
			return false;
		if (this.mediaType == null) {
			if (other.mediaType != null)
				return false;
		} else if (!this.mediaType.equals(other.mediaType))
			return false;
		if (this.onlyFavorites != other.onlyFavorites)
			return false;
		if (this.onlyRecent != other.onlyRecent)
			return false;
		if (this.includeHidden != other.includeHidden)
			return false;
		if (this.onlyOnline != other.onlyOnline)
			return false;
		if (this.ownerUserId != other.ownerUserId)
			return false;
		if (this.sex == null) {
			if (other.sex != null)
				return false;
		} else if (!this.sex.equals(other.sex))
			return false;
		if (this.sortOrder != other.sortOrder)
			return false;
		return true;
	}

	public boolean isFavoriteList() {
		return this.listType == 2;
	}

	public void setOffset(int offset) {
		this.offset = offset;
		
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
		
	}

	public void setOwnerUserId(int ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public void setIncludeHidden(boolean includeHidden) {
		this.includeHidden = includeHidden;
	}

	public void setSortOrder(int currentSortOrder) {
		this.sortOrder = currentSortOrder;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public String toString() {
		// Prints only some of the fields, then hashCode(), which also reflects offset and the
		// recent and online flags.
		return "QZSortFilter [categoryId=" + categoryId + ", mediaType=" + mediaType + ", onlyFavorites="
				+ onlyFavorites + ", ownerUserId=" + ownerUserId + ", sex=" + sex + ", sortOrder=" + sortOrder
				+ ", hashcode=" + this.hashCode() + "]";
	}

	/**
	 * Combines a subset of the fields that equals compares, leaving out limit, includeHidden and
	 * listType, so equal filters always share a hash. Each step multiplies by 31 and adds one
	 * field: with categoryId -1, the first step gives 31 * 1 + (-1) = 30.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.categoryId;
		result = prime * result + this.offset;
		result = prime * result + ((this.mediaType == null) ? 0 : this.mediaType.hashCode());
		result = prime * result + (this.onlyFavorites ? 1231 : 1237);
		result = prime * result + (this.onlyRecent ? 1232 : 1238);
		result = prime * result + (this.onlyOnline ? 1233 : 1239);
		result = prime * result + this.ownerUserId;
		result = prime * result + ((this.sex == null) ? 0 : this.sex.hashCode());
		result = prime * result + this.sortOrder;
		return result;
	}
}
