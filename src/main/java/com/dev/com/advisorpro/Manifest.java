/*
 * Holds the permission name constant referenced by the app's messaging setup.
 */
package com.dev.com.advisorpro;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.colise.advisorpro.permission.C2D_MESSAGE";
    }
}
