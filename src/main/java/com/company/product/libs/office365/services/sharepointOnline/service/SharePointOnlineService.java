package com.company.product.libs.office365.services.sharepointOnline.service;

import com.azure.core.credential.TokenCredential;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.AzureAdTokenClient;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Client of the SharePoint Online REST API of one SharePoint host (e.g. "contoso.sharepoint.com"),
 * used for what Microsoft Graph does not tell: the users of a site. It signs in app-only with the
 * app registration's certificate, or, for a registration with a client secret, as the given user
 * through the password flow.
 */
public class SharePointOnlineService {

    /** Tokens are taken again well before their one hour lifetime ends. */
    private static final long TOKEN_LIFETIME_MS = 45L * 60L * 1000L;

    private static final Duration TIMEOUT = Duration.ofSeconds(120);

    /** SharePoint's principal type of a single user. */
    private static final int PRINCIPAL_TYPE_USER = 1;

    private static final String CLAIMS_PREFIX = "i:0#.f|membership|";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String domain;

    private final String username;

    private final String password;

    private final ExchangeGraphHostInfo hostInfo;

    private final LoggerInfo loggerInfo;

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private TokenCredential credential;

    private String accessToken;

    private long accessTokenTakenAt;

    public SharePointOnlineService(String domain, String username, String password, ExchangeGraphHostInfo hostInfo,
            LoggerInfo loggerInfo) {
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.hostInfo = hostInfo;
        this.loggerInfo = loggerInfo;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Fails unless the signed-in identity can read the site at the URL.
     */
    public void checkAccess(String siteUrl) throws SharePointOnlineServiceException {
        get(siteUrl + "/_api/web?$select=Id");
    }

    /**
     * The sign-in names (user principal names or e-mail addresses, lower case) of the users the site
     * knows, groups and system accounts left out.
     */
    public List<String> getSiteUserNames(String siteUrl) throws SharePointOnlineServiceException {
        List<String> names = new ArrayList<>();
        String url = siteUrl + "/_api/web/siteusers?$select=LoginName,Email,PrincipalType";
        while (url != null) {
            JsonNode page = get(url);
            JsonNode values = page.get("value");
            if (values != null && values.isArray()) {
                for (JsonNode user : values) {
                    if (user.path("PrincipalType").asInt() != PRINCIPAL_TYPE_USER) {
                        continue;
                    }
                    String loginName = user.path("LoginName").asText("");
                    String name = loginName.startsWith(CLAIMS_PREFIX) ? loginName.substring(CLAIMS_PREFIX.length())
                            : user.path("Email").asText("");
                    if (!name.isEmpty()) {
                        names.add(name.toLowerCase(Locale.ROOT));
                    }
                }
            }
            url = page.hasNonNull("odata.nextLink") ? page.get("odata.nextLink").asText() : null;
        }
        return names;
    }

    private JsonNode get(String url) throws SharePointOnlineServiceException {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(TIMEOUT)
                    .header("Authorization", "Bearer " + getAccessToken())
                    .header("Accept", "application/json;odata=nometadata")
                    .GET()
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (loggerInfo != null && loggerInfo.isDebugMode() && loggerInfo.getDumpLogger() != null) {
                loggerInfo.getDumpLogger().debug("SharePoint Online GET {} -> {}: {}", url, response.statusCode(), response.body());
            }
            if (response.statusCode() / 100 != 2) {
                throw new SharePointOnlineServiceException("SharePoint Online answered HTTP " + response.statusCode()
                        + " for " + url + ": " + response.body(), response.statusCode());
            }
            return MAPPER.readTree(response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SharePointOnlineServiceException(e);
        } catch (SharePointOnlineServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new SharePointOnlineServiceException(e);
        }
    }

    private synchronized String getAccessToken() throws Exception {
        if (accessToken != null && System.currentTimeMillis() - accessTokenTakenAt < TOKEN_LIFETIME_MS) {
            return accessToken;
        }
        String scope = "https://" + domain + "/.default";
        CertificateInfo certificateInfo = hostInfo.getCertificateInfo();
        if (certificateInfo != null && certificateInfo.getCertificateData() != null) {
            // SharePoint accepts app-only tokens only when they are signed with a certificate.
            if (credential == null) {
                credential = AzureAdTokenClient.createCredential(hostInfo);
            }
            accessToken = AzureAdTokenClient.getAppToken(credential, scope);
        } else {
            // With a client secret, SharePoint is reached as the item's user.
            accessToken = AzureAdTokenClient.getUserToken(hostInfo.getTenantId(), hostInfo.getClientId(),
                    hostInfo.getClientSecret(), null, null, username, password, scope);
        }
        accessTokenTakenAt = System.currentTimeMillis();
        return accessToken;
    }
}
