/*
 * Holds one permission name as a string constant inside a nested class.
 */
package vn.zenlevan.sg73;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="vn.zenlevan.sg73.permission.C2D_MESSAGE";
    }
}
