/*
 * Holds a process-wide array of profile categories and builds or inspects the views that show
 * them. setSections installs the array and clears cached UserSearch instances. The section lookups
 * return null while nothing is installed. addSectionViews turns one category into a title, a hint
 * or attribute views inside a LinearLayout, switching on an int mode where 3 means search criteria
 * and 1 drives the empty-section hint path. countChangedValues and applyValues later walk that
 * container's children, reading the AttributeGroup each view carries as its tag. readSavedValues
 * decodes saved filter values from a DataStream into a SparseArray keyed by int.
 */
package at.meldalin.quatscha.entities;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.ProfileEmptyView;
import at.meldalin.quatscha.views.ProfileInfoAttributeIconsView;
import at.meldalin.quatscha.views.ProfileInfoAttributeView;
import at.meldalin.quatscha.views.ProfileInfoTitleView;
import at.meldalin.quatscha.views.SearchAttributeRangeView;
import at.meldalin.quatscha.views.ProfileSearchSelectView;
import at.meldalin.quatscha.views.ProfileUserTypeSearchView;
import at.meldalin.quatscha.views.ProfileUserTypeAttributeView;

import app.model.AttributeGroup;
import app.model.Category;
import app.billing.AppConfig;
import app.billing.SessionManager;
import stream.DataStream;
import app.util.UiHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * User profile fields configuration and view factory
 */
public class ProfileSectionViews
{
	/**
	 * Null until setSections is called; every static lookup below reads this one shared array.
	 */
	private static Category[] sections;
	
	/**
	 * Resets the filters in search.filters for every attribute group, in the sections flagged for
	 * gender, that is hidden from the logged-in user; visible groups keep their values. Nothing
	 * happens when no sections are installed.
	 */
	public static void clearUnsetValues( UserSearch search, int gender )
	{
		Profile user = SessionManager.getInstance().getUser();
		// The flags are always taken in mode 3 for the session user, whatever gender is passed in,
		// so visibility is judged as on the search screen.
		final boolean isMY = SearchAttribute.isSearchingMen(user, 3, search);
		final boolean isMF = SearchAttribute.isSearchingWomen(user, 3, search);

		List<Category> sections = getSectionsFor(gender);
		if( sections == null )
			return;
		
		for( Category section : sections )
			for( AttributeGroup group : section.entries )
			{
				// reset only fields not visible for the user
				if (group.isVisibleFor(user, isMY, isMF))
					continue;
				
				group.resetFilters(search.filters);
			}
	}
	
	/**
	 * Find out if the section contains user search fields
	 * @param section
	 * @return	true if section contains user search fields
	 */
	public static boolean hasSearchValues( Category section )
	{
		// Returns true at the first attribute that has a kind; a section with no groups or no
		// attributes yields false.
		for( AttributeGroup group : section.entries )
			for( SearchAttribute attr : group.attributes )
				if( attr.hasAttributeKind() )
					return true;
		return false;
	}
	
	/**
	 * Calculate the number of values differing from their defaults
	 * @param searchFilterContainer
	 * @return	number of changed values
	 */
	public static int countChangedValues( ViewGroup searchFilterContainer, int gender )
	{
		// Counts only ProfileUserTypeAttributeView children whose first value word differs from
		// their group default; other children are skipped, so three such views with two changed
		// give 2. Each counted child's tag must be an AttributeGroup, as set in addSectionViews,
		// or the cast fails.
		if( searchFilterContainer == null )
			return 0;

		int sum = 0;
		
		final int count = searchFilterContainer.getChildCount();
		for( int i = 0; i < count; i++ )
		{
			View child = searchFilterContainer.getChildAt(i);
			if( child instanceof ProfileUserTypeAttributeView )
			{
				ProfileUserTypeAttributeView view = (ProfileUserTypeAttributeView)child;
				AttributeGroup group = (AttributeGroup)child.getTag();
				// Only word 0 is compared, because addSectionViews seeds these views from word 0
				// of the profile value.
				if( view.getSelectValue().getWord(0) != group.getDefaultValue(gender) )
					sum++;
			}
		}

		return sum;
	}
	
	/**
	 * Find section by name, null if not found
	 * @param name
	 * @return	section found or null
	 */
	public static Category findSection( String name )
	{
		// Returns the first section whose key equals name, or null for a null name, no installed
		// sections or no match.
		if( name == null )
			return null;
		
		if( sections == null )
			return null;
		
		for( Category section : sections )
			if( section.getKey().equals(name) )
				return section;

		return null;
	}

	/**
	 * Builds a new list of the installed sections whose flags include gender, in array order. The
	 * result is null only when nothing is installed, and empty when no section matches.
	 */
	public static List<Category> getSectionsFor( int gender )
	{
		if( sections == null )
			return null;
		
		ArrayList<Category> list = new ArrayList<Category>();
		for( Category section : sections )
			if( section.hasFlags(gender) )
				list.add(section);
		
		return list;
	}
	
	/**
	 * Concatenates getEntities of each matching section in order; an attribute found in two
	 * sections appears twice.
	 */
	public static List<SearchAttribute> getFieldsFor( int gender )
	{
		if( sections == null )
			return null;
		
		ArrayList<SearchAttribute> list = new ArrayList<SearchAttribute>();
		// This local list shadows the static sections field.
		List<Category> sections = getSectionsFor(gender);
		if( sections != null )
			for( Category sec : sections )
				list.addAll( sec.getEntities() );
		
		return list;
	}
	
	public static Category[] getSections()
	{
		return ProfileSectionViews.sections;
	}
	
	/**
	 * Cached UserSearch instances are cleared after the swap so none keep filters built from the
	 * previous section set.
	 */
	public static void setSections( Category[] sections )
	{
		ProfileSectionViews.sections = sections;

		UserSearch.clearInstances();
	}

	/**
	 * Read saved search parameters
	 * @param stream	data stream containing serialized objects
	 * @return	values by key
	 * @throws IOException
	 */
	public static SparseArray<Object> readSavedValues( DataStream stream ) throws IOException
	{
		// The poll interval is only an initial capacity for the SparseArray, which grows as
		// entries are added.
		int sz = SessionManager.getInstance().getPollInterval();
		SparseArray<Object> values = new SparseArray<Object>(sz);

		// read single value user search filters
		sz = stream.readInt();
		// The stream holds three blocks, each prefixed by its entry count: int values, word-array
		// select values, and serialized objects. A key repeated in a later block replaces the
		// earlier value in the array.
		for( int i = 0; i < sz; i++ )
		{
			int key = stream.readInt();
			int value = stream.readInt();
			values.put(key, value);
		}
		
		// read complex user search filters
		sz = stream.readInt();
		for( int i = 0; i < sz; i++ )
		{
			int key = stream.readInt();
			int valueSize = stream.readInt();
			// The cap keeps valueSize * 32 within int range: 67108863 * 32 = 2147483616. Negative
			// sizes are rejected before any word is read.
			if( valueSize < 0 || valueSize > Integer.MAX_VALUE / 32 )
				throw new IOException("Invalid value size: " + valueSize);
			ArrayList<Integer> words = new ArrayList<Integer>();
			for( int j = 0; j < valueSize; j++ )
				words.add(stream.readInt());
            // Each int word holds 32 bits, so a size of 2 with words a and b gives a 64-bit
            // SelectValue with word 0 = a and word 1 = b.
            SelectValue value = SelectValue.ofSize(valueSize * 32);
			for( int j = 0; j < valueSize; j++ )
				value.setWord(j, words.get(j));
			values.put(key, value);
		}
		
		// read further user search filters
		sz = stream.readInt();
		for( int i = 0; i < sz; i++ )
		{
			int kindId = stream.readInt();
			// Values of any other kind are decoded by the stream's own readValue and stored as
			// returned, under their kind id.
			Object serValue = stream.readValue();
			values.put(kindId, serValue);
		}
		return values;
	}

	/**
	 * Reset the values of the select views in a container to their defaults
	 * @param searchFilterContainer
	 */
	public static void applyValues( ViewGroup searchFilterContainer, int gender )
	{
		// Sets every ProfileUserTypeAttributeView child back to its group's default for gender;
		// other children are untouched, and a null container is a no-op.
		if( searchFilterContainer == null )
			return;

		final int count = searchFilterContainer.getChildCount();
		for( int i = 0; i < count; i++ )
		{
			View child = searchFilterContainer.getChildAt(i);
			if( child instanceof ProfileUserTypeAttributeView )
			{
				ProfileUserTypeAttributeView view = (ProfileUserTypeAttributeView)child;
				AttributeGroup group = (AttributeGroup)child.getTag();
				view.setValue( group.getDefaultValue(gender) );
			}
		}
	}
	
	/**
	 * Create search and profile info views for specific section + user + mode
	 * @param activity	activity containing the view
	 * @param legacyFragmentManager		fragment manager
	 * @param sectionContainer			container for section field widgets
	 * @param section	profile info section
	 * @param entity	profile to be shown
	 * @param gender	view mode, 3 = search criteria
	 * @param searchParams		search parameters
	 */
	public static void addSectionViews( Activity activity, FragmentManager legacyFragmentManager, LinearLayout sectionContainer, Category section, Profile entity, int gender, UserSearch searchParams, int numCollapsedAttributes, boolean showOnlyMatches, boolean collapsed, boolean showEmptySectionHints )
	{
		// Without a session user, or when the section matches nothing in entity, nothing is added
		// to the container.
		Profile me = SessionManager.getInstance().getUser();
		if ( me == null )
			return;
		
		if( !section.anyMatch(entity) )
			return;
		
		// These flags, taken from the shown profile in the given mode, feed the visibility checks,
		// the fill percentage and the view constructors below.
		final boolean isMY = SearchAttribute.isSearchingMen(entity, gender, searchParams);
		final boolean isMF = SearchAttribute.isSearchingWomen(entity, gender, searchParams);
		
		// add section title
		if( !showOnlyMatches )
		{
			// A title is added only when showOnlyMatches is off and the section has a non-empty
			// name; locked sections show the name in upper case.
			String name = section.name;
			if( name != null && name.length() > 0 )
			{
				ProfileInfoTitleView titleView = new ProfileInfoTitleView(activity);
				int sharedCount = 0;
				if (gender == 3)
					titleView.setTitleAndSubtitle( section.isLocked() ? section.name.toUpperCase() : section.name, activity.getString( section.isLocked() ? R.string.searchprofile_title : R.string.searchprofile_erotictitle ));
				else
				{
					// With hints on, a pinned section shows its fill percentage as title info,
					// while any other section appends a positive sumCountAt, so a count of 4 turns
					// "Hobbies" into "Hobbies (4)".
					String percentStr = "";
					if (showEmptySectionHints)
					{
						if( section.isPinned() )
							titleView.setTitleInfo(String.format(activity.getResources().getString(R.string.profile_fillpercent), section.percentForEntity(entity, gender, isMY, isMF)));
						else if( ( sharedCount = section.sumCountAt(entity, gender, isMY, isMF) ) > 0 )
							percentStr = " (" + sharedCount + ")";
					}
					titleView.setTitle( section.isLocked() ? section.name.toUpperCase() + percentStr : section.name + percentStr );
				}
				sectionContainer.addView(titleView);
			}
		}
		
		// isEmpty describes the shown profile, while pin describes the session user. A pinned
		// section pins when that user's fill is below 50 percent (40 pins, 60 does not); other
		// sections use allMatch on that user.
		boolean isEmpty = section.allMatch(entity, gender);
		boolean pin = section.isPinned() ? section.percentForEntity(me, gender, isMY, isMF) < 50 : section.allMatch(me, gender);

		// With feature 1 limited, the hint on someone else's profile never offers editing, so it
		// falls to the asking variant.
		if (AppConfig.isFeatureLimited(1))
			if (me.getUserId() != entity.getUserId())
				pin = false;
		
		// nothing to show: add a hint with a button as only view
		if( gender == 1 && ( pin || isEmpty ) )
		{
			// Picks the message, button label and an action code read by the click handler: 16 for
			// favorite, 64 for read-only, 2 for locked, otherwise 1 refined by the hidden, locked
			// and shared flags in that order. When pin is set, the own-profile message differs
			// from the one shown on another profile.
			String msg, buttonLabel = null;
			int prefPosition = 1;
			if( section.isFavorite() )
			{
				prefPosition = 16;
				if( pin )
				{			
					msg = me.getUserId() == entity.getUserId() ? activity.getString(R.string.editprofile_search_infotext_interests) : activity.getString(R.string.commoninterests_zero_meempty); 
					buttonLabel = activity.getString(R.string.commoninterests_zero_setnow);
				}
				else
				{
					msg = activity.getString(R.string.commoninterests_zero_otherempty, entity.getNickname());
					buttonLabel = entity.getGender() == Profile.Gender.Female ? activity.getString(R.string.commoninterests_zero_ask_female) : activity.getString(R.string.commoninterests_zero_ask_male);
				}
			}
			else if ( section.isReadOnly() )
			{
				prefPosition = 64;
				if( pin )
				{
					msg = me.getUserId() == entity.getUserId() ? activity.getString(R.string.profileempty_moodof_me) : activity.getString(R.string.profileempty_moodof_me_hidden);
					buttonLabel = activity.getString(R.string.commoninterests_zero_setnow);
				}
				else
				{
					msg = entity.getGender() == Profile.Gender.Female ? activity.getString(R.string.profileempty_moodof_other_female, entity.getNickname()) : activity.getString(R.string.profileempty_moodof_other_male, entity.getNickname());
					buttonLabel = entity.getGender() == Profile.Gender.Female ? activity.getString(R.string.profileempty_moodof_ask_female) : activity.getString(R.string.profileempty_moodof_ask_male);
				}
			}
			else if( section.isLocked() )
			{
				prefPosition = 2;
				if( pin )
				{
					msg = me.getUserId() == entity.getUserId() ? activity.getString(R.string.profileempty_erotictype_me) : activity.getString(R.string.profileempty_erotictype_me_hidden);
					buttonLabel = activity.getString(R.string.commoninterests_zero_setnow);
				}
				else
				{
					msg = entity.getGender() == Profile.Gender.Female ? activity.getString(R.string.profileempty_erotictype_other_female, entity.getNickname()) : activity.getString(R.string.profileempty_erotictype_other_male, entity.getNickname());
					buttonLabel = entity.getGender() == Profile.Gender.Female ? activity.getString(R.string.profileempty_erotictype_ask_female) : activity.getString(R.string.profileempty_erotictype_ask_male);
				}
			}
			else
			{
				if( pin )
				{
					msg = me.getUserId() == entity.getUserId() ? activity.getString(R.string.profileempty_me) : activity.getString(R.string.profileempty_me_hidden);
					buttonLabel = activity.getString(R.string.commoninterests_zero_setnow);
				}
				else
				{
					msg = entity.getGender() == Profile.Gender.Female ? activity.getString(R.string.profileempty_other_female, entity.getNickname()) : activity.getString(R.string.profileempty_other_male, entity.getNickname());
					buttonLabel = activity.getString(R.string.commoninterests_zero_ask);
				}
				if( section.isHidden() )
					prefPosition = 256;
				else if( section.isLocked() )
					prefPosition = 128;
				else if( section.isShared() )
					prefPosition = 32;
			}

			// pin is reassigned above and so cannot be captured by the listener; these copies fix
			// the code and the mode at creation time.
			final int pref = prefPosition;
			boolean setInfo = pin;
			// The icon follows the mode: an edit icon when the hint offers editing, a messages
			// icon when it offers asking.
			ProfileEmptyView empty = new ProfileEmptyView(activity, msg, buttonLabel, new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// For each code, setInfo opens a numbered edit-profile subpage and tracks a
					// "set" event. Otherwise it opens a private message to the shown user with
					// prefilled text and tracks an "ask" event.
					switch (pref)
					{
					case 1:	// Info
						if (setInfo)
						{
							UiHelper.openEditProfileSubpage(activity, 4);
							QuatschaApp.trackEvent("profile", "setinfo", "", 0L);
						}
						else
						{
							UiHelper.openPrivateMessage(activity, entity.getUserId(), false, true, activity.getString(R.string.profileempty_message, entity.getNickname()));
							QuatschaApp.trackEvent("profile", "askinfo", "", 0L);
						}
						break;
					case 2:	// Erotic type
						if (setInfo)
						{
							UiHelper.openEditProfileSubpage(activity, 1);
							QuatschaApp.trackEvent("profile", "seterotictype", "", 0L);
						}
						else
						{
							UiHelper.openPrivateMessage(activity, entity.getUserId(), false, true, activity.getString(R.string.profileempty_erotictype_message, entity.getNickname()));
							QuatschaApp.trackEvent("profile", "askerotictype", "", 0L);
						}
						break;
					case 16: // Interests
						if (setInfo)
						{
							UiHelper.openEditProfileSubpage(activity, 3);
							QuatschaApp.trackEvent("profile", "setinterests", "", 0L);
						}
						else
						{
							UiHelper.openPrivateMessage(activity, entity.getUserId(), false, true, activity.getString(R.string.profileempty_interests_message, entity.getNickname()));
							QuatschaApp.trackEvent("profile", "askinterests", "", 0L);
						}
						break;
					case 32: // Statistics
						if (setInfo)
						{
							UiHelper.openEditProfileSubpage(activity, 8);
							QuatschaApp.trackEvent("profile", "setstatistics", "", 0L);
						}
						else
						{
							UiHelper.openPrivateMessage(activity, entity.getUserId(), false, true, activity.getString(R.string.profileempty_message, entity.getNickname()));
							QuatschaApp.trackEvent("profile", "askstatistics", "", 0L);
						}
						break;
					case 64: // Moodfor
						if (setInfo)
						{
							UiHelper.openEditProfileSubpage(activity, 2);
							QuatschaApp.trackEvent("profile", "setinthemoodfor", "", 0L);
						}
						else
						{
							UiHelper.openPrivateMessage(activity, entity.getUserId(), false, true, activity.getString(R.string.profileempty_moodfor_message, entity.getNickname()));
							QuatschaApp.trackEvent("profile", "askinthemoodfor", "", 0L);
						}
						break;
					case 128: // Appearance
						if (setInfo)
						{
							UiHelper.openEditProfileSubpage(activity, 7);
							QuatschaApp.trackEvent("profile", "setappearence", "", 0L);
						}
						else
						{
							UiHelper.openPrivateMessage(activity, entity.getUserId(), false, true, activity.getString(R.string.profileempty_message, entity.getNickname()));
							QuatschaApp.trackEvent("profile", "askappearence", "", 0L);
						}
						break;
					case 256: // About me
						if (setInfo)
						{
							UiHelper.openEditProfileSubpage(activity, 6);
							QuatschaApp.trackEvent("profile", "setaboutme", "", 0L);
						}
						else
						{
							UiHelper.openPrivateMessage(activity, entity.getUserId(), false, true, activity.getString(R.string.profileempty_message, entity.getNickname()));
							QuatschaApp.trackEvent("profile", "askaboutme", "", 0L);
						}
						break;
					}
				}
			}, pin ? R.drawable.content_edit : R.drawable.nd_ic_menu_messages);
			
			// The hint is the section's only view; returning here skips the attribute views below.
			sectionContainer.addView(empty);
			return;
		}
		
		
		// value fields
		final boolean showRegularAds = !UiHelper.checkFreemiumFeature(48, null, null, false) && gender == 1;
		
		// Groups hidden for the shown profile are skipped. In mode 1, groups already set and
		// optional groups are also skipped.
		for( AttributeGroup group : section.entries )
		{
			if( !group.isVisibleFor(entity, isMY, isMF) )
				continue;
			if( gender == 1 && group.isSetFor(entity, gender) )
				continue;
			if( gender == 1 && group.isOptional() )
				continue;
			
			// Remembers the last attribute view so a section with a single group can drop its
			// separator; the icon and user-type branches leave it null.
			ProfileInfoAttributeView lastChild = null;
			
			switch( group.getType() )
			{
			// In mode 3 a search view edits the first attribute of the group. Elsewhere the view
			// is seeded with word 0 of the profile value, or 0 when unset, and tagged for
			// countChangedValues and applyValues.
			case 2:
				if ( gender == 3 )
				{
					ProfileUserTypeSearchView userTypeView = new ProfileUserTypeSearchView(activity, group.getName(), group.attributes[0], searchParams);
					userTypeView.setTag(group);
					sectionContainer.addView(userTypeView);
				}
				else
				{
					ProfileUserTypeAttributeView userTypeView = new ProfileUserTypeAttributeView(activity, gender != 1, showRegularAds, group.attributes[0].attributeId);
					userTypeView.setTitle(group.getName());
					SelectValue value = entity.getSelectAttribute(group.getAttributeId());
					userTypeView.setValue(value != null ? value.getWord(0) : 0);
					userTypeView.setTag(group);
					sectionContainer.addView(userTypeView);
				}
				break;
				
			// Types 1 and 3 share an icon view, filled from the search value in mode 3, which must
			// be a SelectValue for the cast, and from the profile value otherwise.
			case 1:
			case 3:
				ProfileInfoAttributeIconsView iconsView = new ProfileInfoAttributeIconsView(activity, gender, group.getType(), group.attributes[0]);
				
				if( gender == 3 )
					iconsView.populateIcons((SelectValue)group.attributes[0].getSearchValue(searchParams), searchParams);
				else
					iconsView.populateIcons(entity.getSelectAttribute(group.getAttributeId()), searchParams);

				iconsView.setTitle(group.getName());
				sectionContainer.addView(iconsView);
				break;
			default:
				
				if (gender == 3)
				{
					// Input types 1 and 2 both get a select view and type 3 gets a range view; any
					// other input type adds nothing.
					for( SearchAttribute attr : group.attributes )
						switch( attr.inputType )
						{
							case 1: 	// go through
							case 2: {
								ProfileSearchSelectView searchView = new ProfileSearchSelectView(activity, attr, searchParams, numCollapsedAttributes, showOnlyMatches);
								searchView.setCollapsed(collapsed);
								sectionContainer.addView(searchView);
								} break;
							case 3: {
								SearchAttributeRangeView searchView = new SearchAttributeRangeView(activity, attr, searchParams, showOnlyMatches);
								searchView.setExpanded(collapsed);
								sectionContainer.addView(searchView);
								} break;
						}
				}
				else if( gender != 1 && !group.isCompact() )
				{
					// Outside modes 1 and 3, a non-compact group gets one view per attribute; in
					// every other case a single view covers the whole group.
					for( SearchAttribute attr : group.attributes )
					{
						lastChild = new ProfileInfoAttributeView(activity, legacyFragmentManager, true, attr, entity, isMY, isMF);
						sectionContainer.addView(lastChild);
					}
				}
				else
				{
					lastChild = new ProfileInfoAttributeView(activity, legacyFragmentManager, gender != 1, group, entity, isMY, isMF);
					sectionContainer.addView(lastChild);
				}
			}
			
			// Applies only when the section holds exactly one group and the last branch built an
			// attribute view.
			if( section.entries.length == 1 && lastChild != null )
				lastChild.hideSeparator();
		}
	}
	
    /**
     * Highlight profile matches on a partially marked up text
     * @param matchNotice
     * @return	text with highlighted matches
     */
    public static Spannable highlightMatches( String matchNotice )
    {
    	// Removes the match markers and records where each marked part starts and ends in the
    	// stripped text; a null notice yields an empty Spannable.
    	if( matchNotice == null )
    		return new SpannableString("");
    	
    	int pos = 0;
    	int p1;
    	StringBuffer sb = new StringBuffer();
    	final ArrayList<Integer> positions = new ArrayList<Integer>();
    	
    	// Example: "You both like [match%]hiking[%match] and books" becomes "You both like hiking
    	// and books" with positions 14 and 20 around "hiking".
    	do
    	{
    		p1 = matchNotice.indexOf("[match%]", pos);

    		if( p1 >= 0 )
    		{
	    		sb.append(matchNotice.substring(pos, p1));
	    		positions.add(sb.length());
	    		// Every start marker must be closed by an end marker, otherwise p2 is -1 and
	    		// substring throws.
	    		int p2 = matchNotice.indexOf("[%match]", p1);
	    		sb.append(matchNotice.substring(p1 + "[match%]".length(), p2));
	    		positions.add(sb.length());
	    		pos = p2 + "[%match]".length();
    		}
    		else
    			sb.append(matchNotice.substring(pos));
    	} while( p1 >= 0 );
    	
    	Spannable s = new SpannableString(sb);
    	
    	// Positions come in start and end pairs, and each pair gets a blue foreground span over
    	// that range.
    	for( int i = 0; i < positions.size(); i += 2 )
    		s.setSpan(new ForegroundColorSpan(QuatschaApp.getAppContext().getResources().getColor(R.color.blue)), positions.get(i), positions.get(i + 1), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    	
    	return s;
    }
}
