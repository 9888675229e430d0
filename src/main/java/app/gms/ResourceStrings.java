/*
 * Looks up string resources by name within the package that owns ResourceIds.resourceId.
 */
package app.gms;

import android.content.Context;
import android.content.res.Resources;
import app.resources.ResourceIds;

public final class ResourceStrings {
    private final String packageName;
    private final Resources resources;

    public ResourceStrings(Context context) {
        Preconditions.checkNotNull(context);
        this.resources = context.getResources();
        this.packageName = this.resources.getResourcePackageName(ResourceIds.resourceId);
    }

    public final String getString(String aString) {
        int resId = this.resources.getIdentifier(aString, "string", this.packageName);
        // getIdentifier reports an unknown name as 0, which becomes a null result instead of a
        // lookup exception.
        if (resId == 0) {
            return null;
        }
        return this.resources.getString(resId);
    }
}
