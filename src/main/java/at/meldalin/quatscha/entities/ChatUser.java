/*
 * A user record read in one of three stream layouts (private, group and public), each of which
 * sets kind and the role fields differently. Predicates decode kind values and bits of attributes.
 * getRole picks selfRole or viewerRole by kind, and getIconRes combines the SessionManager server
 * mode with attribute bits to pick a status drawable. A friends list can be cached on the object,
 * and setFriends and getFriends stamp the access time that expireFriends checks.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.quatscha.erotiknd.R;
import stream.DataStream;
import app.billing.SessionManager;

import java.io.IOException;
import java.util.ArrayList;

public class ChatUser {

	/**
	 * readGroup sets 0, readPublic sets 1, and readPrivate takes the value from the stream. The
	 * predicates read 0 as guest, 1 male, 2 female kind, 3 other and 4 muted.
	 */
	private int kind;
	private int selfRole;
	private int viewerRole;
	public int id;
	public String name;
	public String avatar;
	public int attributes;
	public int age;
	public int gender;
	public String info;
	public long lastSeen;
	public int rating;
	public String location;
	public Profile.Gender group;
	
	private ArrayList<Profile> friends = null;
	private long friendsTime = 0;
	
	public ChatUser(){
		
	}
	
	public ChatUser(int kind){
		
		this.kind = kind;
	}

	/**
	 * kind comes from the stream, and one role value fills both selfRole and viewerRole, so
	 * getRole returns it when kind is 0 or 1.
	 */
	public void readPrivate(DataStream stream) throws IOException {
		
		kind = stream.readInt();
		selfRole = viewerRole = stream.readInt();
		id = stream.readInt();
		name = stream.readUtf();
		attributes = stream.readInt();
		age = stream.readInt();
		info = stream.readUtf();
		lastSeen = stream.readLong();
		
	}
	
	/**
	 * kind is forced to 0 and only viewerRole is set; an extra gender code follows the attributes.
	 */
	public void readGroup(DataStream stream) throws IOException {
		
		kind = 0;
		viewerRole = stream.readInt();
		id = stream.readInt();
		name = stream.readUtf();
		attributes = stream.readInt();
		group = Profile.genderFromCode(stream.readInt());
		age = stream.readInt();
		info = stream.readString();
		lastSeen = stream.readLong();
		
	}
	
	public void setFriends(ArrayList<Profile> friends) {
		
		this.friends = friends;
		this.friendsTime = System.currentTimeMillis();
	}
	
	/**
	 * Unlike copyBasics, this also drops the cached friends list, so getFriends returns null until
	 * setFriends is called again.
	 */
	public void resetFrom(ChatUser other) {
		
		id = other.id;
		name= other.name;
		attributes = other.attributes;
		
		friends = null;
	}
	
	public void copyBasics(ChatUser other) {

		id = other.id;
		name= other.name;
		attributes = other.attributes;
	}
	
	/**
	 * Drops the list once 5*60*1000 = 300000 ms have passed since the last set or read. Example: a
	 * list set at t and read at t plus 4 minutes is still kept at t plus 8 minutes.
	 */
	public void expireFriends() {
		
		if(friends != null && friendsTime + 5*60*1000 < System.currentTimeMillis()) {
			
			friends = null;
		}
	}

	/**
	 * Example: a user filled by readPublic reports selfRole, one filled by readGroup reports
	 * viewerRole, and a kind of 2 gives -1.
	 */
	public int getRole() {
		
		if(kind == 1) {
			return selfRole;
		}
		
		if(kind == 0) {
			return viewerRole;
		}
		
		return -1;
	}

	/**
	 * Reading counts as access and postpones expiry; the result may be null.
	 */
	public ArrayList<Profile> getFriends() {

		friendsTime = System.currentTimeMillis();
		
		return friends;
	}

	/**
	 * Without a connected server the neutral dot is used. Modes other than 1 and 4 map bits 15 and
	 * 16 to romantic, experiment or unrestrained. Mode 1 checks only the flirter bit, and mode 4
	 * reads bits 15 and 16 as the gay categories. Anything unmatched gets the neutral dot.
	 */
	public int getIconRes(){

		if(SessionManager.getInstance().getConnectedServer() == null){

			return R.drawable.nd_user_dot_none;
		}

		int mode = SessionManager.getInstance().getServerMode();
		
		if(mode != 1 && mode != 4){

			if(isRomantic()){
				return R.drawable.nd_user_dot_romantic;
			}

			if(isExperiment()){
				return R.drawable.nd_user_dot_experiment;
			}

			if(isUnrestrained()){
				return R.drawable.nd_user_dot_unrestrained;
			}
		}


		if(mode == 1){
			
			if(isFlirter()){
				return R.drawable.nd_user_dot_flirter;
			}
		}
		
		if(mode == 4){
			
			if(isGayActive()){
				return R.drawable.nd_user_dot_gayactive;
			}
			
			if(isGayActivePassive()){
				return R.drawable.nd_user_dot_gayactivepassive;
			}
			
			if(isGayPassive()){
				return R.drawable.nd_user_dot_gaypassive;
			}
		}
		
		return R.drawable.nd_user_dot_none;
	}

	public boolean isAdult(){

		return (attributes & (1<<19)) != 0;
	}

	public boolean isVerified(){

		return (attributes & (1<<20)) != 0;
	}
	
	public boolean hasRating() {
		
		return rating > 0;
	}
	
	public boolean isFemaleKind() {

		return kind == 2;
	}

	public boolean isFlirter() {

		return (attributes & (1<<10)) != 0;
	}

	public boolean isOnline() {

		return (attributes & (1<<9)) != 0;

	}

	public boolean isMuted() {

		return kind == 4;
	}

	public boolean isFriend() {
		
		return (attributes & 2) != 0;
	}

	/**
	 * Bits 15 and 16 form one field (mask 96*1024 = 0x18000): 01 means active, 10 active-passive
	 * and 11 passive. isRomantic, isExperiment and isUnrestrained decode the same field.
	 */
	public boolean isGayActive() {

		return (attributes & 96*1024) == 32*1024;
	}
	
	public boolean isGayActivePassive() {

		return (attributes & 96*1024) == 64*1024;
	}

	public boolean isGayPassive() {

		return (attributes & 96*1024) == 96*1024;
	}

	public boolean isMale() {

		return kind == 1;
	}
	
	public boolean isMaleFriend() {

		return isMale() && (attributes & 4) != 0;
	}
	
	public boolean isMaleOnline() {

		return isMale() && (attributes & 2) != 0;
	}
	
	public boolean isMaleGroup() {

		return isMale() && (attributes & 1) != 0;
	}

	public boolean isOther() {

		return kind == 3;
	}

	public boolean isPrivileged() {
		return (attributes & 1) != 0;
	}

	public boolean isGuest() {

		return kind == 0;
	}

	public boolean isRomantic(){

		return (attributes & (96*1024)) == 32*1024;
	}

	public boolean isExperiment(){

		return (attributes & (96*1024)) == 64*1024;
	}

	public boolean isUnrestrained(){

		return (attributes & (96*1024)) == 96*1024;
	}

	/**
	 * kind is forced to 1 and the role goes to selfRole. Of the three readers, only this one sets
	 * gender, location and rating, which hasRating depends on.
	 */
	public void readPublic(DataStream stream) throws IOException {

		kind = 1;
		selfRole = stream.readInt();
		id = stream.readInt();
		name = stream.readUtf();
		attributes = stream.readInt();
		age = stream.readInt();
		info = stream.readString();
		lastSeen = stream.readLong();
		gender = stream.readInt();
		location = stream.readString();
		rating = stream.readInt();
	}

}
