// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.api;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.Pair;
import nutanix.v2.ProgressRequestBody;
import nutanix.v2.ProgressResponseBody;
import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Prism v2 calls on /vms.
 */
public class VmsApi {
    private static final String[] AUTH_NAMES = new String[]{"basic"};

    private final ApiClient2 apiClient;

    public VmsApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Builds the GET /vms/{uuid} call. A download progress listener, when given, runs the call on a
     * copy of the client that reports the bytes read to it.
     */
    public Call getVMCall(String uuid, Boolean includeVmDiskConfig, Boolean includeVmNicConfig,
                          ProgressResponseBody.ProgressListener progressListener,
                          ProgressRequestBody.ProgressRequestListener progressRequestListener) throws ApiException {
        if (uuid == null) {
            throw new ApiException("Missing the required parameter 'uuid' when calling getVM");
        }
        List<Pair> queryParams = new ArrayList<>();
        if (includeVmDiskConfig != null) {
            queryParams.add(new Pair("include_vm_disk_config", includeVmDiskConfig.toString()));
        }
        if (includeVmNicConfig != null) {
            queryParams.add(new Pair("include_vm_nic_config", includeVmNicConfig.toString()));
        }
        Call call = apiClient.buildCall("/vms/" + apiClient.escapeString(uuid), "GET", queryParams, null, null,
                null, null, AUTH_NAMES, progressRequestListener);
        if (progressListener == null) {
            return call;
        }
        OkHttpClient withProgress = apiClient.getHttpClient().newBuilder()
                .addNetworkInterceptor(chain -> {
                    okhttp3.Response response = chain.proceed(chain.request());
                    return response.newBuilder().body(new ProgressResponseBody(response.body(), progressListener)).build();
                })
                .build();
        return withProgress.newCall(call.request());
    }

    /**
     * GET /vms/{uuid}: the vm, with its disks and nics when asked for.
     */
    public GetDtoUhuraVmConfigDTO getVM(String uuid, Boolean includeVmDiskConfig, Boolean includeVmNicConfig) throws ApiException {
        Call call = getVMCall(uuid, includeVmDiskConfig, includeVmNicConfig, null, null);
        Type type = new TypeToken<GetDtoUhuraVmConfigDTO>() {}.getType();
        return apiClient.<GetDtoUhuraVmConfigDTO>execute(call, type).getData();
    }

    /**
     * GET /vms/: every vm of the cluster, with its disks and nics when asked for.
     */
    public GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt getVMs(Boolean includeVmDiskConfig, Boolean includeVmNicConfig) throws ApiException {
        List<Pair> queryParams = new ArrayList<>();
        if (includeVmDiskConfig != null) {
            queryParams.add(new Pair("include_vm_disk_config", includeVmDiskConfig.toString()));
        }
        if (includeVmNicConfig != null) {
            queryParams.add(new Pair("include_vm_nic_config", includeVmNicConfig.toString()));
        }
        Call call = apiClient.buildCall("/vms/", "GET", queryParams, null, null, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt>() {}.getType();
        return apiClient.<GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt>execute(call, type).getData();
    }

    /**
     * POST /vms: starts creating a vm and returns the id of its task.
     */
    public CreateDtoAcropolisReturnValueDTOTaskIdDTO createVM(CreateDtoUhuraVmConfigDTO body) throws ApiException {
        if (body == null) {
            throw new ApiException("Missing the required parameter 'body' when calling createVM");
        }
        Call call = apiClient.buildCall("/vms", "POST", new ArrayList<>(), null, body, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<CreateDtoAcropolisReturnValueDTOTaskIdDTO>() {}.getType();
        return apiClient.<CreateDtoAcropolisReturnValueDTOTaskIdDTO>execute(call, type).getData();
    }

    /**
     * DELETE /vms/{uuid}/: starts deleting a vm and returns the id of its task.
     */
    public DeleteDtoAcropolisReturnValueDTOTaskIdDTO deleteVM(String uuid, Boolean deleteSnapshots, Long logicalTimestamp) throws ApiException {
        if (uuid == null) {
            throw new ApiException("Missing the required parameter 'uuid' when calling deleteVM");
        }
        List<Pair> queryParams = new ArrayList<>();
        if (deleteSnapshots != null) {
            queryParams.add(new Pair("delete_snapshots", deleteSnapshots.toString()));
        }
        if (logicalTimestamp != null) {
            queryParams.add(new Pair("logical_timestamp", logicalTimestamp.toString()));
        }
        Call call = apiClient.buildCall("/vms/" + apiClient.escapeString(uuid) + "/", "DELETE", queryParams, null, null,
                null, null, AUTH_NAMES, null);
        Type type = new TypeToken<DeleteDtoAcropolisReturnValueDTOTaskIdDTO>() {}.getType();
        return apiClient.<DeleteDtoAcropolisReturnValueDTOTaskIdDTO>execute(call, type).getData();
    }

    /**
     * POST /vms/{uuid}/set_power_state: starts a power transition and returns the id of its task.
     */
    public CreateDtoAcropolisReturnValueDTOTaskIdDTO setPowerState(String uuid, CreateDtoUhuraVMPowerStateDTO body) throws ApiException {
        if (uuid == null || body == null) {
            throw new ApiException("Missing a required parameter when calling setPowerState");
        }
        Call call = apiClient.buildCall("/vms/" + apiClient.escapeString(uuid) + "/set_power_state", "POST",
                new ArrayList<>(), null, body, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<CreateDtoAcropolisReturnValueDTOTaskIdDTO>() {}.getType();
        return apiClient.<CreateDtoAcropolisReturnValueDTOTaskIdDTO>execute(call, type).getData();
    }
}
