package app.settings;

/**
 * The account settings kept on the server (SettingsRequest 15196). The string-valued preferences
 * are sent as their index in the settings arrays (SettingsManager).
 */
public class SettingsData {

    /** 1..3: the settings_imagemsg entry + 1. */
    public int imageMsgMode;
    public boolean onlineMsg;
    public boolean statsDisabled;
    public boolean compactMode;
    public boolean invisibleVisitor;
    public int blockUserMessages;
    public boolean pmFakeFilter;
    public boolean pmSearchFilter;
    public long mobileFlags;
    public long emailFlags;
    public int mobileMsgFrequency;
    public int mobilePicFrequency;
    public int mobileUserFrequency;
    public int mobileActivityFrequency;
    public int emailMsgFrequency;
    public int emailPicFrequency;
    public int emailUserFrequency;
    public int emailActivityFrequency;
    public int mobileSounds;
    public int mobileVibration;
    public int notifImgMsg;
    public int notifImgNews;
    public String primaryEmail;
    public boolean primaryValid;
    public boolean primarySelected;
    public boolean primarySendAgain;
    public String altEmail;
    public boolean altValid;
    public boolean altSelected;
    public boolean altSendAgain;
    /** True for the reply to a fetch (nothing was sent), false for the reply to an upload. */
    private boolean fetchResult;

    public boolean isFetchResult() {
        return fetchResult;
    }

    public void setFetchResult(boolean fetchResult) {
        this.fetchResult = fetchResult;
    }
}
