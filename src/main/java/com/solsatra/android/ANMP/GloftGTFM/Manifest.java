/*
 * Holds the custom permission name string under a nested permission class.
 */
package com.solsatra.android.ANMP.GloftGTFM;

public final class Manifest
{
    public static final class permission
    {
        public static final String SET_FLAG_NOSOFTKEYS = "com.amazon.permission.SET_FLAG_NOSOFTKEYS";
    }
}
