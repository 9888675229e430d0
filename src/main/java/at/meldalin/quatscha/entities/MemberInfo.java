/*
 * Reads one room member entry in this order: display name, status text, rank, level and role
 * gender code; ChatRoom.readFull calls readFrom once per member.
 */
package at.meldalin.quatscha.entities;

import stream.DataStream;

import java.io.IOException;

public class MemberInfo {

	public int rank;
	public int level;
	public Profile.Gender role;
	public String displayName;
	public String statusText;

	public void readFrom(DataStream stream) throws IOException {
		
		displayName = stream.readUtf();
		statusText = stream.readString();
		rank = stream.readInt();
		level = stream.readInt();
		role = Profile.genderFromCode(stream.readInt());
	}

}
