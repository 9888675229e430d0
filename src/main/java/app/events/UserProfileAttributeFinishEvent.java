package app.events;

/**
 * The profile attribute groups have been loaded after login.
 */
public class UserProfileAttributeFinishEvent {
}
