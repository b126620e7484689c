// Stand-in for play-services common: names an API added to a GoogleApiClient, with options of type O.
package com.google.android.gms.common.api;

public final class Api<O> {
}
