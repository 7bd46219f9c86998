package com.company.product.services.deploy.ssh.util;

import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;

/**
 * Classifies the failures of SSH connections and commands.
 */
public final class SshUtils {

    private SshUtils() {
    }

    /**
     * The credentials were refused, or the host offers no usable authentication method.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return hasCause(t, InvalidCredentialsException.class) || hasCause(t, AuthenticationMethodFailed.class);
    }

    public static boolean isAccessDeniedException(Throwable t) {
        return DeployUtils.isAccessDeniedException(t);
    }

    public static boolean isTimeoutException(Throwable t) {
        return hasCause(t, TimeoutException.class) || hasCause(t, java.net.SocketTimeoutException.class);
    }

    private static boolean hasCause(Throwable t, Class<? extends Throwable> type) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (type.isInstance(cause)) {
                return true;
            }
        }
        return false;
    }
}
