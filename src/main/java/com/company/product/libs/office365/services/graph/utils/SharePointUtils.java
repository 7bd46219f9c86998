package com.company.product.libs.office365.services.graph.utils;

import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.odataerrors.ODataError;

import java.util.Locale;

/**
 * Tells SharePoint sites apart and classifies the errors that Microsoft Graph and SharePoint Online
 * give for them.
 */
public final class SharePointUtils {

    private SharePointUtils() {
    }

    /**
     * True for a personal site (a user's OneDrive site), which lives under "/personal/" on the
     * tenant's "-my" host.
     */
    public static boolean isPersonalSite(Site site) {
        if (site == null || site.getWebUrl() == null) {
            return false;
        }
        String url = site.getWebUrl().toLowerCase(Locale.ROOT);
        return url.contains("-my.sharepoint.") && url.contains("/personal/");
    }

    public static boolean isAccessDeniedException(Throwable t) {
        if (t instanceof SharePointOnlineServiceException) {
            return ((SharePointOnlineServiceException) t).getStatusCode() == 403;
        }
        if (t instanceof ODataError) {
            ODataError error = (ODataError) t;
            return error.getResponseStatusCode() == 403 || "accessDenied".equalsIgnoreCase(code(error));
        }
        return false;
    }

    /**
     * True when the site or the tenant has no storage left.
     */
    public static boolean isNoFreeSpaceException(Throwable t) {
        if (t instanceof SharePointOnlineServiceException) {
            SharePointOnlineServiceException e = (SharePointOnlineServiceException) t;
            return e.getStatusCode() == 507 || contains(e.getMessage(), "quota");
        }
        if (t instanceof ODataError) {
            ODataError error = (ODataError) t;
            return error.getResponseStatusCode() == 507 || "quotaLimitReached".equalsIgnoreCase(code(error))
                    || "insufficientStorage".equalsIgnoreCase(code(error));
        }
        return false;
    }

    public static boolean isNotFoundException(Throwable t) {
        if (t instanceof SharePointOnlineServiceException) {
            return ((SharePointOnlineServiceException) t).getStatusCode() == 404;
        }
        if (t instanceof ODataError) {
            ODataError error = (ODataError) t;
            return error.getResponseStatusCode() == 404 || "itemNotFound".equalsIgnoreCase(code(error));
        }
        return false;
    }

    private static String code(ODataError error) {
        return error.getError() == null ? null : error.getError().getCode();
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part);
    }
}
