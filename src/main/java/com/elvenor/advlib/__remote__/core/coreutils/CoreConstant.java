/*
 * Two compile-time constants; UNSTABLE_VERSION is fixed at false.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

public class CoreConstant {
    public static final boolean UNSTABLE_VERSION = false;
    public static final String QUKANTKID = "a3f7b5d1c2e9";
}
