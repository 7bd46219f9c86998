package com.company.product.hypervisors.azure.discovery.core.util;

import com.azure.core.http.policy.HttpLogDetailLevel;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.resources.ResourceManager;
import com.azure.resourcemanager.resources.models.Subscription;
import com.azure.resourcemanager.resources.models.SubscriptionState;
import com.azure.resourcemanager.storage.StorageManager;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.StorageAccountInfo;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.company.product.utils.StringUtils;
import com.company.product.utils.net.HttpUtils;
import com.company.product.utils.net.HttpUtilsException;
import com.microsoft.aad.msal4j.MsalServiceException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Value;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings({"PMD.WhitespaceAround", "PMD.WhitespaceAroundInspection"})
public class AzureBlobUtils {
    private static final String DEFAULT_ENDPOINT = "https://%s.blob.core.windows.net";
    private static final String RFC1123_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    
    // Read on every endpoint resolution, so a new value applies to clients built afterwards on any
    // thread. Null or empty selects the default endpoint. Any other value is used as a format
    // string whose only argument is the account name.
    public static volatile String overriddenBlobEndpoint = null;

    /**
     * Creates a new BlobServiceClient authorized via Azure SDK using provided credentials.
     *
     * @param storageAccount the Azure storage account name
     * @param tenantId       the Azure tenant ID
     * @param clientId       the Azure application client ID
     * @param clientSecret   the Azure application client secret
     * @return a new authenticated BlobServiceClient
     */
    public static BlobServiceClient createAzureBlobClient(final String storageAccount,
                                                          final String tenantId,
                                                          final String clientId,
                                                          final String clientSecret) {
        final ClientSecretCredential credential = createCredential(tenantId, clientId, clientSecret);
        final String endpoint = getEndpoint(storageAccount);

        // This client authorizes with the service principal token. getStorageAccountInfo uses an
        // account key against the same endpoint instead.
        return new BlobServiceClientBuilder()
            .endpoint(endpoint)
            .credential(credential)
            .buildClient();
    }

    /**
     * Builds a {@link ClientSecretCredential} for the given AAD tenant / service principal,
     * running the underlying MSAL token acquisition on a dedicated executor (see
     * {@link AzureSdkExecutor#CREDENTIALS}) rather than the caller's thread.
     */
    private static ClientSecretCredential createCredential(final String tenantId,
                                                           final String clientId,
                                                           final String clientSecret) {
        // Token acquisition runs on the CREDENTIALS executor, whose in-flight limit is separate
        // from the CALLS executor used by AzureCallDeadline.
        return new ClientSecretCredentialBuilder()
            .tenantId(tenantId)
            .clientId(clientId)
            .clientSecret(clientSecret)
            .executorService(AzureSdkExecutor.CREDENTIALS)
            .build();
    }

    /**
     * Resolves the blob endpoint for an account. Returns the production Azure endpoint, or, when an
     * override is configured (see {@link #overriddenBlobEndpoint}), the same value with {@code %s}
     * substituted with the account name.
     */
    private static String getEndpoint(final String storageAccount) {
        if (StringUtils.isEmpty(overriddenBlobEndpoint)) {
            return String.format(Locale.ROOT, DEFAULT_ENDPOINT, storageAccount);
        }
        return String.format(Locale.ROOT, overriddenBlobEndpoint, storageAccount);
    }

    @Value
    public static class AzureStorageManagers {
        ResourceManager resourceManager;
        StorageManager storageManager;
        Subscription subscription;
    }

    // Signs in with the service principal and binds both managers to the subscription the SDK
    // picks as default. Throws IllegalStateException when that subscription is not among the
    // listed ones.
    public static AzureStorageManagers createAzureStorageManagers(final String tenantId,
                                                                  final String clientId,
                                                                  final String clientSecret) {
        final AzureEnvironment azureEnvironment = AzureEnvironment.AZURE;
        final AzureProfile profile = new AzureProfile(azureEnvironment);
        final ClientSecretCredential credential = createCredential(tenantId, clientId, clientSecret);

        final ResourceManager resourceManager = ResourceManager
                .configure()
                .withLogLevel(HttpLogDetailLevel.BASIC)
                .authenticate(credential, profile)
                .withDefaultSubscription();
        // The full Subscription is kept so its state and display name can be read later without
        // another request.
        final Subscription subscription = getSubscription(resourceManager);

        // Re-seat the profile directly with (subscription id + tenant id + environment)
        final AzureProfile storageProfile = new AzureProfile(tenantId, subscription.subscriptionId(), azureEnvironment);

        // StorageManager is scoped by this profile, so it must carry the subscription id resolved
        // above. The first profile has none.
        final StorageManager storageManager = StorageManager
                .authenticate(
                        credential,
                        storageProfile
                );
        return new AzureStorageManagers(resourceManager, storageManager, subscription);
    }

    public static boolean isSubscriptionEnabled(final AzureStorageManagers azureStorageManagers) {
        return SubscriptionState.ENABLED.equals(azureStorageManagers.getSubscription().state());
    }

    public static String getSubscriptionDisplayName(final AzureStorageManagers azureStorageManagers) {
        return azureStorageManagers.getSubscription().displayName();
    }

    // Returns null for a null account or one without keys. Authenticates with the first account
    // key rather than the service principal, then requests the account info.
    public static StorageAccountInfo getStorageAccountInfo(final StorageAccount storageAccount) {
        if (storageAccount == null || storageAccount.getKeys().isEmpty()) {
            return null;
        }
        final String storageAccountName = storageAccount.name();
        final String accountKey = storageAccount.getKeys().get(0).value();
        final String endpoint = getEndpoint(storageAccountName);
        final StorageSharedKeyCredential storageSharedKeyCredential =
            new StorageSharedKeyCredential(storageAccountName, accountKey);
        final BlobServiceClient storageClient = new BlobServiceClientBuilder()
            .endpoint(endpoint)
            .credential(storageSharedKeyCredential)
            .buildClient();

        return storageClient.getAccountInfo();
    }

    // Scans every storage account of the subscription. The name match is exact and case-sensitive,
    // and the first match wins. Returns null when nothing matches or the match has no keys.
    public static StorageAccount getStorageAccount(final AzureStorageManagers azureStorageManagers,
                                                   final String storageAccountName) {
        final StorageAccount storageAccount = azureStorageManagers.getStorageManager()
                .storageAccounts()
                .list()
                .stream()
                .filter(account -> account.name().equals(storageAccountName))
                .findFirst()
                .orElse(null);

        if (storageAccount == null || storageAccount.getKeys().isEmpty()) {
            return null;
        }

        return storageAccount;
    }

    // Looks up the id the SDK chose as default among the listed subscriptions to obtain the full
    // model.
    private static Subscription getSubscription(final ResourceManager resourceManager) {
        final String subscriptionId = resourceManager.subscriptionId();
        for (Subscription subscription : resourceManager.subscriptions().list()) {
            if (subscription.subscriptionId().equals(subscriptionId)) {
                return subscription;
            }
        }
        // The default subscription resolved by the SDK is not among the listed subscriptions
        throw new IllegalStateException("Default Azure subscription was not resolved.");
    }

    public static List<BlobContainerItem> getListAzureBlobContainers(final BlobServiceClient blobServiceClient) {
        final List<BlobContainerItem> blobContainerItems = new ArrayList<>();
        // Drains every page of the listing into memory now, so all list requests happen within
        // this call.
        blobServiceClient.listBlobContainers().forEach(blobContainerItems::add);

        return blobContainerItems;
    }

    public static String createEndpointAddress(final String blobContainerUrl) {
        final String endpoint = blobContainerUrl.substring(blobContainerUrl.indexOf(":"));
        return "azure" + endpoint;
    }

    /**
     * Determines whether the given error indicates a failure to authorize against an account.
     */
    public static boolean isNotAuthorizedException(final Throwable t) {
        // Any IllegalArgumentException also counts, as does a 404 from the identity service.
        return isInvalidTenantId(t) || isInvalidClientId(t) || isInvalidClientSecret(t) || isAccountDisabled(t) || isResourceNotFound(t) || t instanceof IllegalArgumentException;
    }

    /**
     * Checks whether the given error represents cases when the client tries to authenticate against an account that does not exist
     * (an unknown host or a resource that was not found). It does not cover actual authorization of the supplied credentials.
     * @param t error
     * @return boolean
     */
    public static boolean isNonExistent(final Throwable t) {
        // An unknown host covers an account name whose blob endpoint does not resolve.
        return t instanceof UnknownHostException || isResourceNotFound(t);
    }

    public static boolean isInvalidTenantId(final Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        final String statusCode = String.valueOf(((MsalServiceException) t).statusCode());
        final String description = t.getMessage();
        // Any 400 status matches on its own, so this and isInvalidClientId both return true for
        // the same 400 response.
        return statusCode.equals("400") || description.contains("AADSTS90002");
    }

    public static boolean isInvalidClientId(final Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        final String statusCode = String.valueOf(((MsalServiceException) t).statusCode());
        final String description = t.getMessage();
        return statusCode.equals("400") || description.contains("AADSTS700016");
    }

    public static boolean isInvalidClientSecret(final Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        final String description = t.getMessage();
        // Decided by the message text only; the status code is not consulted.
        return description.contains("AADSTS7000215");
    }

    public static boolean isExpiredClientSecret(final Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        final String description = t.getMessage();
        return description.contains("AADSTS7000222");
    }

    public static boolean isResourceNotFound(final Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        final String statusCode = String.valueOf(((MsalServiceException) t).statusCode());
        return statusCode.equals("404");
    }

    public static boolean isAccountDisabled(final Throwable t) {
        // Stays empty when the error carries no code, so such errors give false. Both "403" and
        // "AccountIsDisabled" are tested whichever exception type supplied the value.
        String statusCode = "";

        if (t instanceof MsalServiceException) {
            if (((MsalServiceException) t).statusCode() != null) {
                statusCode = ((MsalServiceException) t).statusCode().toString();
            }
        } else if (t instanceof BlobStorageException) {
            if (((BlobStorageException) t).getErrorCode() != null) {
                statusCode = ((BlobStorageException) t).getErrorCode().toString();
            }
        } else {
            return false;
        }
        return statusCode.equals("403") || statusCode.equals("AccountIsDisabled");
    }

    /**
     * Identifies the {@code AuthorizationPermissionMismatch} error code of a blob storage response.
     *
     * @param t an error encountered while using the account
     */
    public static boolean isAccountMissingRequiredRole(final Throwable t) {
        String statusCode = "";

        if (t instanceof BlobStorageException) {
            if (((BlobStorageException) t).getErrorCode() != null) {
                statusCode = ((BlobStorageException) t).getErrorCode().toString();
            }
        } else {
            return false;
        }
        return statusCode.equals("AuthorizationPermissionMismatch");
    }

    /**
     * Retrieves actual datetime from a blob service.
     *
     * @param storageAccount storage account from which a time will be retrieved
     * @return retrieved time from a blob service
     * @throws HttpUtilsException if any exception occurs during creating  HTTP request or getting response
     */
    public static DateTime getBlobTime(final String storageAccount) throws HttpUtilsException {
        final String serverTimeString = HttpUtils.getServerTime(getEndpoint((storageAccount)));
        // UTC and Locale.US are needed because the pattern has English day and month names and a
        // literal GMT suffix.
        final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(RFC1123_DATE_TIME_FORMAT)
                .withZoneUTC()
                .withLocale(Locale.US);

        //parsed time is in UTC
        final DateTime serverTime = DateTime.parse(serverTimeString, dateTimeFormatter);
        // Same instant, only expressed in the JVM default zone.
        return serverTime.toDateTime(DateTimeZone.getDefault());
    }
}
