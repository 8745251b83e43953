/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.jaltadex.canonsglens;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jaltadex.canonsglens.permission.C2D_MESSAGE";
    }
}
