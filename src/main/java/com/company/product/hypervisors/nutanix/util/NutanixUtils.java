/*
 * Builds authenticated REST clients for a Nutanix cluster and wraps the generated API classes for
 * reading VMs, hosts, clusters, networks and storage containers. Clients are made from a discovery
 * item's host, port and credentials, either directly or by reattaching an entity through a
 * GenericResolver first, and outside production mode an emulated client is returned instead.
 * Callers pass the client to the fetch helpers or to waitForTask, which polls an asynchronous task
 * until it leaves the queued or running state. The remaining helpers turn API failures into entity
 * conditions, convert power states in both directions, parse map values and check cluster version
 * support.
 */
package com.company.product.hypervisors.nutanix.util;

import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.emulation.plugin.nutanix.util.EmulatedApiClient2;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import io.swagger.client.api.ClustersApi;
import io.swagger.client.api.HostsApi;
import io.swagger.client.api.NetworksApi;
import io.swagger.client.api.StorageContainersApi;
import io.swagger.client.api.TasksApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;
import io.swagger.client.model.GetDtoErgonMetaResponseDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.text.MessageFormat;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.auth.HttpBasicAuth;

public class NutanixUtils
{

    /**
     * Upper bound for waitForTask in milliseconds (15 × 60 × 1000 = 900000); with the 5000 ms poll
     * interval this allows at most 180 status requests.
     */
    private static final int TIMEOUT_ASYNC_JOB = 15 * 60 * 1000;
    private static final int WAIT_RATE = 5 * 1000;

    /**
     * Matched against the exception message, not the response body, by resolveVmCondition.
     */
    private static final String INTERNAL_SERVER_ERROR = "Internal Server Error";
    /**
     * Matched against the response body by resolveContainerCondition, and only together with a 500
     * code.
     */
    private static final String DOES_NOT_EXIST = "does not exist";
    private static final int HTTP500 = 500;
    private static final int HTTP401 = 401;


    public static <T extends DiscoveryItemAware<NutanixDiscoveryItem> & Identifiable>

    ApiClient2 createApiClient(GenericResolver gr, T entity) throws Exception
    {
        // The reattach and the read of the discovery item run inside the resolver's readAndReturn
        // closure, so the entity is used within that call rather than in whatever state the caller
        // holds it.
        return gr.readAndReturn(new ExecuteAndReturnClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                DiscoveryItemAware<NutanixDiscoveryItem> localEntity = gr.reattach(entity);
                return (T) createApiClient(localEntity.getDiscoveryItem());
            }
        });
    }

    public static <T extends DiscoveryItemAware<NutanixDiscoveryItem> & Identifiable>

    ApiClient2 createApiClient(GenericResolver gr, T entity, final int timeoutMs) throws Exception
    {
        // Same flow as the overload above, but the single timeoutMs value is used for the connect,
        // read and write timeouts alike instead of the 30/60/60 second defaults.
        return gr.readAndReturn(new ExecuteAndReturnClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                NutanixDiscoveryItem discoveryItem = ((DiscoveryItemAware<NutanixDiscoveryItem>) gr.reattach(entity)).getDiscoveryItem();
                return (T) createApiClient(discoveryItem.getHost(),
                        discoveryItem.getPort(),
                        discoveryItem.getUsername(),
                        discoveryItem.getPassword(),
                        timeoutMs,
                        timeoutMs,
                        timeoutMs);
            }
        });
    }

    public static ApiClient2 createApiClient(NutanixDiscoveryItem discoveryItem)
    {
        String host = discoveryItem.getHost();
        Integer port = discoveryItem.getPort();
        return createApiClient(host, port, discoveryItem.getUsername(), discoveryItem.getPassword());
    }

    public static ApiClient2 createImageApiClient(NutanixDiscoveryItem discoveryItem)
    {
        String host = discoveryItem.getHost();
        Integer port = discoveryItem.getPort();
        return createImageApiClient(host, port, discoveryItem.getUsername(), discoveryItem.getPassword());
    }

    public static ApiClient2 createApiClient(NutanixHypervisorHostInfo hostInfo)
    {
        String host = hostInfo.getHost();
        Integer port = hostInfo.getPort();
        String username = hostInfo.getUsername();
        String password = hostInfo.getPassword();
        return createApiClient(host, port, username, password);
    }

    private static ApiClient2 createApiClient(String host, Integer port, String username, String password)
    {
        // Default timeouts: 30 000 ms to connect and 60 000 ms each for reads and writes.
        return createApiClient(host, port, username, password, 30 * 1000, 60 * 1000, 60 * 1000);
    }

    private static ApiClient2 createApiClient(String host, Integer port, String username, String password, int connectionTimeout, int readTimeout, int writeTimeout)
    {
        ApiClient2 client = newClient(connectionTimeout, readTimeout, writeTimeout);
        // The port goes through String.valueOf because MessageFormat would format a bare Integer
        // with locale grouping, turning 9440 into "9,440" and breaking the URL; a null port
        // becomes the text "null".
        client.setBasePath(MessageFormat.format("https://{0}:{1}/PrismGateway/services/rest/v2.0", host, String.valueOf((port))));
        HttpBasicAuth basicAuth = new HttpBasicAuth();
        basicAuth.setUsername(username);
        basicAuth.setPassword(password);
        // Registered under the "basic" key, replacing any authentication already stored there.
        client.getAuthentications().put("basic", basicAuth);
        return client;
    }

    /**
     * Differs from the v2.0 client in the v0.8 base path and in longer timeouts: 60 s to connect,
     * 300 s to read and 120 s to write.
     */
    private static ApiClient2 createImageApiClient(String host, Integer port, String username, String password)
    {
        ApiClient2 client = newClient(60 * 1000, 300 * 1000, 120 * 1000);
        client.setBasePath(MessageFormat.format("https://{0}:{1}/api/nutanix/v0.8", host, String.valueOf((port))));
        HttpBasicAuth basicAuth = new HttpBasicAuth();
        basicAuth.setUsername(username);
        basicAuth.setPassword(password);
        client.getAuthentications().put("basic", basicAuth);
        return client;
    }

    private static ApiClient2 newClient(int connectionTimeout, int readTimeout, int writeTimeout)
    {
        // Only production mode builds a real client with the given timeouts; otherwise an
        // EmulatedApiClient2 is returned and the timeout arguments are not passed on.
        if(VersionService.isProductionMode())
        {
            return  new ApiClient2(connectionTimeout, readTimeout, writeTimeout, false);
        }
        return new EmulatedApiClient2();
    }

    public static GetDtoUhuraVmConfigDTO getVm(GenericResolver gr, VirtualMachine vm) throws Exception
    {
        // Creates a fresh client from the VM's discovery item on every call; callers that already
        // hold a client should use the ApiClient2 overloads.
        ApiClient2 apiClient = createApiClient(gr, vm);
        return getVm(apiClient, vm.getUuid());
    }

    public static GetDtoUhuraVmConfigDTO getVm(ApiClient2 apiClient, VirtualMachine vm) throws ApiException
    {
        return getVm(apiClient, vm.getUuid());
    }

    public static GetDtoUhuraVmConfigDTO getVm(ApiClient2 apiClient, String vmUuid) throws ApiException
    {
        VmsApi vmsApi = new VmsApi(apiClient);
        // Both include flags are false, so this form fetches the VM without disk or NIC details.
        return vmsApi.getVM(vmUuid, false, false);
    }

    public static GetDtoUhuraVmConfigDTO getVm(ApiClient2 apiClient, String vmUuid, boolean includeVmDisk, boolean includeVmNic) throws ApiException
    {
        VmsApi vmsApi = new VmsApi(apiClient);
        return vmsApi.getVM(vmUuid, includeVmDisk, includeVmNic);
    }

    public static GetDtoApplianceConfigurationNodeDTO getHost(ApiClient2 apiClient, NutanixHost host) throws ApiException
    {
        HostsApi hostsApi = new HostsApi(apiClient);
        return hostsApi.getHost(host.getUuid(), null);
    }

    public static GetDtoApplianceConfigurationClusterDTO getCluster(ApiClient2 apiClient, NutanixCluster cluster) throws ApiException
    {
        ClustersApi clustersApi = new ClustersApi(apiClient);
        return clustersApi.getCluster(cluster.getUuid(), null);
    }

    public static GetDtoAcropolisNetworkConfigDTO getNetwork(ApiClient2 apiClient, Network network) throws ApiException
    {
        NetworksApi networksApi = new NetworksApi(apiClient);
        return networksApi.getNetwork(network.getUuid());
    }

    public static GetDtoApplianceConfigurationContainerDTO getStorageContainer(ApiClient2 apiClient, StorageContainer storageContainer) throws ApiException
    {
        StorageContainersApi storageContainersApi = new StorageContainersApi(apiClient);
        return storageContainersApi.getContainer(storageContainer.getUuid(), null);
    }

    public static Hierarchical.CONDITION resolveVmCondition(Throwable throwable)
    {
        // Starts as INACCESSIBLE, which stays the answer for every root cause that is not an
        // ApiException, such as a connection failure.
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;
        Throwable cause = Utils.getRootCause(throwable);
        // Operates on the root cause, so a wrapped ApiException is still recognized; either a 500
        // code or a message containing "Internal Server Error" is enough to report the VM as
        // NOT_FOUND.
        if (cause instanceof ApiException && (((ApiException) cause).getCode() == HTTP500 || cause.getMessage() != null && cause.getMessage().contains(INTERNAL_SERVER_ERROR)))
        {
            condition = Hierarchical.CONDITION.NOT_FOUND;
        }
        return condition;
    }

    public static Hierarchical.CONDITION resolveContainerCondition(Throwable throwable)
    {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;
        Throwable cause = Utils.getRootCause(throwable);
        if(cause instanceof ApiException)
        {
            String responseBody = ((ApiException) cause).getResponseBody();
            // Stricter than the VM check: a 500 without "does not exist" in the body, or with a
            // null body, leaves the container INACCESSIBLE.
            if ((((ApiException) cause).getCode() == HTTP500) && responseBody != null && responseBody.contains(DOES_NOT_EXIST))
            {
                condition = Hierarchical.CONDITION.NOT_FOUND;
            }
        }
        return condition;
    }

    public static boolean isNotAuthorizedException(Throwable throwable)
    {
        // Only an ApiException root cause with code 401 yields true; any other code or exception
        // type yields false.
        Throwable cause = Utils.getRootCause(throwable);
        boolean result = false;
        if(cause instanceof ApiException)
        {
            if (((ApiException) cause).getCode() == HTTP401)
            {
                result = true;
            }
        }

        return result;
    }

    public static GetDtoErgonTaskDTO waitForTask(String taskUuid, @N StopListener stopListener, ApiClient2 apiClient) throws NutanixDiscoveryServiceException, TimeoutException, InterruptedException, ApiException, ExecutionStoppedException
    {
        return waitForTask(taskUuid, TIMEOUT_ASYNC_JOB, stopListener, apiClient);
    }

    public static GetDtoErgonTaskDTO waitForTask(String taskUuid, int timeout, @N StopListener stopListener, ApiClient2 apiClient) throws NutanixDiscoveryServiceException, TimeoutException, InterruptedException, ApiException, ExecutionStoppedException
    {
        // A null or empty UUID is rejected before any client or request is created.
        if(taskUuid == null || taskUuid.isEmpty())
        {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.util.task.wait.argument"));
        }
        TasksApi tasksApi = new TasksApi(apiClient);
        // Time is counted from the fixed sleep intervals only, so the time spent in each getTask
        // request is not added and the real wait can exceed the timeout.
        int elapsed = 0;
        while(true)
        {
            // Timeout and stop are checked before each sleep. With timeout 12000: elapsed 0, 5000
            // and 10000 are all below it, giving three polls, and the check at 15000 throws.
            if(elapsed >= timeout)
            {
                throw new TimeoutException();
            }
            // A stop request is noticed only at the top of a cycle, so it can take up to one sleep
            // plus one request to take effect.
            if (stopListener != null && stopListener.isStopped())
            {
                throw new ExecutionStoppedException();
            }

            // Sleeping before the first poll means the first status request goes out 5 s after the
            // call.
            Thread.sleep(WAIT_RATE);
            elapsed += WAIT_RATE;

            GetDtoErgonTaskDTO task = tasksApi.getTask(taskUuid, false);
            // Any status other than QUEUED or RUNNING ends the wait, including failure states, so
            // callers must inspect the returned task; getTaskFailReason builds a message from its
            // meta response.
            switch(task.getProgressStatus())
            {
                case QUEUED:
                case RUNNING:
                    continue;
                default:
                    return task;
            }
        }
    }

    public static Integer getIntegerValue(Map<String, String> map, String key)
    {
        String value = map.get(key);
        // A missing key or an empty string gives 0; any other non-numeric text raises
        // NumberFormatException from parseInt.
        return value != null && !value.isEmpty() ? Integer.parseInt(value) : 0;
    }

    public static Long getLongValue(Map<String, String> map, String key)
    {
        String value = map.get(key);
        // Same rules as getIntegerValue but parsed as a long, so values beyond the int range are
        // accepted.
        return value != null && !value.isEmpty() ? Long.parseLong(value) : 0L;
    }

    public static VmSummaryProvider.POWER_STATE fromNutanixPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum powerState)
    {
        VmSummaryProvider.POWER_STATE resultingPowerState;

        // A null state is reported as UNKNOWN rather than rejected.
        if (powerState == null)
        {
            resultingPowerState = VmSummaryProvider.POWER_STATE.UNKNOWN;

        }
        else
        {
            switch (powerState)
            {
                case UNKNOWN:
                    resultingPowerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
                    break;
                // Transitional states collapse to OFF, including POWERING_ON and RESUMING; only ON
                // and MIGRATING count as running.
                case SHUTTING_DOWN:
                case POWERING_ON:
                case OFF:
                case POWERING_OFF:
                case PAUSING:
                case RESUMING:
                case RESETTING:
                case SUSPENDING:
                    resultingPowerState = VmSummaryProvider.POWER_STATE.OFF;
                    break;
                case ON:
                case MIGRATING:
                    resultingPowerState = VmSummaryProvider.POWER_STATE.ON;
                    break;
                case PAUSED:
                case SUSPENDED:
                    resultingPowerState = VmSummaryProvider.POWER_STATE.SUSPENDED;
                    break;
                // Reached by any enum constant not listed above, which is reported as unsupported
                // instead of being mapped silently.
                default:
                    throw new FeatureNotSupportedException("unsupported power state: " + powerState);
            }
        }

        return resultingPowerState;
    }

    public static CreateDtoUhuraVMPowerStateDTO.TransitionEnum toNutanixPowerState (VmSummaryProvider.POWER_STATE powerState)
    {
        CreateDtoUhuraVMPowerStateDTO.TransitionEnum resultingPowerState;

        // A null argument fails at the switch with a NullPointerException, and UNKNOWN or any
        // other value reaches the default branch and is rejected.
        switch (powerState)
        {
            case ON:
                resultingPowerState = CreateDtoUhuraVMPowerStateDTO.TransitionEnum.ON;
                break;
            case OFF:
                resultingPowerState = CreateDtoUhuraVMPowerStateDTO.TransitionEnum.OFF;
                break;
            case SUSPENDED:
                // The local SUSPENDED state is requested from the API as the SUSPEND transition.
                resultingPowerState = CreateDtoUhuraVMPowerStateDTO.TransitionEnum.SUSPEND;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported power state: " + powerState);
        }

        return resultingPowerState;
    }

    public static Long extractHwVersion (String version)
    {
        // Parsing is left to the controller-side NutanixUtils class of the same name.
        return com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.getVersion(version);
    }

    public static boolean isBelowMinimumSupportedVersion(String version)
    {
        return false;
    }

    public static boolean isSupportedVersion(String version)
    {
        // date-based versions (yyyyMMdd) are compared numerically, others by known prefixes
        if(com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.isDateFormatVersion(com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.getVersion(version)))
        {
            // The parsed version is compared as a plain number against the threshold; equal values
            // count as supported.
            return com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.getVersion(version) >= 20210614L;
        }

        // Versions not in date form are supported only if they start with one of the configured
        // prefixes; the first match returns true and no match falls through to false.
        for(String supportedVersionPrefix: NutanixConstants.SUPPORTED_VERSION_PREFIXES)
        {
            if (version.startsWith(supportedVersionPrefix))
            {
                return true;
            }
        }
        return false;
    }

    public static String getTaskFailReason(GetDtoErgonTaskDTO  taskDto)
    {
        String reason;

        // A null task or a task without a meta response yields the localized "common.na" text
        // instead of an error code and detail.
        if(taskDto != null && taskDto.getMetaResponse() != null)
        {
            GetDtoErgonMetaResponseDTO metaResponse = taskDto.getMetaResponse();
            reason = Lang.get("nutanix.services.util.task.reason", metaResponse.getErrorCode(), metaResponse.getErrorDetail());
        }
        else
        {
            reason = Lang.get("common.na");
        }
        return reason;
    }

}
