// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.api;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt;
import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.Pair;
import okhttp3.Call;

/**
 * Prism v2 calls on /storage_containers.
 */
public class StorageContainersApi {
    private static final String[] AUTH_NAMES = new String[]{"basic"};

    private final ApiClient2 apiClient;

    public StorageContainersApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /storage_containers/{uuid}.
     */
    public GetDtoApplianceConfigurationContainerDTO getContainer(String uuid, String projection) throws ApiException {
        if (uuid == null) {
            throw new ApiException("Missing the required parameter 'uuid' when calling getContainer");
        }
        List<Pair> queryParams = new ArrayList<>();
        if (projection != null) {
            queryParams.add(new Pair("projection", projection.toString()));
        }
        Call call = apiClient.buildCall("/storage_containers/" + apiClient.escapeString(uuid), "GET", queryParams, null, null,
                null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetDtoApplianceConfigurationContainerDTO>() {}.getType();
        return apiClient.<GetDtoApplianceConfigurationContainerDTO>execute(call, type).getData();
    }

    /**
     * GET /storage_containers/: the storage containers of the cluster.
     */
    public GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt getStorageContainers() throws ApiException {
        Call call = apiClient.buildCall("/storage_containers/", "GET", null, null, null, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt>() {}.getType();
        return apiClient.<GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt>execute(call, type).getData();
    }
}
