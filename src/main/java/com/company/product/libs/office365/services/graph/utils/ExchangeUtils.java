package com.company.product.libs.office365.services.graph.utils;

import com.microsoft.graph.models.User;

/**
 * Rules for the users Microsoft Graph reports.
 */
public final class ExchangeUtils {

    private ExchangeUtils() {
    }

    /**
     * True for a user that does not count against the licences although it may hold one: an
     * account whose sign-in is blocked. Graph reports the flag only when it is selected; a user
     * read without it counts.
     */
    public static boolean shouldIgnoreLicenseCounting(User user) {
        return user != null && Boolean.FALSE.equals(user.getAccountEnabled());
    }
}
