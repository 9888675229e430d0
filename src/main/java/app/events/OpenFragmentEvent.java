package app.events;

import app.model.Category;

/**
 * Asks EditProfileActivity to show a profile sub page: the fragment class, and for the info page
 * the category to edit (null for none).
 */
public class OpenFragmentEvent {
    public final Class<?> fragmentClass;
    public final Category category;

    public OpenFragmentEvent(Class<?> fragmentClass) {
        this(fragmentClass, null);
    }

    public OpenFragmentEvent(Class<?> fragmentClass, Category category) {
        this.fragmentClass = fragmentClass;
        this.category = category;
    }
}
