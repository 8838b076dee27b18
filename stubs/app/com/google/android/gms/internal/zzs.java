package com.google.android.gms.internal;

/**
 * Stand-in for the Play services class whose log tag the app borrows; Play services is not served.
 */
public class zzs {
    public static final String TAG = "msafe2017";
}
