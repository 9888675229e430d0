package app.events;

/**
 * Asks SettingsActivity to show the settings sub page of this fragment class.
 */
public class ShowFragmentEvent {
    public final Class<?> fragmentClass;

    public ShowFragmentEvent(Class<?> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }
}
