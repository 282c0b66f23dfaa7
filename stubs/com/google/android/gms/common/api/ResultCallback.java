// Stand-in for Google Play services (play-services-base), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
