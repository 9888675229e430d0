/*
 * Serializable user record whose identity in equals and hashCode rests on handle, rank, avatarUrl,
 * level and nickname, not on userId or any public field. Status bits live in the private flags
 * int: bit 10 means muted, bit 14 blocked and bit 15 online. setFlags replaces all of them at
 * once, while markActive sets bit 15 alone.
 */
package app.model;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public int userId;
    private int sessionId;

    private String nickname;

    public String mood;
    public boolean premium;
    public int status;
    public boolean verified;
    public int country;
    public String city;
    public int age;

    public int lastSeen = -1;

    private int rank;
    private String handle;

    public int score;

    public boolean hasPhoto;
    public boolean banned;

    private String avatarUrl;

    public String photoUrl;
    public String thumbnailUrl;

    public int photoCount;

    private int level;
    private int flags;

    public String website;
    public String aboutText;
    public String statusText;
    public int agbVersion;

    public int getUserId() {
        return userId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getRank() {
        return rank;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Because classes are compared exactly, a subclass never equals a UserInfo. A null handle,
        // avatarUrl or nickname matches only another null.
        if (UserInfo.class != obj.getClass()) return false;

        UserInfo other = (UserInfo) obj;
        if (handle == null) {
            if (other.handle != null) return false;
        } else if (!handle.equals(other.handle)) return false;
        if (rank != other.rank) return false;

        if (avatarUrl == null) {
            if (other.avatarUrl != null) return false;
        } else if (!avatarUrl.equals(other.avatarUrl)) return false;

        if (level != other.level) return false;

        if (nickname == null) {
            if (other.nickname != null) return false;
        } else if (!nickname.equals(other.nickname)) return false;

        return true;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isBlocked() {
        return (flags & (1 << 14)) != 0;
    }

    public boolean isMuted() {
        return (flags & (1 << 10)) != 0;
    }

    @Override
    public int hashCode() {
        int result = 1;
        final int prime = 31;

        // Hashes the same five fields as equals, with null strings counting as 0, so equal objects
        // always share a hash code.
        result = prime * result
                + ((handle == null) ? 0 : handle.hashCode());
        result = prime * result + rank;

        result = prime * result
                + ((avatarUrl == null) ? 0 : avatarUrl.hashCode());
        result = prime * result + level;
        result = prime * result
                + ((nickname == null) ? 0 : nickname.hashCode());

        return result;
    }

    public boolean isOnline() {
        return (flags & (1 << 15)) != 0;
    }

    /**
     * Replaces every bit at once, which can clear an online bit set earlier by markActive.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Sets the online bit (15) of flags.
     */
    public void markActive() {
        // The OR leaves every other bit unchanged, so the muted state survives. For example, flags
        // 0x400 becomes 0x8400.
        this.flags |= (1 << 15);
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

}
