/*
 * Holds one user's profile, built from the server's binary stream, from a news item or field by
 * field, and turns it into display values. A single int of flag bits carries status, badge and a
 * two-bit tier field. The is/set methods read and change those bits, and the icon, marker and
 * label methods pick resources from them together with the session's server mode. Attribute values
 * live in a sparse array; non-null entries in an optional override array take precedence, and
 * formatAnswer and its callers render them as text, marking options shared with the current user.
 */
package at.meldalin.quatscha.entities;

import android.util.SparseArray;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

import app.model.AttributeGroup;
import app.model.Banner;
import app.model.Category;
import app.model.Location;
import app.model.NewsItem;

import app.billing.AppConfig;
import app.billing.ServerCache;
import app.billing.SessionManager;

import app.events.ProfileChangedEvent;
import stream.DataStream;
import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class Profile implements Serializable {
   public String thumbnail;
   public boolean photoChanged;
   public String description;
   public int sortKey;
   public int rating;
   public int rank;
   /**
    * Stays null unless the 15014 stream layout reports a positive choice count.
    */
   public int[] choices;
   private SparseArray<Object> attributes;
   /**
    * Null until initOverrides runs; any non-null entry here hides the attribute under the same
    * key.
    */
   private SparseArray<Object> overrides;
   /**
    * Zero by default; getAge trusts it only in the range 1 to 100.
    */
   protected int age;
   private Date birthday;
   protected String nickname;
   private int userId;
   protected Gender gender;
   private Orientation orientation;
   private String subtitle;
   private String bio;
   protected int photoId;
   protected int locationId;
   private int matchId;
   private String city;
   private String region;
   private int flags;
   private String title;
   /**
    * Left at 0 by the default constructor, set to 3 by the short stream layouts and to 5 by the
    * full 15014 layout.
    */
   private int loadState;
   private int lastOnline;
   private String statusText;

   private void setStatusText(String statusText) {
      this.statusText = statusText;
   }

   /**
    * Reads the base value, then replaces it with the override when one exists, so an override of
    * null never hides a base value.
    */
   public final String getStringAttribute(int key) {
      String value = (String)this.getAttributes().get(key);
      if(this.getOverrides() != null && this.getOverrides().get(key) != null) {
         value = (String)this.getOverrides().get(key);
      }

      return value;
   }

   public final Object getAttribute(int key) {
      Object value = this.getAttributes().get(key);
      if(this.getOverrides() != null && this.getOverrides().get(key) != null) {
         value = this.getOverrides().get(key);
      }

      return value;
   }

   /**
    * Returns -1 both when no attribute array is set and when neither array holds the key, so -1
    * doubles as the "no value" marker.
    */
   public final int getIntAttribute(int key) {
      if(this.getAttributes() == null) {
         return -1;
      }

      Integer value = (Integer)this.getAttributes().get(key);
      if(this.getOverrides() != null && this.getOverrides().get(key) != null) {
         value = (Integer)this.getOverrides().get(key);
      }

      return value != null?value.intValue():-1;
   }

   public final SelectValue getSelectAttribute(int key) {
      if(this.getAttributes() == null) {
         return null;
      }

      SelectValue value = (SelectValue)this.getAttributes().get(key);
      if(this.getOverrides() != null && this.getOverrides().get(key) != null) {
         value = (SelectValue)this.getOverrides().get(key);
      }

      return value;
   }

   /**
    * Writes 1 for Male, 2 for Female and 0 for null or anything else; genderFromCode reverses
    * this, so these codes are not the enum ordinals.
    */
   public static void writeGender(DataStream stream, Gender gender) throws IOException {
      if(gender != null && gender != Gender.Unknown) {
         if(gender == Gender.Male) {
            stream.write(1);
         } else if(gender == Gender.Female) {
            stream.write(2);
         } else {
            stream.write(0);
         }
      } else {
         stream.write(0);
      }

   }

   /**
    * Reads a full int code; readGenderByte below reads the same code as a single byte, and each
    * stream layout must use the width it was written with.
    */
   public static Gender readGender(DataStream stream) throws IOException {
      return genderFromCode(stream.readInt());
   }

   public static void readGenderInto(Profile profile, DataStream stream) throws IOException {
      profile.gender = readGender(stream);
   }

   public static Gender readGenderByte(DataStream stream) throws IOException {
      return genderFromCode(stream.readByte());
   }

   public static void readGenderByteInto(Profile profile, DataStream stream) throws IOException {
      profile.gender = readGenderByte(stream);
   }

   /**
    * Any code other than 1 or 2, including negative or out-of-range values, maps to Unknown.
    */
   public static Gender genderFromCode(int code) {
      return code == 1?Gender.Male:(code == 2?Gender.Female:(code == 0?Gender.Unknown:Gender.Unknown));
   }

   /**
    * Server mode 1 decides by the flirter bit, mode 4 by the gay tier and every other mode by the
    * low/medium/high tier. In modes other than 1 and 4, a profile with no tier bits set falls
    * through to the heart/flirter icons at the end.
    */
   public int getSocialIcon(boolean compact) {
      int mode = SessionManager.getInstance().getServerMode();
      if(mode != 1) {
         if(mode == 4) {
            if(this.isGayActive()) {
               if(compact) {
                  return R.drawable.ic_social_sex_active;
               } else {
                  return R.drawable.social_sex_active;
               }
            } else if(this.isGayBoth()) {
               if(compact) {
                  return R.drawable.ic_social_sex_both;
               } else {
                  return R.drawable.social_sex_both;
               }
            } else if(this.isGayPassive()) {
               if(compact) {
                  return R.drawable.ic_social_sex_passive;
               } else {
                  return R.drawable.social_sex_passive;
               }
            } else {
               // With no tier set, the compact form reuses the "both" icon while the full form has
               // its own default.
               return compact?R.drawable.ic_social_sex_both:R.drawable.social_sex_default;
            }
         } else {
            if(this.isLow()) {
               if(compact) {
                  return R.drawable.social_profile_low;
               }

               return R.drawable.social_sex_low_active;
            }

            if(this.isMedium()) {
               if(compact) {
                  return R.drawable.social_profile_med;
               }

               return R.drawable.social_sex_med_active;
            }

            if(this.isHigh()) {
               if(compact) {
                  return R.drawable.social_profile_high;
               }

               return R.drawable.social_sex_high_active;
            }
         }
      } else if(this.isFlirter()) {
         if(compact) {
            return R.drawable.ic_heart;
         }

         return R.drawable.nd_social_flirter_active;
      }

      return compact?R.drawable.ic_heart:R.drawable.nd_social_flirter;
   }

   /**
    * Same mode split as getSocialIcon but always returns the large profile-sized drawable; in
    * other modes an unset tier falls back to the low icon.
    */
   public int getSocialProfileIcon() {
      int mode = SessionManager.getInstance().getServerMode();
      if(mode != 1) {
         if(mode == 4) {
            if(this.isGayActive()) {
               return R.drawable.social_sex_active;
            } else if(this.isGayBoth()) {
               return R.drawable.social_sex_both;
            } else if(this.isGayPassive()) {
               return R.drawable.social_sex_passive;
            } else {
               return R.drawable.social_sex_default;
            }
         } else {
            return this.isLow()?R.drawable.social_profile_low:(this.isMedium()?R.drawable.social_profile_med:(this.isHigh()?R.drawable.social_profile_high:R.drawable.social_profile_low));
         }
      } else {
         return this.isFlirter()?R.drawable.social_profile_low:R.drawable.social_profile_low;
      }
   }

   /**
    * Priority is admin, then VIP, then new, so a profile with several badge bits shows only the
    * highest; 0 means no badge resource.
    */
   public int getBadgeIcon(boolean compact) {
      return this.isAdmin()?(compact?R.drawable.nd_social_badge_admin:R.drawable.nd_social_profile_badge_admin):(this.isVip()?(compact?R.drawable.nd_social_badge_vip:R.drawable.nd_social_profile_badge_vip):(this.isNew()?(compact?R.drawable.nd_social_badge_new:R.drawable.nd_social_profile_badge_new):0));
   }

   /**
    * Reads four ints in a fixed order: user id, photo id, flags, gender code; the stream must be
    * positioned at this record.
    */
   public void readFrom(DataStream stream) throws IOException {
      this.userId = stream.readInt();
      this.photoId = stream.readInt();
      this.flags = stream.readInt();
      this.gender = genderFromCode(stream.readInt());
   }

   public boolean hasAnyBadge() {
      return this.isNew() || this.isVip() || this.isAdmin();
   }

   /**
    * Returns 0 when the server mode has no type labels or no tier bit is set; hasTypeLabel answers
    * the same question without fetching the resource.
    */
   public int getTypeShortLabel() {
      if(SessionManager.getInstance().getServerMode() == 3) {
         if(this.isLow()) {
            return R.string.profile_type_short1;
         }

         if(this.isMedium()) {
            return R.string.profile_type_short2;
         }

         if(this.isHigh()) {
            return R.string.profile_type_short3;
         }
      }

      if(SessionManager.getInstance().getServerMode() == 4) {
         if(this.isGayActive()) {
            return R.string.profile_gaytype_short1;
         }

         if(this.isGayBoth()) {
            return R.string.profile_gaytype_short2;
         }

         if(this.isGayPassive()) {
            return R.string.profile_gaytype_short3;
         }
      }

      return 0;
   }

   public boolean hasTypeLabel() {
      return SessionManager.getInstance().getServerMode() == 3?this.isLow() || this.isMedium() || this.isHigh():(SessionManager.getInstance().getServerMode() == 4?this.isGayActive() || this.isGayBoth() || this.isGayPassive():false);
   }

   public boolean isLocked() {
      return (this.flags & 1) != 0;
   }

   public boolean isVerified() {
      return (this.flags & 2) != 0;
   }

   public boolean isFavorite() {
      return (this.flags & 4) != 0;
   }

   public boolean isPinned() {
      return (this.flags & 524288) != 0;
   }

   public boolean isHighlighted() {
      return (this.flags & 2097152) != 0;
   }

   public boolean isRecommended() {
      return (this.flags & 1048576) != 0;
   }

   public boolean isMuted() {
      return (this.flags & 512) != 0;
   }

   public boolean isNew() {
      return (this.flags & 16384) != 0;
   }

   public boolean isVip() {
      return (this.flags & 2048) != 0;
   }

   public boolean isAdmin() {
      return (this.flags & 4096) != 0;
   }

   /**
    * Both status bits (getStatusMask 393216).
    */
   public boolean isModerator() {
      return this.getStatusMask() == 393216;
   }

   public boolean isFlirter() {
      return (this.flags & 1024) != 0;
   }

   /**
    * 98304 is 32768 plus 65536, so masking keeps both tier bits: 32768 alone is low, 65536 alone
    * is medium, both set is high, and neither means no tier.
    */
   public boolean isLow() {
      return (this.flags & 98304) == 32768;
   }

   public boolean isMedium() {
      return (this.flags & 98304) == 65536;
   }

   public boolean isHigh() {
      return (this.flags & 98304) == 98304;
   }

   /**
    * Keeps bits 131072 and 262144 only; for example flags 393216 plus 1024 yields 393216.
    */
   public int getStatusMask() {
      return this.flags & 393216;
   }

   /**
    * Reads the same two tier bits as isLow/isMedium/isHigh; which interpretation applies is chosen
    * by the server mode in the callers.
    */
   public boolean isGayActive() {
      return (this.flags & 98304) == 32768;
   }

   public boolean isGayBoth() {
      return (this.flags & 98304) == 65536;
   }

   public boolean isGayPassive() {
      return (this.flags & 98304) == 98304;
   }

   public void setFavorite(boolean enabled) {
      if(enabled) {
         this.flags |= 4;
      } else {
         // -5 is the complement of 4, so this clears only the favorite bit and keeps every other
         // flag.
         this.flags &= -5;
      }
   }

   public void setVerified(boolean enabled) {
      if(enabled) {
         this.flags |= 2;
      } else {
         this.flags &= -3;
      }
   }

   public void setPinned(boolean enabled) {
      if(enabled) {
         this.flags |= 524288;
      } else {
         this.flags &= -524289;
      }
   }

   public void setRecommended(boolean enabled) {
      if(enabled) {
         this.flags |= 1048576;
      } else {
         this.flags &= -1048577;
      }
   }

   public void markHighlighted() {
      this.flags |= 2097152;
   }

   public void setFlirter(boolean enabled) {
      if(enabled) {
         this.flags |= 1024;
      } else {
         this.flags &= -1025;
      }
   }

   public void setMuted(boolean enabled) {
      if(enabled) {
         this.flags |= 512;
      } else {
         this.flags &= -513;
      }
   }

   /**
    * The add-then-clear pair leaves both status bits cleared before the new mask is ORed in. In
    * server mode 1 the flirter bit then follows the mask: set when both status bits are present,
    * cleared otherwise.
    */
   public void applyFlagMask(int mask) {
      this.addFlags(393216);
      this.clearFlags(393216);
      this.addFlags(mask);
      if(SessionManager.getInstance().getServerMode() == 1) {
         if(mask == 393216) {
            this.addFlags(1024);
         } else {
            this.clearFlags(1024);
         }
      }

   }

   /**
    * Both branches clear the two tier bits before ORing in the mask, so the tier is replaced
    * rather than merged.
    */
   public void applyFlagsWithSetting(int mask) {
      if(SessionManager.getInstance().getServerMode() == 4) {
         this.addFlags(98304);
         this.clearFlags(98304);
      } else {
         this.addFlags(98304);
         this.clearFlags(98304);
      }

      this.addFlags(mask);
   }

   public void clearFlags(int mask) {
      // -1 ^ mask equals ~mask; for example mask 4 gives -5, clearing only bit 4.
      this.flags &= -1 ^ mask;
   }

   public void addFlags(int mask) {
      this.flags |= mask;
   }

   public int getFlags() {
      return this.flags;
   }

   public void setFlags(int flags) {
      this.flags = flags;
   }

   /**
    * Must run before putOverride, which writes into this array and would fail while it is still
    * null; the initial capacity comes from the session's poll interval.
    */
   public void initOverrides() {
      this.overrides = new SparseArray(SessionManager.getInstance().getPollInterval());
   }

   public void putOverride(int key, Object value) {
      this.overrides.put(key, value);
   }

   public int getLoadState() {
      return this.loadState;
   }

   public void setLoadState(int loadState) {
      this.loadState = loadState;
   }

   public Gender getGender() {
      return this.gender;
   }

   public void setGender(Gender gender) {
      this.gender = gender;
   }

   public Orientation getOrientation() {
      return this.orientation;
   }

   public void setOrientation(Orientation orientation) {
      this.orientation = orientation;
   }

   /**
    * Returns an empty string for Unknown; a localized abbreviation comes from the app context for
    * Male and Female.
    */
   public String getGenderAbbrev() {
      switch(this.gender) {
      case Male:
         return QuatschaApp.getAppContext().getString(R.string.gender_male_abr);
      case Female:
         return QuatschaApp.getAppContext().getString(R.string.gender_female_abr);
      default:
         return "";
      }
   }

   public String getGenderLongLabel() {
      switch(this.gender) {
      case Male:
         return QuatschaApp.getAppContext().getString(R.string.system_sex_long_m);
      case Female:
         return QuatschaApp.getAppContext().getString(R.string.system_sex_long_f);
      default:
         return "";
      }
   }

   /**
    * Looks the location id up in the server cache and returns an empty string when no entry
    * exists, including the default id of -1.
    */
   public String getLocationName() {
      Location location = ServerCache.getInstance().getServer(this.locationId);
      return location != null?location.name:"";
   }

   /**
    * Ratings 1 to 4 map from red to green; 0 and any other value show grey.
    */
   public int getRatingCircle() {
      switch(this.rating) {
      case 1:
         return R.drawable.circle_red;
      case 2:
         return R.drawable.circle_orange;
      case 3:
         return R.drawable.circle_yellow;
      case 4:
         return R.drawable.circle_green;
      default:
         return R.drawable.circle_grey;
      }
   }

   // A stored age between 1 and 100 wins over the birthday.
   public int getAge() {
      // With no birthday and no positive stored age the result is 0; with no birthday and a stored
      // age above 100 the final branch returns -1.
      if(this.birthday == null && this.age <= 0) {
         return 0;
      } else if(this.age > 0 && this.age <= 100) {
         return this.age;
      } else if(this.birthday != null) {
         Calendar now = Calendar.getInstance();
         Calendar born = Calendar.getInstance();
         born.setTime(this.birthday);
         // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. The year difference is
         // reduced by one when this year's birthday has not yet arrived, so someone whose birthday
         // falls later in the current year counts one year younger.
         int years = now.get(1) - born.get(1);
         GregorianCalendar birthdayThisYear = new GregorianCalendar(now.get(1), born.get(2), born.get(5));
         if(now.before(birthdayThisYear)) {
            --years;
         }

         return years;
      } else {
         return -1;
      }
   }

   public void setNickname(String nickname) {
      this.nickname = nickname;
   }

   public String getNickname() {
      return this.nickname;
   }

   public void setAge(int age) {
      this.age = age;
   }

   @Deprecated
   public Date getBirthday() {
      return this.birthday;
   }

   public void setBirthday(Date birthday) {
      this.birthday = birthday;
   }

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public int getLocationId() {
      return this.locationId;
   }

   public void setLocationId(int locationId) {
      this.locationId = locationId;
   }

   public String getLocationCode() {
      Location location = ServerCache.getInstance().getServer(this.locationId);
      return location != null?location.code:"";
   }

   public String getCity() {
      return this.city;
   }

   public void setCity(String city) {
      this.city = city;
      // An empty city is stored as null, so callers only have to test for null.
      if(city != null && city.length() == 0) {
         this.city = null;
      }

   }

   public String getRegion() {
      return this.region;
   }

   public void setRegion(String region) {
      this.region = region;
      if(region != null && region.length() == 0) {
         this.region = null;
      }

   }

   public SparseArray<Object> getOverrides() {
      return this.overrides;
   }

   public SparseArray<Object> getAttributes() {
      return this.attributes;
   }

   // Also stores the location as a selection under attribute 1000002.
   public void setAttributes(SparseArray<Object> attributes) {
      // The location is written as a one-bit selection sized to the cached server list, so it can
      // be formatted like any select attribute; if the list is not loaded yet, no location entry
      // is added.
      this.attributes = attributes;
      if(ServerCache.getInstance().getServers() != null) {
         SelectValue locationValue = SelectValue.ofSize(ServerCache.getInstance().getServers().size());
         locationValue.set(this.getLocationId());
         this.putAttribute(1000002, locationValue);
      }

   }

   /**
    * Returns false for a missing profile and for the same user id, since comparing a profile with
    * itself would match every option. Otherwise it intersects both users' selections for the
    * attribute and tests the option's bit.
    */
   public boolean matchesAnswer(Profile other, SearchAttribute attribute, Banner option) {
      if(other == null) {
         return false;
      }

      if(this.userId == other.userId) {
         return false;
      }

      return ((SelectValue)this.getAttributes().get(attribute.attributeId)).intersect((SelectValue)other.getAttributes().get(attribute.attributeId)).isSet(option.type);
   }

   // Options shared with the current user are wrapped in [match%]...[%match].
   public final String formatAnswer(SearchAttribute attribute, Object value, boolean showEmpty, boolean displayText) {
      String result = null;
      // inputType 1 is single select, 2 multi select, 3 a number and 4 free text; any other type
      // renders as an empty string.
      switch(attribute.inputType) {
      case 1:
         SelectValue selected = (SelectValue)value;
         Banner[] options = attribute.options;
         int count = options.length;

         for(int index = 0; index < count; ++index) {
            Banner option = options[index];
            // Only the first set option is used. Its text is kept when showEmpty is true or the
            // option is not enabled, and the method returns here even if that text stayed null.
            if(selected.isSet(option.type)) {
               if(showEmpty || !option.isEnabled()) {
                  result = displayText?option.getDisplayText():option.text;
               }

               if(result != null && this.matchesAnswer(SessionManager.getInstance().getUser(), attribute, option)) {
                  return "[match%]" + result + "[%match]";
               }

               return result;
            }
         }

         // No option bit set: showEmpty gives the localized "no data" string, otherwise null.
         return showEmpty?QuatschaApp.getAppContext().getString(R.string.system_no_data):result;
      case 2:
         SelectValue multiSelected = (SelectValue)value;
         StringBuilder builder = new StringBuilder();
         ArrayList<String> texts = new ArrayList<>();

         Banner choice;
         for(int index = 0; index < attribute.options.length; ++index) {
            choice = attribute.options[index];
            if(multiSelected.isSet(choice.type)) {
               if(this.matchesAnswer(SessionManager.getInstance().getUser(), attribute, choice)) {
                  texts.add("[match%]" + choice.text + "[%match]");
               } else {
                  texts.add(choice.text);
               }
            }
         }

         // Joins with ", " and puts the localized "and" string before the last item; texts A, B, C
         // become "A, B" + and + "C", and a single text gets no separator.
         for(int index = 0; index < texts.size(); ++index) {
            String separator = builder.length() > 0?(index == texts.size() - 1?QuatschaApp.getAppContext().getString(R.string.profile_attribute_and):", "):"";
            builder.append(separator);
            builder.append(texts.get(index));
         }

         return builder.length() > 0?builder.toString():QuatschaApp.getAppContext().getString(R.string.system_no_data);
      case 3:
         Integer number = (Integer)value;
         // A negative number means no answer and is treated like an empty selection.
         if(number.intValue() < 0) {
            return showEmpty?QuatschaApp.getAppContext().getString(R.string.system_no_data):result;
         }

         String unitName = attribute.getUnitName();
         // Appends the unit after a space when there is one, e.g. 180 with unit "cm" becomes "180
         // cm".
         return unitName == null?"" + number:number + " " + unitName;
      case 4:
         return (String)value;
      default:
         return "";
      }
   }

   /**
    * Goes through getAttribute, so an override takes precedence over the stored value.
    */
   public final String getAnswerText(SearchAttribute attribute, boolean showEmpty, boolean displayText) {
      Object value = this.getAttribute(attribute.attributeId);
      return this.formatAnswer(attribute, value, showEmpty, displayText);
   }

   public final String describeCategory(AttributeGroup group, boolean showAll, boolean ownProfile) {
      // A single-attribute group is rendered with showEmpty set, so it yields "no data" instead of
      // null when unanswered.
      if(group.isSingle()) {
         return this.getAnswerText(group.attributes[0], true, false);
      } else {
         ArrayList<String> texts = new ArrayList<>();
         SearchAttribute[] attributes = group.attributes;
         int count = attributes.length;

         for(int index = 0; index < count; ++index) {
            SearchAttribute attribute = attributes[index];
            // Multi-attribute groups skip attributes that do not apply and answers that render
            // empty, then join the rest with the same comma-and rule as multi-select answers.
            if(attribute.isApplicable(this, showAll, ownProfile)) {
               String text = this.getAnswerText(attribute, false, true);
               if(text != null && text.length() > 0) {
                  texts.add(text);
               }
            }
         }

         StringBuilder builder = new StringBuilder();

         for(int index = 0; index < texts.size(); ++index) {
            String separator = builder.length() > 0?(index == texts.size() - 1?QuatschaApp.getAppContext().getString(R.string.profile_attribute_and):", "):"";
            builder.append(separator);
            builder.append(texts.get(index));
         }

         if(builder.length() > 0) {
            return builder.toString();
         } else {
            return QuatschaApp.getAppContext().getString(R.string.system_no_data);
         }
      }
   }

   /**
    * Returns an empty list when section 16 has no categories, no user is logged in or other is
    * null.
    */
   public List<String> getCommonAnswers(Profile other) {
      ArrayList<String> answers = new ArrayList<>();
      List<Category> categories = ProfileSectionViews.getSectionsFor(16);
      if(categories == null) {
         return answers;
      } else {
         Profile user = SessionManager.getInstance().getUser();
         if(user != null && other != null) {
            Iterator<Category> iterator = categories.iterator();

            while(iterator.hasNext()) {
               AttributeGroup[] groups = iterator.next().entries;
               int groupCount = groups.length;

               for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                  AttributeGroup group = groups[groupIndex];
                  // A group counts only when it applies to both users and both have answered
                  // it.
                  if(group.matchesAny(user) && group.matchesAny(other) && !group.matches(user, 0) && !group.matches(other, 0)) {
                     SearchAttribute[] attributes = group.attributes;
                     int attributeCount = attributes.length;

                     for(int attributeIndex = 0; attributeIndex < attributeCount; ++attributeIndex) {
                        SearchAttribute attribute = attributes[attributeIndex];
                        if(attribute.inputType == 1 || attribute.inputType == 2) {
                           // Intersects this profile's selection with the other's; each bit set in
                           // both, up to the selection's capacity, adds that option's text.
                           SelectValue common = ((SelectValue)this.getAttributes().get(attribute.attributeId)).intersect((SelectValue)other.getAttributes().get(attribute.attributeId));

                           for(int bit = 0; bit < common.bitCapacity(); ++bit) {
                              if(common.isSet(bit)) {
                                 answers.add(attribute.findOption(bit).text);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         return answers;
      }
   }

   /**
    * Writes into the base array, which must already be set by setAttributes or a stream
    * constructor.
    */
   public final void putAttribute(int key, Object value) {
      this.attributes.put(key, value);
   }

   public int getUserId() {
      return this.userId;
   }

   public void setUserId(int userId) {
      this.userId = userId;
   }

   public String getBio() {
      return this.bio;
   }

   public void setBio(String bio) {
      this.bio = bio;
      // Bios longer than 150 characters are cut to 145 and given "..."; a 200-character bio
      // becomes 148 characters.
      if(bio.length() > 150) {
         this.bio = this.bio.substring(0, 145) + "...";
      }

   }

   public String getStatusText() {
      return this.statusText;
   }

   /**
    * True when a positive photo id is known but no new photo has been set through
    * setPhotoIdAndNotify.
    */
   public boolean hasPendingPhoto() {
      return !this.photoChanged && this.photoId > 0;
   }

   public String getSubtitle() {
      return this.subtitle;
   }

   public void setSubtitle(String subtitle) {
      this.subtitle = subtitle;
   }

   public int getMatchId() {
      return this.matchId;
   }

   public void setMatchId(int matchId) {
      this.matchId = matchId;
   }

   public int getPhotoId() {
      return this.photoId;
   }

   public void setPhotoId(int photoId) {
      this.photoId = photoId;
   }

   /**
    * Besides storing the id, clears the session's pending upload and the "ppu" preference and
    * posts ProfileChangedEvent so subscribers can refresh.
    */
   public void setPhotoIdAndNotify(int photoId) {
      this.photoId = photoId;
      this.photoChanged = true;
      SessionManager.getInstance().setPendingUpload(null);
      AppConfig.setStringPref("ppu", "");
      EventBus.getDefault().post(new ProfileChangedEvent());
   }

   /**
    * Uses the same mode and tier selection as getSocialIcon; grey is returned whenever no matching
    * bit is set.
    */
   public int getMarkerIcon() {
      int mode = SessionManager.getInstance().getServerMode();
      if(mode != 1) {
         if(mode == 4) {
            if(this.isGayActive()) {
               return R.drawable.circle_green;
            }

            if(this.isGayBoth()) {
               return R.drawable.circle_yellow;
            }

            if(this.isGayPassive()) {
               return R.drawable.circle_red;
            }
         } else {
            if(this.isLow()) {
               return R.drawable.circle_yellow;
            }

            if(this.isMedium()) {
               return R.drawable.circle_orange;
            }

            if(this.isHigh()) {
               return R.drawable.circle_red;
            }
         }
      } else if(this.isFlirter()) {
         return R.drawable.circle_red;
      }

      return R.drawable.circle_grey;
   }

   /**
    * Mirrors getMarkerIcon's selection but returns a dot drawable per type, with a separate "none"
    * dot as the fallback.
    */
   public int getMarkerDrawable() {
      int mode = SessionManager.getInstance().getServerMode();
      if(mode != 1) {
         if(mode == 4) {
            if(this.isGayActive()) {
               return R.drawable.nd_user_dot_gayactive;
            }

            if(this.isGayBoth()) {
               return R.drawable.nd_user_dot_gayactivepassive;
            }

            if(this.isGayPassive()) {
               return R.drawable.nd_user_dot_gaypassive;
            }
         } else {
            if(this.isLow()) {
               return R.drawable.nd_user_dot_romantic;
            }

            if(this.isMedium()) {
               return R.drawable.nd_user_dot_experiment;
            }

            if(this.isHigh()) {
               return R.drawable.nd_user_dot_unrestrained;
            }
         }
      } else if(this.isFlirter()) {
         return R.drawable.nd_user_dot_flirter;
      }

      return R.drawable.nd_user_dot_none;
   }

   /**
    * Mirrors getMarkerIcon's selection, returning a color resource instead of a drawable.
    */
   public int getMarkerColor() {
      int mode = SessionManager.getInstance().getServerMode();
      if(mode != 1) {
         if(mode == 4) {
            if(this.isGayActive()) {
               return R.color.green;
            }

            if(this.isGayBoth()) {
               return R.color.yellow;
            }

            if(this.isGayPassive()) {
               return R.color.red;
            }
         } else {
            if(this.isLow()) {
               return R.color.yellow;
            }

            if(this.isMedium()) {
               return R.color.orange;
            }

            if(this.isHigh()) {
               return R.color.red;
            }
         }
      } else if(this.isFlirter()) {
         return R.color.red;
      }

      return R.color.grey;
   }

   public int getLastOnline() {
      return this.lastOnline;
   }

   public void setLastOnline(int lastOnline) {
      this.lastOnline = lastOnline;
   }

   /**
    * matchId and locationId start at -1, which other code in this class treats as "none".
    */
   public Profile() {
      this.birthday = null;
      this.gender = Gender.Unknown;
      this.orientation = Orientation.Unknown;
      this.loadState = 0;
      this.matchId = -1;
      this.locationId = -1;
   }

   // The field layout depends on the request type the profile came with.
   public Profile(int requestType, DataStream stream) throws IOException {
      // Fields are read strictly in sequence, so each branch must match its request type's byte
      // layout exactly; an unknown type throws IOException.
      if(requestType != 15014) {
         if(requestType != 15130 && requestType != 15138) {
            if(requestType != 15144 && requestType != 15161) {
               if(requestType != 15199) {
                  throw new IOException("Unknown Request Type");
               }

               // 15199 layout: photo id before nickname and age before gender, with no last-online
               // field.
               this.setUserId(stream.readInt());
               this.setPhotoId(stream.readInt());
               this.setNickname(stream.readUtf());
               this.setAge(stream.readShort());
               readGenderByteInto(this, stream);
               this.setLocationId(stream.readInt());
               this.setFlags(stream.readInt());
            } else {
               // 15144/15161 layout: nickname before photo id, gender byte before age, then a
               // last-online int.
               this.setUserId(stream.readInt());
               this.setNickname(stream.readUtf());
               this.setPhotoId(stream.readInt());
               readGenderByteInto(this, stream);
               this.setAge(stream.readShort());
               this.setLocationId(stream.readInt());
               this.setFlags(stream.readInt());
               this.setLastOnline(stream.readInt());
            }
         } else {
            this.matchId = -1;
            this.locationId = -1;
            this.userId = stream.readInt();
            this.nickname = stream.readUtf();
            this.setTitle(stream.readUtf());
            // This layout carries gender as a full int and flags as a long whose upper 32 bits are
            // dropped by the cast.
            readGenderInto(this, stream);
            this.age = stream.readShort();
            this.flags = (int)stream.readLong();
            this.photoId = stream.readInt();
            // Only 15130 carries a match id, and a subtitle follows only when that id is not -1.
            if(requestType == 15130) {
               this.matchId = stream.readInt();
               if(this.matchId != -1) {
                  this.subtitle = stream.readUtf();
               }
            }

            this.loadState = 3;
            this.orientation = Orientation.Unknown;
         }
      } else {
         this.setUserId(stream.readInt());
         this.setNickname(stream.readUtf());
         this.setPhotoId(stream.readInt());
         readGenderByteInto(this, stream);
         this.setAge(stream.readShort());
         this.setLocationId(stream.readInt());
         this.setFlags(stream.readInt());
         // 15014 layout: full profile, including saved attribute values, status text, last online,
         // a counted list of choice ints and a rating.
         this.setAttributes(ProfileSectionViews.readSavedValues(stream));
         this.setStatusText(stream.readString());
         this.setLastOnline(stream.readInt());
         int choiceCount = stream.readInt();
         // A count of zero or less leaves choices null instead of an empty array.
         if(choiceCount > 0) {
            ArrayList<Integer> values = new ArrayList<>();

            for(int index = 0; index < choiceCount; ++index) {
               values.add(stream.readInt());
            }

            this.choices = new int[values.size()];

            for(int index = 0; index < this.choices.length; ++index) {
               this.choices[index] = values.get(index).intValue();
            }
         }

         this.rating = stream.readInt();
         this.loadState = 5;
      }

   }

   /**
    * Reads string parameters from the news item; Integer.parseInt throws NumberFormatException
    * when a numeric parameter is missing or not a number.
    */
   public Profile(NewsItem item) {
      this();
      this.setUserId(Integer.parseInt((String)item.params.get("uid")));
      this.setNickname((String)item.params.get("nick"));
      this.setPhotoId(Integer.parseInt((String)item.params.get("profImg")));
      this.setGender(genderFromCode(Integer.parseInt((String)item.params.get("sex"))));
      this.setFlags(Integer.parseInt((String)item.params.get("flags")));
   }

   /**
    * Declaration order does not follow the wire codes: Female is ordinal 1 but code 2, so convert
    * only through writeGender and genderFromCode.
    */
   public static enum Gender {
      Unknown,
      Female,
      Male;
   }

   public static enum Orientation {
      Unknown,
      Straight,
      Gay,
      Bi;
   }
}
