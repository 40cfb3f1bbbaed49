/*
 * Integer codes for ad networks; ADMOB, valued 1, is the only one.
 */
package com.ixlerel.dev2092.app92505;

public final class AdTypes {

    public static final int ADMOB = 1;

    private AdTypes() {
    }
}
