package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;

import java.util.List;

/**
 * Helpers for object level recovery (application items such as mailboxes or databases).
 */
public final class OlrUtils {

    private OlrUtils() {
    }

    /**
     * Turns absolute browse paths into paths relative to the root of the OLR session, e.g. root
     * "/d0/p1/db.edb" and path "/d0/p1/db.edb/Inbox/mail" give "/Inbox/mail". A path outside the
     * root is kept as it is.
     */
    public static String[] olrAbsoluteToRelative(String rootPath, List<String> paths) {
        String[] result = new String[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            if (rootPath != null && path != null && path.startsWith(rootPath)
                    && (path.length() == rootPath.length() || rootPath.endsWith("/")
                    || path.charAt(rootPath.length()) == '/')) {
                String relative = path.substring(rootPath.length());
                result[i] = relative.isEmpty() ? FlrConstants.ROOT : relative;
            } else {
                result[i] = path;
            }
        }
        return result;
    }

    /**
     * Whether the operation keeps its session alive: an OLR or FLR open that is still running.
     */
    public static boolean isProlongableOperationInProgress(ItemRecoveryOperation operation) {
        return operation != null && operation.isStarted()
                && (operation.getRequest() instanceof OlrOpenRequest || operation.getRequest() instanceof FlrOpenRequest);
    }
}
