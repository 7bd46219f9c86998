// Stand-in for com.microsoft.graph.auth.DeviceCodeAuthProvider, which no served Graph artifact holds.
package com.microsoft.graph.auth;

import com.microsoft.aad.msal4j.DeviceCode;
import com.microsoft.aad.msal4j.DeviceCodeFlowParameters;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.kiota.authentication.AccessTokenProvider;
import com.microsoft.kiota.authentication.AllowedHostsValidator;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Signs a user in to Microsoft Graph with the OAuth device code flow of MSAL, and hands the
 * resulting access token to Graph clients.
 * <ul>
 * <li>{@code new DeviceCodeAuthProvider()} starts a flow: the user enters {@link #getUserCode()}
 * at https://microsoft.com/devicelogin while MSAL waits for the sign-in.</li>
 * <li>{@code new DeviceCodeAuthProvider(userCode, deviceCode)} then {@link #requestAccessToken()}
 * waits for that flow, found by its device code, to end and keeps its token and user name.</li>
 * <li>{@code new DeviceCodeAuthProvider(accessToken)} authorizes Graph requests with a token.</li>
 * </ul>
 */
public class DeviceCodeAuthProvider implements AccessTokenProvider {
    /** The public client of Microsoft Graph PowerShell, which may ask for the scopes below. */
    private static final String CLIENT_ID = "14d82eec-204b-4c2f-b7e8-296a70dab67e";
    private static final String AUTHORITY = "https://login.microsoftonline.com/organizations/";
    private static final Set<String> SCOPES = Set.of(
            "https://graph.microsoft.com/Application.ReadWrite.All",
            "https://graph.microsoft.com/AppRoleAssignment.ReadWrite.All",
            "https://graph.microsoft.com/Directory.Read.All");
    private static final String[] GRAPH_HOSTS = {"graph.microsoft.com"};
    /** A flow whose outcome nobody asked for is forgotten this long after it ended. */
    private static final long FORGET_AFTER_MS = TimeUnit.HOURS.toMillis(1);

    /** Flows started here, by device code, until their outcome is read. */
    private static final Map<String, PendingFlow> FLOWS = new ConcurrentHashMap<>();

    private record PendingFlow(CompletableFuture<IAuthenticationResult> result, long started) {
    }

    private final String userCode;
    private final String deviceCode;
    private String accessToken;
    private String username;

    /**
     * Starts a device code flow and returns once Microsoft issued its codes.
     */
    public DeviceCodeAuthProvider() throws Exception {
        forgetOldFlows();
        PublicClientApplication app = PublicClientApplication.builder(CLIENT_ID).authority(AUTHORITY).build();
        CompletableFuture<DeviceCode> codes = new CompletableFuture<>();
        CompletableFuture<IAuthenticationResult> result =
                app.acquireToken(DeviceCodeFlowParameters.builder(SCOPES, codes::complete).build());
        // The flow fails before issuing codes when Microsoft refuses it.
        result.whenComplete((r, t) -> {
            if (t != null) {
                codes.completeExceptionally(t);
            }
        });
        DeviceCode code;
        try {
            code = codes.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        this.userCode = code.userCode();
        this.deviceCode = code.deviceCode();
        FLOWS.put(deviceCode, new PendingFlow(result, System.currentTimeMillis()));
    }

    /**
     * Refers to a flow started earlier in this process.
     */
    public DeviceCodeAuthProvider(String userCode, String deviceCode) {
        this.userCode = userCode;
        this.deviceCode = deviceCode;
    }

    /**
     * Authorizes requests with the access token.
     */
    public DeviceCodeAuthProvider(String accessToken) {
        this.userCode = null;
        this.deviceCode = null;
        this.accessToken = accessToken;
    }

    /**
     * Waits until the user has signed in (or the code expired) and keeps the access token and the
     * user name.
     */
    public void requestAccessToken() throws Exception {
        PendingFlow flow = deviceCode == null ? null : FLOWS.get(deviceCode);
        if (flow == null) {
            throw new IllegalStateException("No device code sign-in is pending for this device code; generate a new code");
        }
        IAuthenticationResult result;
        try {
            result = flow.result().get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            FLOWS.remove(deviceCode, flow);
        }
        this.accessToken = result.accessToken();
        this.username = result.account() == null ? null : result.account().username();
    }

    private static void forgetOldFlows() {
        long now = System.currentTimeMillis();
        FLOWS.values().removeIf(flow -> flow.result().isDone() && now - flow.started() > FORGET_AFTER_MS);
    }

    public String getUserCode() {
        return userCode;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getAuthorizationToken(URI uri, Map<String, Object> additionalAuthenticationContext) {
        return accessToken;
    }

    @Override
    public AllowedHostsValidator getAllowedHostsValidator() {
        return new AllowedHostsValidator(GRAPH_HOSTS);
    }
}
