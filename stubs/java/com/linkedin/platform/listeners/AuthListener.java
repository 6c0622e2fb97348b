/*
 * Stand-in for the LinkedIn Mobile SDK (sign-in service): the outcome of a sign-in.
 */
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
