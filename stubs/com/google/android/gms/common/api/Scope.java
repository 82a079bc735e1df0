// Stand-in for Google Play services' OAuth scope: the services are not rebuilt here.
package com.google.android.gms.common.api;

/**
 * An OAuth 2.0 scope.
 */
public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
