// Stand-in for Google Play services (play-services-base), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
