package com.company.product.hypervisors.office365.util;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.utils.Utils;
import com.microsoft.graph.models.User;
import com.microsoft.graph.models.odataerrors.ODataError;
import com.microsoft.kiota.ApiException;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers of the Office 365 integration: Graph clients for stored items, the type groups shown in
 * the inventory, and the classification of the errors Microsoft Entra ID, Graph and SharePoint
 * Online give. Entra ID errors are told apart by their AADSTS codes.
 */
public final class Office365Utils {

    /** The mailbox types whose content is backed up. */
    private static final Set<ExchangeMailbox.MAILBOX_TYPE> SUPPORTED_MAILBOX_TYPES = EnumSet.of(
            ExchangeMailbox.MAILBOX_TYPE.USER, ExchangeMailbox.MAILBOX_TYPE.SHARED, ExchangeMailbox.MAILBOX_TYPE.ROOM,
            ExchangeMailbox.MAILBOX_TYPE.EQUIPMENT, ExchangeMailbox.MAILBOX_TYPE.GROUP);

    private Office365Utils() {
    }

    /**
     * The certificate stored under the vid, as the Graph client signs in with it.
     */
    public static CertificateInfo getCertificateInfo(GenericResolver gr, String certificateVid) {
        Certificate certificate = InventoryUtils.getExisting(gr, certificateVid);
        return new CertificateInfo()
                .setCertificateName(certificate.getName())
                .setCertificateData(certificate.getCertificate())
                .setPassword(certificate.getPassword());
    }

    /**
     * A Graph client signed in as the app registration of the mailbox's discovery item.
     */
    public static ExchangeGraphService createExchangeService(GenericResolver gr, ExchangeMailbox mailbox, LoggerInfo loggerInfo) {
        Office365DiscoveryItem di = gr.reattach(mailbox.getDiscoveryItem());
        CertificateInfo certificateInfo = di.getAuthType() != null && di.getAuthType().isCertificate()
                ? getCertificateInfo(gr, di.getClientCertificateVid()) : null;
        return new ExchangeGraphService(
                new ExchangeGraphHostInfo(di.getTenantId(), di.getClientId(), di.getClientSecret(), certificateInfo),
                loggerInfo);
    }

    /**
     * The simple name of the item's class, e.g. "User" or "Drive", as messages name the item kind.
     */
    public static String getClassName(Object item) {
        return item == null ? "" : item.getClass().getSimpleName();
    }

    /**
     * The plural of {@link #getClassName(Object)}, e.g. "Users" or "Channels".
     */
    public static String getPluralClassName(Object item) {
        String name = getClassName(item);
        if (name.isEmpty()) {
            return name;
        }
        if (name.endsWith("y") && name.length() > 1 && "aeiou".indexOf(name.charAt(name.length() - 2)) < 0) {
            return name.substring(0, name.length() - 1) + "ies";
        }
        if (name.endsWith("s") || name.endsWith("x") || name.endsWith("ch") || name.endsWith("sh")) {
            return name + "es";
        }
        return name + "s";
    }

    /**
     * True when the user holds at least one licence.
     */
    public static boolean hasLicense(User user) {
        return user != null && user.getAssignedLicenses() != null && !user.getAssignedLicenses().isEmpty();
    }

    public static boolean isSupportedMailboxType(ExchangeMailbox.MAILBOX_TYPE mailboxType) {
        return mailboxType != null && SUPPORTED_MAILBOX_TYPES.contains(mailboxType);
    }

    public static Office365TypeGroup getMailboxTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.MAILBOX, "Mailboxes", "name.office365.type.group.mailbox");
    }

    public static Office365TypeGroup getUserMailboxTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.USER_MAILBOX, "Users", "name.office365.type.group.user.mailbox");
    }

    public static Office365TypeGroup getOtherMailboxTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.OTHER_MAILBOX, "Other", "name.office365.type.group.other.mailbox");
    }

    public static Office365TypeGroup getGroupMailboxTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.GROUP_MAILBOX, "Groups", "name.office365.type.group.group.mailbox");
    }

    public static Office365TypeGroup getOneDriveTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.ONE_DRIVE, "OneDrive", "name.office365.type.group.one.drive");
    }

    public static Office365TypeGroup getUserOneDriveTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.USER_DRIVE, "Users", "name.office365.type.group.user.drive");
    }

    public static Office365TypeGroup getSharePointSiteTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.SHARE_POINT, "SharePoint Online", "name.office365.type.group.share.point");
    }

    public static Office365TypeGroup getSharePointPersonalTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL, "Personal sites",
                "name.office365.type.group.share.point.personal");
    }

    public static Office365TypeGroup getSharePointNonPersonalTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL, "Sites",
                "name.office365.type.group.share.point.non.personal");
    }

    public static Office365TypeGroup getSharePointSiteGroupTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.SHARE_POINT_GROUP, "Group sites",
                "name.office365.type.group.share.point.group");
    }

    public static Office365TypeGroup getTeamTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.TEAM, "Teams", "name.office365.type.group.team");
    }

    /**
     * A template of a type group; the type group service stores it under the discovery item.
     */
    private static Office365TypeGroup typeGroup(Office365TypeGroup.TYPE type, String name, String localizationKey) {
        return new Office365TypeGroup().setType(type).setName(name).setLocalizationKey(localizationKey);
    }

    /** The client secret has expired. */
    public static boolean isKeyExpiredException(Throwable t) {
        return hasAadCode(t, "AADSTS7000222");
    }

    /** The client certificate is past its validity period, or not yet in it. */
    public static boolean isCertificateExpiredException(Throwable t) {
        return t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException
                || hasAadCode(t, "AADSTS700024");
    }

    /** The client certificate is not registered with the app, or its assertion is rejected. */
    public static boolean isCertificateInvalidException(Throwable t) {
        return hasAadCode(t, "AADSTS700027") || hasAadCode(t, "AADSTS700023");
    }

    /** The client secret is wrong. */
    public static boolean isInvalidClientSecret(Throwable t) {
        return hasAadCode(t, "AADSTS7000215");
    }

    /** The user account needs multi-factor authentication, which the password flow cannot pass. */
    public static boolean isEnabledMfaException(Throwable t) {
        return hasAadCode(t, "AADSTS50076") || hasAadCode(t, "AADSTS50079") || hasAadCode(t, "AADSTS50158");
    }

    /** An administrator has not consented to the app, or the app is unknown to the tenant. */
    public static boolean isNotConsentedClienIdException(Throwable t) {
        return hasAadCode(t, "AADSTS65001") || hasAadCode(t, "AADSTS700016");
    }

    /** The account is a personal Microsoft account, which the tenant's app cannot serve. */
    public static boolean isMicrosoftPersonalAccountException(Throwable t) {
        return hasAadCode(t, "AADSTS50020") || hasAadCode(t, "AADSTS9002331") || hasAadCode(t, "AADSTS90072");
    }

    /**
     * The sign-in is refused (wrong user, password, tenant or app) or Graph rejects the token.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        if (hasAadCode(t, "AADSTS50126") || hasAadCode(t, "AADSTS90002") || hasAadCode(t, "AADSTS50034")
                || hasAadCode(t, "AADSTS700016") || hasAadCode(t, "AADSTS90023")) {
            return true;
        }
        return t instanceof ApiException && ((ApiException) t).getResponseStatusCode() == 401;
    }

    /** SharePoint Online rejects the token. */
    public static boolean isNotAuthorizedSharePointException(Throwable t) {
        return t instanceof SharePointOnlineServiceException && ((SharePointOnlineServiceException) t).getStatusCode() == 401;
    }

    /** Graph refuses the call for lack of permission. */
    public static boolean isAccessDeniedException(Throwable t) {
        if (t instanceof ODataError) {
            ODataError error = (ODataError) t;
            String code = error.getError() == null ? null : error.getError().getCode();
            return error.getResponseStatusCode() == 403 || "Authorization_RequestDenied".equalsIgnoreCase(code)
                    || "ErrorAccessDenied".equalsIgnoreCase(code) || "accessDenied".equalsIgnoreCase(code);
        }
        return false;
    }

    /** SharePoint Online refuses the call for lack of permission. */
    public static boolean isAccessDeniedSharePointException(Throwable t) {
        return t instanceof SharePointOnlineServiceException && ((SharePointOnlineServiceException) t).getStatusCode() == 403;
    }

    /** The tenant or the user has no licence for the service asked for. */
    public static boolean isNotLicensedException(Throwable t) {
        if (t instanceof ODataError) {
            ODataError error = (ODataError) t;
            String code = error.getError() == null ? null : error.getError().getCode();
            if ("MailboxNotEnabledForRESTAPI".equalsIgnoreCase(code) || "Forbidden".equalsIgnoreCase(code)
                    && contains(messageOf(t), "license")) {
                return true;
            }
        }
        return contains(messageOf(t), "does not have a spo license") || contains(messageOf(t), "tenant does not have a license");
    }

    /** The service could not be reached at all. */
    public static boolean isConnectionException(Throwable t) {
        return Utils.isConnectionException(t);
    }

    private static boolean hasAadCode(Throwable t, String code) {
        return contains(messageOf(t), code.toLowerCase(Locale.ROOT));
    }

    private static String messageOf(Throwable t) {
        if (t == null) {
            return null;
        }
        if (t instanceof ODataError && ((ODataError) t).getError() != null && ((ODataError) t).getError().getMessage() != null) {
            return ((ODataError) t).getError().getMessage();
        }
        return t.getMessage();
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part);
    }
}
