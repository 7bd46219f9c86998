package com.company.product.services.authentication.core.utils;

import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;

import jakarta.servlet.http.Cookie;

import org.springframework.security.web.authentication.rememberme.AbstractRememberMeServices;

/**
 * Helpers for the remember-me login cookie.
 */
public final class RememberMeUtils {

    private RememberMeUtils() {
    }

    /**
     * Tells the browser to drop the remember-me cookie, so that it does not log in again by
     * itself.
     */
    public static void removeCookie(WrappedHttpResponse response) {
        Cookie cookie = new Cookie(AbstractRememberMeServices.SPRING_SECURITY_REMEMBER_ME_COOKIE_KEY, null);
        cookie.setMaxAge(0);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }
}
