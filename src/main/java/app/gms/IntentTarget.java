/*
 * Immutable description of an Intent target built from an action, a package name and flags, with
 * equality and hashing over all four fields.
 */
package app.gms;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.util.Preconditions;

import java.util.Arrays;
import java.util.Objects;

public final class IntentTarget {
    private final String action;
    private final String packageName;
    private final ComponentName component;
    private final int flags;

    public IntentTarget(String aAction, String aPackageName, int flag) {
        // Both strings must be non-empty or checkArgument throws. As a result, action is never
        // null for instances made here, and component is always null.
        Preconditions.checkArgument(!TextUtils.isEmpty(aAction));
        Preconditions.checkArgument(!TextUtils.isEmpty(aPackageName));
        this.action = aAction;
        this.packageName = aPackageName;
        this.component = null;
        this.flags = flag;
    }

    public final ComponentName getComponent() {
        return this.component;
    }

    public final String getPackage() {
        return this.packageName;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final Intent toIntent() {
        // Because the only constructor always sets action, this yields an Intent with that action,
        // limited to packageName; the component branch is not reached.
        return this.action != null ? new Intent(this.action).setPackage(this.packageName) : new Intent().setComponent(this.component);
    }

    @Override
    public final boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (!(anObject instanceof IntentTarget)) {
            return false;
        }
        IntentTarget aTarget = (IntentTarget)anObject;
        return Objects.equals(this.action, aTarget.action) && Objects.equals(this.packageName, aTarget.packageName) && Objects
                .equals(this.component, aTarget.component) && this.flags == aTarget.flags;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] { this.action, this.packageName, this.component, Integer.valueOf(this.flags) });
    }

    @Override
    public final String toString() {
        // Prints the action; the flattened component is used only when action is null.
        return this.action == null ? this.component.flattenToString() : this.action;
    }

}
