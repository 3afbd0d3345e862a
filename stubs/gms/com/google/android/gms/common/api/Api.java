// Stand-in for the Play services Api, for hosts without Google Play services (Robolectric).
// Only names an API for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api {
    private final String name;

    public Api(String name) { this.name = name; }
}
