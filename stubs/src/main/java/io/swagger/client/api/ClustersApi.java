// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.api;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.Pair;
import okhttp3.Call;

/**
 * Prism v2 calls on /clusters.
 */
public class ClustersApi {
    private static final String[] AUTH_NAMES = new String[]{"basic"};

    private final ApiClient2 apiClient;

    public ClustersApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /clusters/{uuid}.
     */
    public GetDtoApplianceConfigurationClusterDTO getCluster(String uuid, String projection) throws ApiException {
        if (uuid == null) {
            throw new ApiException("Missing the required parameter 'uuid' when calling getCluster");
        }
        List<Pair> queryParams = new ArrayList<>();
        if (projection != null) {
            queryParams.add(new Pair("projection", projection.toString()));
        }
        Call call = apiClient.buildCall("/clusters/" + apiClient.escapeString(uuid), "GET", queryParams, null, null,
                null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetDtoApplianceConfigurationClusterDTO>() {}.getType();
        return apiClient.<GetDtoApplianceConfigurationClusterDTO>execute(call, type).getData();
    }

    /**
     * GET /cluster: the cluster that Prism serves.
     */
    public GetDtoApplianceConfigurationClusterDTO getCluster() throws ApiException {
        Call call = apiClient.buildCall("/cluster", "GET", null, null, null, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetDtoApplianceConfigurationClusterDTO>() {}.getType();
        return apiClient.<GetDtoApplianceConfigurationClusterDTO>execute(call, type).getData();
    }
}
