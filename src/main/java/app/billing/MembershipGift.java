package app.billing;

/**
 * The profile a membership gift is being prepared for, recorded when its gift row is tapped.
 */
public class MembershipGift {

    private static int recipientId = -1;

    public static void setRecipientId(int userId) {
        recipientId = userId;
    }
}
