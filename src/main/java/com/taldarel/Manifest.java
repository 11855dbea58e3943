package com.taldarel;

/**
 * Inside this package a bare Manifest refers to this class, not android.Manifest.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.messengerapp.permission.C2D_MESSAGE";
    }
}
