/*
 * Base for service clients that adapts the caller's connection callbacks to the listener types the
 * superclass expects and derives its scope set from ClientSettings. The public constructor
 * supplies helper and availability objects from static lookups and passes both callbacks through
 * ArgumentChecks.checkNotNull before delegating. The private constructor hands the wrapped
 * callbacks and the root package to the superclass. It then stores the settings, the account and
 * the checked scope set that R and s return.
 */
package app.gms;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.zzc;

import java.util.Set;

public abstract class GmsClient<T extends IInterface> extends com.google.android.gms.common.internal.k_2<T>
        implements i2.a_2.f_2, ConnectionInfo {
    private final Account account;
    private final ClientSettings settings;
    private final Set<Scope> scopes;

    protected GmsClient(Context context, Looper looper, int clientType, ClientSettings settings,
            i2.f_2.b_2 connectionCallbacks, i2.f_2.c_2 connectionFailedListener) {
        this(
                context,
                looper,
                com.google.android.gms.common.internal.b_2.d(context),
                com.google.android.gms.common.a_2.p(),
                clientType,
                settings,
                ArgumentChecks.checkNotNull(connectionCallbacks),
                ArgumentChecks.checkNotNull(connectionFailedListener));
    }

    private GmsClient(Context context, Looper looper, com.google.android.gms.common.internal.b_2 clientHelper,
            com.google.android.gms.common.a_2 availability, int clientType, ClientSettings settings,
            i2.f_2.b_2 connectionCallbacks, i2.f_2.c_2 connectionFailedListener) {
        super(context, looper, clientHelper, availability, clientType, connectionCallbacks == null ? null : new ConnectionCallbacksAdapter(connectionCallbacks), connectionFailedListener == null ? null : new ConnectionFailedAdapter(connectionFailedListener), settings.getRootPackage());
        this.settings = settings;
        this.account = settings.getAccount();
        Set<Scope> allScopes = settings.getAllScopes();
        // Subclasses may override expandScopes, but every scope it returns must already be in
        // allScopes. With allScopes {A, B}, returning {A} is accepted, while returning {A, C}
        // throws IllegalStateException.
        Set<Scope> expandedScopes = expandScopes(allScopes);
        for (Scope scope : expandedScopes) {
            if (!allScopes.contains(scope)) {
                throw new IllegalStateException("Expanding scopes is not permitted, use implied scopes instead");
            }
        }
        this.scopes = expandedScopes;
    }

    @Override
    public zzc[] N() {
        return new zzc[0];
    }

    /**
     * The default hook returns its input unchanged, which always passes the constructor's check.
     */
    protected Set<Scope> expandScopes(Set<Scope> set) {
        return set;
    }

    @Override
    protected final Set<Scope> R() {
        return this.scopes;
    }

    @Override
    public final Account s() {
        return this.account;
    }

    protected final ClientSettings getClientSettings() {
        return this.settings;
    }
}
