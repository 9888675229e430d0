package app.model;

import stream.DataStream;

import java.io.IOException;

/**
 * What the server allows in a private conversation with one user. Cached for five minutes from
 * timestamp (SessionManager.getCachedEntry).
 *
 * Wire layout: notAllowedText str, warningText str, otherBlocked, pmBlocked, emoteBlocked,
 * contentAllowed, serverPm, doFilterCheck bool.
 */
public class PmPermissionData {

    public String notAllowedText;
    public String warningText;
    public boolean otherBlocked;
    public boolean pmBlocked;
    public boolean emoteBlocked;
    public boolean contentAllowed;
    private boolean serverPm;
    private boolean doFilterCheck;
    /** Set locally from the partner's profile. */
    public boolean favorite;
    public long timestamp;

    public PmPermissionData(DataStream in) throws IOException {
        this.notAllowedText = in.readString();
        this.warningText = in.readString();
        this.otherBlocked = in.readBoolean();
        this.pmBlocked = in.readBoolean();
        this.emoteBlocked = in.readBoolean();
        this.contentAllowed = in.readBoolean();
        this.serverPm = in.readBoolean();
        this.doFilterCheck = in.readBoolean();
        this.timestamp = System.currentTimeMillis();
    }

    public boolean isServerPm() {
        return serverPm;
    }

    public boolean isDoFilterCheck() {
        return doFilterCheck;
    }
}
