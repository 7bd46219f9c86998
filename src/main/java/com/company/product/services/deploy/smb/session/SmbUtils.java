package com.company.product.services.deploy.smb.session;

import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * SMB paths and the classification of SMB failures.
 */
public final class SmbUtils {

    private static final String[] NOT_AUTHORIZED_MARKERS = {"status_logon_failure", "logon failure", "status_account_restriction",
            "status_password_expired", "status_account_disabled", "unknown user name or bad password"};

    private SmbUtils() {
    }

    /**
     * The path on the host in SMB form, "\\host\" followed by the path with a drive letter turned
     * into its administrative share ("C:\x" becomes "\\host\C$\x").
     */
    public static String createSmbPath(HostInfo hostInfo, String path) {
        String local = path.replace('/', '\\');
        if (local.length() >= 2 && local.charAt(1) == ':') {
            local = local.charAt(0) + "$" + local.substring(2);
        }
        while (local.startsWith("\\")) {
            local = local.substring(1);
        }
        return "\\\\" + hostInfo.getHost() + "\\" + local;
    }

    public static boolean isAccessDeniedException(Throwable t) {
        return DeployUtils.isAccessDeniedException(t);
    }

    public static boolean isNotAuthorizedException(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            String message = cause.getMessage() == null ? "" : cause.getMessage().toLowerCase(Locale.ROOT);
            for (String marker : NOT_AUTHORIZED_MARKERS) {
                if (message.contains(marker)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isUnknownHostException(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof UnknownHostException) {
                return true;
            }
        }
        return false;
    }
}
