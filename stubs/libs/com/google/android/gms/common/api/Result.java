// Stand-in for play-services common: the outcome of a call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
