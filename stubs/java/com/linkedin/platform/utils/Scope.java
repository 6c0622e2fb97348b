/*
 * Stand-in for the LinkedIn Mobile SDK (sign-in service): the permissions a sign-in asks for.
 */
package com.linkedin.platform.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class Scope {

    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String R_EMAILADDRESS = "r_emailaddress";

    private final List<String> permissions;

    private Scope(List<String> permissions) {
        this.permissions = permissions;
    }

    public static Scope build(String... permissions) {
        return new Scope(Arrays.asList(permissions));
    }

    @Override
    public String toString() {
        return TextUtils.join(" ", permissions);
    }
}
