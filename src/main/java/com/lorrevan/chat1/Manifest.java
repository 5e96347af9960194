/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.lorrevan.chat1;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorrevan.chat1.permission.C2D_MESSAGE";
    }
}
