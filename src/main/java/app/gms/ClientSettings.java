/*
 * Holds the account, scopes and package names for one client connection, all fixed at construction
 * except the session ID. The constructor merges the requested scopes with every scope set in the
 * per-key map into one union, which getAllScopes returns. getScopesFor builds a narrower union for
 * a single key.
 */
package app.gms;

import android.accounts.Account;
import android.view.View;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.internal.ll;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ClientSettings {
    private final Account account;
    private final Set<Scope> requestedScopes;
    private final Set<Scope> allScopes;
    private final Map<i2.a_2<?>, ScopeInfo> scopeMap;
    private final View view;
    private final String callingPackage;
    private final String rootPackage;
    private final ll gmsProperties;
    private Integer sessionId;

    public ClientSettings(Account account, Set<Scope> set, Map<i2.a_2<?>, ScopeInfo> map, int anotherNumber,
            View yetAnotherView, String aString, String anotherRootPackage,
            ll mGmsProps) {
        this.account = account;
        // A null set becomes an empty set; otherwise the set is wrapped in a read-only view. Later
        // changes to the caller's set still show through here, but not in allScopes, which is
        // copied below.
        this.requestedScopes = set == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(set);
        // The map is kept as given, with no copy or read-only wrapper.
        this.scopeMap = map == null ? Collections.EMPTY_MAP : map;
        this.view = yetAnotherView;
        this.callingPackage = aString;
        this.rootPackage = anotherRootPackage;
        this.gmsProperties = mGmsProps;
        Set<Scope> hashSet = new HashSet(this.requestedScopes);
        for (ScopeInfo scope2 : this.scopeMap.values()) {
            hashSet.addAll(scope2.scopes);
        }
        this.allScopes = Collections.unmodifiableSet(hashSet);
    }

    public final Account getAccount() {
        return this.account;
    }

    @Deprecated
    public final String getAccountName() {
        return this.account != null ? this.account.name : null;
    }

    public final Account getDefaultAccount() {
        // Falls back to a placeholder account of type com.google when none was supplied, so this
        // method never returns null.
        return this.account != null ? this.account : new Account("<<default account>>", "com.google");
    }

    public final Set<Scope> getRequestedScopes() {
        return this.requestedScopes;
    }

    public final Set<Scope> getAllScopes() {
        return this.allScopes;
    }

    public final Map<i2.a_2<?>, ScopeInfo> getScopeMap() {
        return this.scopeMap;
    }

    public final String getCallingPackage() {
        return this.callingPackage;
    }

    public final String getRootPackage() {
        return this.rootPackage;
    }

    public final ll getGmsProperties() {
        return this.gmsProperties;
    }

    public final Integer getSessionId() {
        return this.sessionId;
    }

    public final Set<Scope> getScopesFor(i2.a_2<?> key) {
        ScopeInfo scopeInfo = (ScopeInfo) this.scopeMap.get(key);
        // With no entry or an empty scope set for the key, the shared read-only requested set
        // itself is returned. Otherwise a new mutable union is built: requested {A} plus key
        // scopes {B} gives {A, B}.
        if (scopeInfo == null || scopeInfo.scopes.isEmpty()) {
            return this.requestedScopes;
        }
        Set<Scope> hashSet = new HashSet(this.requestedScopes);
        hashSet.addAll(scopeInfo.scopes);
        return hashSet;
    }

    public final void setSessionId(Integer aSessionId) {
        this.sessionId = aSessionId;
    }

}
