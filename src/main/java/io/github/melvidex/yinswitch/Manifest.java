/*
 * Declares the custom query permission name as a string constant.
 */
package io.github.melvidex.yinswitch;

public final class Manifest {
    public static final class permission {
        public static final String QUERY = "io.github.melvidex.yinswitch.QUERY";
    }
}
