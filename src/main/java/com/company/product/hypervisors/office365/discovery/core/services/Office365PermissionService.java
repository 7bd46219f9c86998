/*
 * Grants application permissions in an Office 365 tenant through Microsoft Graph, using a token
 * from a device-code sign-in. generateDeviceCode and getAccessToken run that sign-in, and the
 * resulting access token travels inside a GrantPermissionsRequest to grantNewPermission or
 * grantExistingPermission. grantNewPermission creates an app and its service principal, declares
 * and assigns roles on three resource service principals, and registers a client certificate.
 * grantExistingPermission finds an app by client ID, registers the certificate if it is absent,
 * reads the app's current permissions, and adds only the missing roles. Both grant methods report
 * failures as a response carrying a localized message rather than throwing.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsResponse;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.microsoft.graph.auth.DeviceCodeAuthProvider;
import com.microsoft.graph.models.AppRole;
import com.microsoft.graph.models.AppRoleAssignment;
import com.microsoft.graph.models.Application;
import com.microsoft.graph.models.ApplicationCollectionResponse;
import com.microsoft.graph.models.KeyCredential;
import com.microsoft.graph.models.OrganizationCollectionResponse;
import com.microsoft.graph.models.RequiredResourceAccess;
import com.microsoft.graph.models.ResourceAccess;
import com.microsoft.graph.models.ServicePrincipal;
import com.microsoft.graph.models.ServicePrincipalCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.kiota.authentication.BaseBearerTokenAuthenticationProvider;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class Office365PermissionService {
    /**
     * Receives error and info messages, and its loggers also feed the LoggerInfo built by
     * getLoggerInfo.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Supplies only the dump logger placed into LoggerInfo; no messages are sent to it directly.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Passed to Office365Utils.getCertificateInfo to resolve the certificate stored under the
     * request's client certificate VID.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Milliseconds (30 seconds) that registerCertificate blocks the calling thread after patching
     * key credentials, before control returns to the grant method.
     */
    private final static long REGISTER_CERTIFICATE_WAIT_TIME = 30_000;

    /**
     * Matched as a substring of the exception message in grantExistingPermission and
     * updateAppRoleAssignments, so a change in
     * the service's wording stops it matching.
     */
    private static final String PERMISSION_BEING_ASSIGNED_ALREADY_EXISTS_ON_THE_OBJECT = "Permission being assigned already exists on the object";

    /**
     * Starts a device-code sign-in and returns the user code and the device code; getAccessToken
     * later needs that device code. Exceptions from the provider propagate to the caller.
     */
    public GenerateDeviceCodeResponseDto generateDeviceCode() throws Exception {
        final DeviceCodeAuthProvider deviceCodeAuthProvider = new DeviceCodeAuthProvider();
        return new GenerateDeviceCodeResponseDto()
                .setUserCode(deviceCodeAuthProvider.getUserCode())
                .setDeviceCode(deviceCodeAuthProvider.getDeviceCode());
    }

    /**
     * Completes the sign-in for a device code from generateDeviceCode. Any Throwable from the
     * provider becomes a response holding only its message, so callers must inspect the DTO rather
     * than catch.
     */
    public GetAccessTokenResponseDto getAccessToken(final String deviceCode) {
        try {
            final DeviceCodeAuthProvider deviceCodeAuthProvider = new DeviceCodeAuthProvider(null, deviceCode);
            // Must run before the getters, which read the token and user name obtained by this
            // request.
            deviceCodeAuthProvider.requestAccessToken();
            return new GetAccessTokenResponseDto()
                    .setAccessToken(deviceCodeAuthProvider.getAccessToken())
                    .setUsername(deviceCodeAuthProvider.getUsername());
        } catch (final Throwable t) {
            return new GetAccessTokenResponseDto(t.getMessage());
        }
    }


    /**
     * Creates an app and grants it the roles for the request's discovery services. The order
     * matters: the resource principals are looked up and the auth type is checked before anything
     * is created, so those early returns create nothing. After creation, the declared roles are
     * patched onto the app, the assignments are posted, and the certificate is registered last. A
     * later failure is logged and mapped with isNewPermission true, and no step undoes objects
     * already created.
     */
    public GrantPermissionsResponse grantNewPermission(final GrantPermissionsRequest request) {
        // Empty success response; it is filled with the certificate, tenant and client IDs only
        // when every step succeeds.
        GrantPermissionsResponse result = new GrantPermissionsResponse();
        try {
            final LoggerInfo loggerInfo = getLoggerInfo();
            final GraphServiceClient graphClient = createGraphClient(request, loggerInfo);
            final ServicePrincipal msGraphSp;
            try {
                // This first Graph call acts as the access check: a failure here gets a dedicated
                // "cannot access" message instead of going through handleGrantPermissionsFailure.
                msGraphSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0000-c000-000000000000");
            } catch (final Throwable t) {
                alerter.error(t); // Log the problem with access
                return new GrantPermissionsResponse(
                        Lang.get("office365.services.discovery.cannot.access.ms.graph"));
            }
            final ServicePrincipal exchangeOnlineSp = getServicePrincipalByAppId(graphClient, "00000002-0000-0ff1-ce00-000000000000");
            final ServicePrincipal sharepointOnlineSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0ff1-ce00-000000000000");

            // getServicePrincipalByAppId returns null unless exactly one principal matches, so a
            // missing or ambiguous resource stops the grant here.
            if (msGraphSp == null || exchangeOnlineSp == null || sharepointOnlineSp == null) {
                return new GrantPermissionsResponse(
                        Lang.get("office365.services.discovery.no.application"));
            }

            // Checked after the three lookups, so a request with a different auth type still makes
            // those Graph calls before it is refused.
            if (!GrantPermissionsRequest.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType())) {
                return new GrantPermissionsResponse(
                        Lang.get("office365.services.discovery.certificate.support.only"));
            }

            // Permission names with no matching app role on the principal are dropped without
            // notice, so each role list can be shorter than the names requested.
            final List<String> requiredMsGraphPermissions = getRequiredMsGraphPermissions(request);
            // Get the app roles(permissions of the target Sp) from the permission of specified services
            final List<AppRole> msGraphAppRoles = collectAppRolesFromPermissions(msGraphSp, requiredMsGraphPermissions);
            final List<AppRole> exchangeOnlineAppRoles = collectAppRolesFromPermissions(exchangeOnlineSp
                    , getRequiredExchangeOnlinePermissions(request));
            final List<AppRole> sharepointOnlineAppRoles = collectAppRolesFromPermissions(sharepointOnlineSp
                    , getRequiredSharepointOnlinePermissions(request));

            // First create a new application
            final Application newApp = createNewApplication(graphClient, request);

            // Get the SP created for the application by the application's app ID
            final ServicePrincipal newAppSp = getServicePrincipalByAppId(graphClient, newApp.getAppId());

            // Add application's RequiredResourceAccess to a specific resource
            updateRequiredResourceAccess(newApp, "00000003-0000-0000-c000-000000000000", msGraphAppRoles);
            // Graph roles are always declared. The other two resources get a
            // requiredResourceAccess entry only when they have roles, because
            // updateRequiredResourceAccess would otherwise add an empty entry.
            if (!exchangeOnlineAppRoles.isEmpty()) {
                updateRequiredResourceAccess(newApp, "00000002-0000-0ff1-ce00-000000000000", exchangeOnlineAppRoles);
            }
            if (!sharepointOnlineAppRoles.isEmpty()) {
                updateRequiredResourceAccess(newApp, "00000003-0000-0ff1-ce00-000000000000", sharepointOnlineAppRoles);
            }
            // Until now only the in-memory newApp was changed. This patch sends the whole object,
            // saving the declared requiredResourceAccess before any role is assigned.
            graphClient.applications().byApplicationId(newApp.getId()).patch(newApp);
            // Grant the specified app permissions to a service, adding new AppRoleAssignment to app sp
            updateAppRoleAssignments(graphClient, msGraphSp, msGraphAppRoles, newAppSp);
            // An empty role list posts nothing, so a request without Exchange or SharePoint
            // services makes no assignment on those principals.
            updateAppRoleAssignments(graphClient, exchangeOnlineSp, exchangeOnlineAppRoles, newAppSp);
            updateAppRoleAssignments(graphClient, sharepointOnlineSp, sharepointOnlineAppRoles, newAppSp);

            final OrganizationCollectionResponse organization = graphClient.organization().get();
            // Uses the first organization returned as the tenant; an empty list makes get(0)
            // throw, which ends in the catch below.
            final String tenantId = organization.getValue().get(0).getId();

            // The certificate data and password are resolved by VID; only the public X509 half of
            // the key pair is used in this method.
            final CertificateInfo certificateInfo = Office365Utils.getCertificateInfo(gr, request.getClientCertificateVid());

            final Pair<PrivateKey, X509Certificate> certificatePair = CertificateUtils.getCertificateInfo(certificateInfo.getCertificateData(), certificateInfo.getPassword());
            final X509Certificate x509Certificate = certificatePair.getTwo();

            // Includes the fixed REGISTER_CERTIFICATE_WAIT_TIME sleep, so a successful call takes
            // at least 30 seconds.
            registerCertificate(certificateInfo.getCertificateName(), x509Certificate, newApp, graphClient);

            // Client ID is the app's appId, not the object ID that addresses the patch requests.
            result.setClientCertificateVid(request.getClientCertificateVid())
                    .setClientCertificateName(certificateInfo.getCertificateName())
                    .setTenantId(tenantId)
                    .setClientId(newApp.getAppId());

        } catch (final Throwable t) {
            // If mapping the failure itself throws, result keeps the empty success response built
            // at the start.
            alerter.error(t);
            try {
                result = handleGrantPermissionsFailure(true, t);
            } catch (final Throwable t1) {
                alerter.error(t1);
            }
        }
        return result;
    }

    // Add the certificate as a key credential to the app
    private void registerCertificate(final String certificateName, final X509Certificate x509Certificate, final Application application,
                                     final GraphServiceClient graphClient) {
        // Builds a key credential from the certificate's DER encoding with a fresh random key ID,
        // so registering the same certificate twice creates two credentials.
        try {
            final KeyCredential keyCredential = new KeyCredential();
            keyCredential.setDisplayName(certificateName);
            keyCredential.setKeyId(UUID.randomUUID());
            keyCredential.setKey(x509Certificate.getEncoded());
            keyCredential.setType("AsymmetricX509Cert");

            // The validity window copies the certificate's notBefore and notAfter.
            final Calendar startDateTime = new GregorianCalendar();
            startDateTime.setTime(x509Certificate.getNotBefore());
            final Calendar endDateTime = new GregorianCalendar();
            endDateTime.setTime(x509Certificate.getNotAfter());

            final Date startDate = startDateTime.getTime();
            final Instant startInstant = startDate.toInstant();
            // The offset is the system zone's offset at the current moment, not at each date.
            // atOffset keeps the instant, so only the offset attached to it changes. For example,
            // a winter notAfter gets a summer offset when this runs in summer, yet it still names
            // the same moment.
            final ZoneOffset startZoneOffset = ZoneId.systemDefault().getRules().getOffset(Instant.now());
            final OffsetDateTime startOffsetDateTime = startInstant.atOffset(startZoneOffset);
            final Date endDate = endDateTime.getTime();
            final Instant endInstant = endDate.toInstant();
            final ZoneOffset endZoneOffset = ZoneId.systemDefault().getRules().getOffset(Instant.now());
            final OffsetDateTime endOffsetDateTime = endInstant.atOffset(endZoneOffset);

            keyCredential.setStartDateTime(startOffsetDateTime);
            keyCredential.setEndDateTime(endOffsetDateTime);
            keyCredential.setUsage("Verify");
            // The list may be null on an app without credentials. Creating it here lets the add
            // below work, and the caller's Application object also gains the new credential.
            if (application.getKeyCredentials() == null) {
                application.setKeyCredentials(new ArrayList<>());
            }
            application.getKeyCredentials().add(keyCredential);

            // A fresh Application carrying only keyCredentials patches just that property. Sending
            // the full list, not only the new credential, keeps the credentials already on the
            // app.
            final Application patchApp = new Application();
            patchApp.setKeyCredentials(application.getKeyCredentials());
            graphClient.applications().byApplicationId(application.getId()).patch(patchApp);
            waitForTheCertificateBecomeValid();
        } catch (final Throwable t) {
            // Every failure, including a failed patch, is rethrown with the app ID attached; the
            // caller's failure mapping then reaches the original error through Utils.getRootCause.
            throw new RuntimeException("Cannot register certificate with azure application (app id: " +
                    application.getAppId() + ").", t);
        }
    }

    /**
     * Fixed delay with no check of the credential's state. An interrupt ends the sleep early, and
     * the method returns as if the wait had finished.
     */
    private void waitForTheCertificateBecomeValid() {
        try {
            Thread.sleep(REGISTER_CERTIFICATE_WAIT_TIME);
        } catch (final InterruptedException e) {
            //ignore
        }
    }

    /**
     * Bundles both alerters' loggers and the global debug flag for ExchangeGraphService. It is
     * built on each call, so the current debug setting is read every time.
     */
    private LoggerInfo getLoggerInfo() {
        return new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(),
                GlobalSettingsService.isDebugMode());
    }

    /**
     * Wraps the delegated token from the device-code sign-in in a bearer-token provider for the
     * Graph SDK client.
     */
    private static GraphServiceClient createGraphClient(final GrantPermissionsRequest request, final LoggerInfo loggerInfo) {
        final BaseBearerTokenAuthenticationProvider  authProvider = new BaseBearerTokenAuthenticationProvider(new DeviceCodeAuthProvider(request.getAccessToken()));
        return new GraphServiceClient(authProvider);
    }

    /**
     * Posts one assignment per role, from the resource's principal to the app's principal. The IDs
     * are converted with UUID.fromString, so a principal ID that is not a UUID string throws
     * before that role's post.
     */
    private static void updateAppRoleAssignments(final GraphServiceClient graphClient, final ServicePrincipal resourceSp,
                                                 final List<AppRole> appRoles, final ServicePrincipal appSp) {
        // Assign each app role of the resource to the app's SP
        for (AppRole ar : appRoles) {
            // Built per role, and only the app role ID differs between iterations.
            final AppRoleAssignment appRoleAssignment = new AppRoleAssignment();
            appRoleAssignment.setPrincipalId(UUID.fromString(appSp.getId()));
            appRoleAssignment.setResourceId(UUID.fromString(resourceSp.getId()));
            appRoleAssignment.setAppRoleId(ar.getId());
            try {
                graphClient.servicePrincipals().byServicePrincipalId(resourceSp.getId()).appRoleAssignedTo().post(appRoleAssignment);
            } catch (final RuntimeException e) {
                // A role that is already assigned is skipped so the remaining roles are still assigned.
                if (e.getMessage() == null || !e.getMessage().contains(PERMISSION_BEING_ASSIGNED_ALREADY_EXISTS_ON_THE_OBJECT)) {
                    throw e;
                }
            }
        }
    }

    // Put the app roles to application's requiredResourceAccess of the given resource, returns the newly added ones
   private static List<AppRole> updateRequiredResourceAccess(final Application app, final String resourceAppId
            , final List<AppRole> appRoles) {
            // Collects the roles that were absent from the app's entry for this resource, so the
            // result is empty when nothing new was declared.
            List<AppRole> newAppRoles = new ArrayList<>();
            RequiredResourceAccess requiredResourceAccess = null;
            // Matches the entry by resource app ID and keeps only the first match.
            for(RequiredResourceAccess required : app.getRequiredResourceAccess()) {
                if (required.getResourceAppId().equals(resourceAppId)) {
                    requiredResourceAccess = required;
                    break;
                }
            }

            // A resource the app does not yet reference gets a new entry, which is added to the
            // app even when appRoles has no new role for it.
            if(requiredResourceAccess == null) {
                // The resource is not referenced by the application yet.
                requiredResourceAccess = new RequiredResourceAccess();
                requiredResourceAccess.setResourceAppId(resourceAppId);
                requiredResourceAccess.setResourceAccess(new ArrayList<>());
                app.getRequiredResourceAccess().add(requiredResourceAccess);
            }

            // Now check if we already added that resource access to the application's
            // Required resource access.
            final Map<UUID, Boolean> existedResourceMap = new HashMap<>();
            // IDs already declared under this resource; the map serves only as a set.
            for(ResourceAccess resource : requiredResourceAccess.getResourceAccess()) {
                existedResourceMap.put(resource.getId(), true);
            }

            // Now we have requiredResourceAccess, we should append new resource access to the model
            for (AppRole ar : appRoles) {
                // Example: the entry holds roles A and B and appRoles is [B, C], so only C is
                // appended and returned.
                if (existedResourceMap.containsKey(ar.getId())) {
                    continue;
                }
                final ResourceAccess resource = new ResourceAccess();
                resource.setId(ar.getId());
                // "Role" marks an application permission, as opposed to a delegated "Scope".
                resource.setType("Role");
                requiredResourceAccess.getResourceAccess().add(resource);
                newAppRoles.add(ar);
            }

            return newAppRoles;
    }

    /**
     * Adds missing roles to the app found by request.getClientId(). It reads the app's current
     * permissions through ExchangeGraphService with the app's own credentials, and a failure there
     * is reported as bad credentials before anything else changes. With certificate auth, the
     * certificate is registered first if it is absent, so that read can sign in with it. The
     * method returns an empty success response when nothing new is needed.
     */
    public GrantPermissionsResponse grantExistingPermission(final GrantPermissionsRequest request) {
        // Stays empty unless a certificate is newly registered; it then carries that certificate's
        // VID and name.
        GrantPermissionsResponse result = new GrantPermissionsResponse();
        try {
            final LoggerInfo loggerInfo = getLoggerInfo();
            final GraphServiceClient graphClient = createGraphClient(request, loggerInfo);
            final ServicePrincipal msGraphSp;
            try {
                msGraphSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0000-c000-000000000000");
            } catch (final Throwable t) {
                alerter.error(t); // Log the problem with access
                return new GrantPermissionsResponse(
                        Lang.get("office365.services.discovery.cannot.access.ms.graph"));
            }
            final ServicePrincipal exchangeOnlineSp = getServicePrincipalByAppId(graphClient, "00000002-0000-0ff1-ce00-000000000000");
            final ServicePrincipal sharepointOnlineSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0ff1-ce00-000000000000");

            if (msGraphSp == null || exchangeOnlineSp == null || sharepointOnlineSp == null) {
                return new GrantPermissionsResponse(
                        Lang.get("office365.services.discovery.no.application"));
            }

            // Null on zero or several matches, reported with the same message as a missing
            // resource principal.
            final Application existingApp = getApplicationByAppId(graphClient, request.getClientId());

            if (existingApp == null) {
                return new GrantPermissionsResponse(
                        Lang.get("office365.services.discovery.no.application"));
            }

            // Apps limited to personal accounts are refused before any certificate or permission
            // change.
            if(existingApp.getSignInAudience() != null &&
                    existingApp.getSignInAudience().equals("PersonalMicrosoftAccount")){
                return new GrantPermissionsResponse(
                        Lang.get("office365.services.discovery.personal.accounts.not.supported"));
            }

            // Stays null for other auth types and is then passed to ExchangeGraphHostInfo as null,
            // alongside the request's client secret.
            CertificateInfo certificateInfo = null;
            if (GrantPermissionsRequest.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType())) {
                boolean isCertificateRegistered = false;
                certificateInfo = Office365Utils.getCertificateInfo(gr, request.getClientCertificateVid());

                final Pair<PrivateKey, X509Certificate> certificatePair = CertificateUtils.getCertificateInfo(certificateInfo.getCertificateData(),
                        certificateInfo.getPassword());

                final X509Certificate x509Certificate = certificatePair.getTwo();

                // A credential counts as this certificate when its customKeyIdentifier bytes equal
                // the Base64 decoding of the upper-case SHA-1 hex of the certificate's DER
                // encoding. The first match ends the loop.
                if (existingApp.getKeyCredentials() != null) {
                    for (final KeyCredential keyCredential : existingApp.getKeyCredentials()) {
                        final String thumbPrint = DigestUtils.sha1Hex(x509Certificate.getEncoded()).toUpperCase();
                        if (Arrays.equals(keyCredential.getCustomKeyIdentifier(),
                                Base64.getDecoder().decode(thumbPrint))) {
                            isCertificateRegistered = true;
                            break;
                        }
                    }
                }

                // The patch object carries the existing credentials, so registerCertificate
                // appends to them rather than replacing them; its ID addresses the patch.
                if (!isCertificateRegistered) {
                    //register the new certificate
                    final Application patchApp = new Application();
                    patchApp.setAppId(existingApp.getAppId());
                    patchApp.setId(existingApp.getId());
                    patchApp.setKeyCredentials(existingApp.getKeyCredentials());
                    registerCertificate(certificateInfo.getCertificateName(), x509Certificate, patchApp, graphClient);
                    result.setClientCertificateVid(request.getClientCertificateVid())
                            .setClientCertificateName(certificateInfo.getCertificateName());
                }
            }


            final ExchangeGraphHostInfo exchangeGraphHostInfo = new ExchangeGraphHostInfo(request.getTenantId(),
                    request.getClientId(), request.getClientSecret(), certificateInfo);

            final List<String> existingPermissions;
            // try-with-resources closes the service after the one read. A failure maps to the
            // incorrect-credentials message, or to the expired-key message when the root cause
            // matches, and does not use handleGrantPermissionsFailure.
            try (final ExchangeGraphService exchangeService = new ExchangeGraphService(exchangeGraphHostInfo, loggerInfo)) {
                existingPermissions = exchangeService.getPermissionList();
            } catch (Throwable t) {
                alerter.error(t);
                final Throwable rootCause = Utils.getRootCause(t);
                String messageKey = "office365.services.discovery.incorrect.credentials";
                if(Office365Utils.isKeyExpiredException(rootCause)) {
                    messageKey = "office365.services.permission.expired.key";
                }
                return new GrantPermissionsResponse(Lang.get(messageKey));
            }

            // Logs the requested service names joined by commas, e.g. EXCHANGE_ONLINE,TEAM.
            alerter.l7info("office365.services.permission.grant.service", request.getDiscoveryServices()
                    .stream().map(Enum::name).collect(Collectors.joining(",")));

            // The app's own principal receives the assignments; the lookup gives null when not
            // exactly one principal matches.
            ServicePrincipal newAppSp = getServicePrincipalByAppId(graphClient, existingApp.getAppId());

            // Update the access for ms graph sp
            final List<String> requiredMsGraphPermissions = getRequiredMsGraphPermissions(request);
            // Only the Graph permissions are filtered against existingPermissions. The Exchange
            // and SharePoint names go straight to role lookup, and updateRequiredResourceAccess
            // later skips roles the app already declares.
            List<String> msGraphPermissionsToGrant = getPermissionsToGrant(existingPermissions, requiredMsGraphPermissions);
            List<AppRole> msGraphAppRoles = collectAppRolesFromPermissions(msGraphSp, msGraphPermissionsToGrant);

            // Update the access for exchange online sp
            final List<String> exchangeOnlinePermissionsToGrant = getRequiredExchangeOnlinePermissions(request);
            List<AppRole> exchangeOnlineAppRoles = collectAppRolesFromPermissions(exchangeOnlineSp
                    , exchangeOnlinePermissionsToGrant);

            // Update the access for share point sp
            List<AppRole> sharepointOnlineAppRoles = collectAppRolesFromPermissions(sharepointOnlineSp,
                    getRequiredSharepointOnlinePermissions(request));


            // First skip: nothing to request at all, e.g. every Graph permission is already
            // granted and no Exchange or SharePoint service was asked for.
            if (msGraphAppRoles.isEmpty() && exchangeOnlineAppRoles.isEmpty() && sharepointOnlineAppRoles.isEmpty()) {
                alerter.l7info("office365.services.permission.grant.skip");
                return result;
            }

            // Graph is always passed, even with an empty list, which adds an empty Graph entry if
            // the app had none.
            List<AppRole> newMsGraphAppRoles = updateRequiredResourceAccess(existingApp, "00000003-0000-0000-c000-000000000000", msGraphAppRoles);
            List<AppRole> newExchangeOnlineAppRoles = Collections.emptyList();
            if(!exchangeOnlineAppRoles.isEmpty()) {
                newExchangeOnlineAppRoles = updateRequiredResourceAccess(existingApp, "00000002-0000-0ff1-ce00-000000000000", exchangeOnlineAppRoles);
            }
            List<AppRole> newSharepointOnlineAppRoles = Collections.emptyList();
            if (!sharepointOnlineAppRoles.isEmpty()) {
                newSharepointOnlineAppRoles = updateRequiredResourceAccess(existingApp, "00000003-0000-0ff1-ce00-000000000000", sharepointOnlineAppRoles);
            }

            // Second skip: every resolved role was already declared on the app, so no assignment
            // or patch is sent.
            if(newMsGraphAppRoles.isEmpty() && newExchangeOnlineAppRoles.isEmpty() && newSharepointOnlineAppRoles.isEmpty()){
                alerter.l7info("office365.services.permission.grant.skip1");
                return result;
            }

            // Posts all resolved Graph roles, not only the new ones, and relies on the
            // already-exists check in updateAppRoleAssignments for roles assigned earlier. The
            // other two resources post their full lists when at least one role is new.
            updateAppRoleAssignments(graphClient, msGraphSp, msGraphAppRoles, newAppSp);
            if(!newExchangeOnlineAppRoles.isEmpty()) {
                updateAppRoleAssignments(graphClient, exchangeOnlineSp, exchangeOnlineAppRoles, newAppSp);
            }
            if (!newSharepointOnlineAppRoles.isEmpty()) {
                updateAppRoleAssignments(graphClient, sharepointOnlineSp, sharepointOnlineAppRoles, newAppSp);
            }

            // Sends only appId and the updated requiredResourceAccess, after the assignments, so a
            // failing assignment leaves the declared permissions on the service unchanged.
            final Application patchApp = new Application();
            patchApp.setAppId(existingApp.getAppId());
            patchApp.setRequiredResourceAccess(existingApp.getRequiredResourceAccess());
            graphClient.applications().byApplicationId(existingApp.getId()).patch(patchApp);
        } catch (final Throwable t) {
            // Swallow if the error message is "Permission being assigned already exists on the object".
            // This exception is thrown when the app permissions are already set up.
            if (t.getMessage() == null || !t.getMessage().contains(PERMISSION_BEING_ASSIGNED_ALREADY_EXISTS_ON_THE_OBJECT)) {
                // A swallowed match keeps whatever result held at that point. Other failures are
                // mapped with isNewPermission false, which selects the existing-app wording for
                // access-denied errors.
                alerter.error(t);
                try {
                    result = handleGrantPermissionsFailure(false, t);
                } catch (final Throwable t1) {
                    alerter.error(t1);
                }
            }
        }
        return result;
    }

    /**
     * Filters the applications by appId with a query filter and returns null unless exactly one
     * matches, so an ambiguous result is treated like a missing app.
     */
    private static Application getApplicationByAppId(final GraphServiceClient graphClient, final String appId) {
        final String formatFilter = String.format("appId eq '%s'", appId);

        final ApplicationCollectionResponse response = graphClient.applications().get(c -> {
            c.queryParameters.filter = formatFilter;
        });

        final List<Application> applications = response.getValue();
        if (applications.size() != 1) {
            return null;
        }
        return applications.get(0);
    }

    /**
     * Same single-match rule as getApplicationByAppId; the first Graph call in both grant methods
     * goes through here.
     */
    private static ServicePrincipal getServicePrincipalByAppId(final GraphServiceClient graphClient, final String appId) {
        final String formatFilter = String.format("appId eq '%s'", appId);
        final ServicePrincipalCollectionResponse response = graphClient.servicePrincipals().get(c -> {
            c.queryParameters.filter = formatFilter;
        });
        final List<ServicePrincipal> servicePrincipals = response.getValue();

        if (servicePrincipals.size() != 1) {
            return null;
        }
        return servicePrincipals.get(0);
    }


    /**
     * Maps permission names to the principal's app roles by role value. Roles without allowed
     * member types are left out, and names with no matching role are skipped, so the result
     * follows the order of permissionsToGrant. For example, names [X, Y] where only Y is a role
     * value give [Y]. Empty input returns an immutable empty list without reading the principal.
     */
    private List<AppRole> collectAppRolesFromPermissions(final ServicePrincipal sp, final List<String> permissionsToGrant) {
        if (permissionsToGrant.isEmpty()) {
            return Collections.emptyList();
        }

        final Map<String, AppRole> appRoleMap = new HashMap<>();
        final List<AppRole> appRoles = sp.getAppRoles();
        // Map the values of the Sp's app roles that have allowed member types
        for (AppRole ar : appRoles) {
            // Roles with a null or empty member-type list are never offered for grant.
            if (ar.getAllowedMemberTypes() == null || ar.getAllowedMemberTypes().size() == 0) {
                continue;
            }
            for (int i = 0; i < ar.getAllowedMemberTypes().size(); i++) {
                appRoleMap.put(ar.getValue(), ar);
            }
        }

        final List<AppRole> requiredAppRoles = new ArrayList<>();
        for (String permission : permissionsToGrant) {
            if (appRoleMap.containsKey(permission)) {
                requiredAppRoles.add(appRoleMap.get(permission));
            }
        }
        return requiredAppRoles;
    }

    /**
     * Creates a single-tenant app with the request's name, then creates its service principal,
     * which the later role assignments need. The principal from that response is not kept, so the
     * caller looks it up again by app ID.
     */
    private static Application createNewApplication(final GraphServiceClient graphClient, final GrantPermissionsRequest request) {
        final Application application = new Application();
        application.setDisplayName(request.getName());
        application.setSignInAudience("AzureADMyOrg");

        final Application newApp = graphClient.applications().post(application);

        final ServicePrincipal servicePrincipal = new ServicePrincipal();
        servicePrincipal.setAppId(newApp.getAppId());
        graphClient.servicePrincipals().post(servicePrincipal);
        return newApp;
    }

    /**
     * Unions the Graph permission sets of every requested service in a HashSet. Shared names, such
     * as the optional mailbox set, appear once, and the returned order is not defined. A null
     * service list, or a service without a case here, throws FeatureNotSupportedException, which
     * the grant methods turn into a failure response.
     */
    private static List<String> getRequiredMsGraphPermissions(final GrantPermissionsRequest request) {
        final Set<String> requiredPermissions = new HashSet<>();
        if(request.getDiscoveryServices() == null) {
            throw new FeatureNotSupportedException("No discovery services");
        }
        for (final GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE discoveryService : request.getDiscoveryServices()) {
            switch (discoveryService) {
                case EXCHANGE_ONLINE:
                    requiredPermissions.addAll(Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                    break;
                case EXCHANGE_ONLINE_GROUP:
                    requiredPermissions.addAll(Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                    break;
                case ONE_DRIVE:
                    requiredPermissions.addAll(Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
                    break;
                case SHARE_POINT:
                    requiredPermissions.addAll(Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
                    break;
                case TEAM:
                    requiredPermissions.addAll(Office365LibraryConstants.TEAM_PERMISSIONS);
                    break;
                default:
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
            }
        }
        return new ArrayList<>(requiredPermissions);
    }

    /**
     * Only the two Exchange services contribute, adding the optional Exchange Online set. The
     * other three services add nothing. Example: [ONE_DRIVE] gives an empty list, so the grant
     * methods skip this resource.
     */
    private static List<String> getRequiredExchangeOnlinePermissions(final GrantPermissionsRequest request) {
        final Set<String> requiredPermissions = new HashSet<>();
        if(request.getDiscoveryServices() == null) {
            throw new FeatureNotSupportedException("No discovery services");
        }
        for (final GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE discoveryService : request.getDiscoveryServices()) {
            switch (discoveryService) {
                case EXCHANGE_ONLINE:
                case EXCHANGE_ONLINE_GROUP:
                    // Falls through into the next cases and reaches continue, which has the same
                    // effect as break here.
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_EXCHANGE_ONLINE_PERMISSIONS);
                case ONE_DRIVE:
                case SHARE_POINT:
                case TEAM:
                    continue;
                default:
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
            }
        }
        return new ArrayList<>(requiredPermissions);

    }

    /**
     * Only SHARE_POINT contributes, adding the optional SharePoint Online set; the same null and
     * unknown-service rules apply as for Graph.
     */
    private static List<String> getRequiredSharepointOnlinePermissions(final GrantPermissionsRequest request) {
        final Set<String> requiredPermissions = new HashSet<>();
        if(request.getDiscoveryServices() == null) {
            throw new FeatureNotSupportedException("No discovery services");
        }
        for (final GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE discoveryService : request.getDiscoveryServices()) {
            switch (discoveryService) {
                case EXCHANGE_ONLINE:
                case EXCHANGE_ONLINE_GROUP:
                case ONE_DRIVE:
                case TEAM:
                    continue;
                case SHARE_POINT:
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS);
                    break;
                default:
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
            }
        }
        return new ArrayList<>(requiredPermissions);
    }

    /**
     * Compare the required permissions and existing permissions
     * and produce the result permissions to grant.
     *
     * @param existingPermissions the existing permissions
     * @param requiredPermissions the required permissions
     * @return permissions to grant
     */
    private static List<String> getPermissionsToGrant(final List<String> existingPermissions, final List<String> requiredPermissions) {
        // With no known existing permissions, every required permission is returned as a new list.
        if (existingPermissions == null || existingPermissions.isEmpty()) {
            return new ArrayList<>(requiredPermissions);
        }

        // Example: existing [A], required [A, B]. A is dropped, and B is kept unless
        // isRedundantPermission reports that the existing list already covers it.
        final List<String> permissionsToGrant = new ArrayList<>();
        for (final String requiredPermission : requiredPermissions) {
            // Skip permissions that are already granted or made redundant by the existing ones
            if (!existingPermissions.contains(requiredPermission)
                    && !ExchangeGraphService.isRedundantPermission(existingPermissions, requiredPermission)) {
                permissionsToGrant.add(requiredPermission);
            }
        }
        return permissionsToGrant;
    }

    /**
     * Classifies the root cause in a fixed order where the first match wins: not authorized,
     * access denied, not licensed, expired key, and otherwise a cannot-grant message. Only the
     * access-denied message depends on isNewPermission.
     */
    private static GrantPermissionsResponse handleGrantPermissionsFailure(final boolean isNewPermission, final Throwable originalException) {
        final Throwable rootCause = Utils.getRootCause(originalException);

        String messageKey;
        if (Office365Utils.isNotAuthorizedException(rootCause) || Office365Utils.isNotAuthorizedSharePointException(rootCause)) {
            messageKey = "office365.services.permission.incorrect.credentials";
        } else if (Office365Utils.isAccessDeniedException(rootCause) || Office365Utils.isAccessDeniedSharePointException(rootCause)) {
            messageKey = isNewPermission ? "office365.services.permission.new.insufficient.permission":
                "office365.services.permission.existing.insufficient.permission";
        } else if(Office365Utils.isNotLicensedException(rootCause)){
            messageKey = "office365.services.permission.no.licensed";
        } else if(Office365Utils.isKeyExpiredException(rootCause)) {
            messageKey = "office365.services.permission.expired.key";
        } else {
            messageKey = "office365.services.permission.cannot.grant";
        }

        return new GrantPermissionsResponse(Lang.get(messageKey));
    }
}
