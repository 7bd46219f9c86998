// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.api;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt;
import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.Pair;
import okhttp3.Call;

/**
 * Prism v2 calls on /hosts.
 */
public class HostsApi {
    private static final String[] AUTH_NAMES = new String[]{"basic"};

    private final ApiClient2 apiClient;

    public HostsApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /hosts/{uuid}.
     */
    public GetDtoApplianceConfigurationNodeDTO getHost(String uuid, String projection) throws ApiException {
        if (uuid == null) {
            throw new ApiException("Missing the required parameter 'uuid' when calling getHost");
        }
        List<Pair> queryParams = new ArrayList<>();
        if (projection != null) {
            queryParams.add(new Pair("projection", projection.toString()));
        }
        Call call = apiClient.buildCall("/hosts/" + apiClient.escapeString(uuid), "GET", queryParams, null, null,
                null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetDtoApplianceConfigurationNodeDTO>() {}.getType();
        return apiClient.<GetDtoApplianceConfigurationNodeDTO>execute(call, type).getData();
    }

    /**
     * GET /hosts/: the nodes of the cluster.
     */
    public GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt getHosts() throws ApiException {
        Call call = apiClient.buildCall("/hosts/", "GET", null, null, null, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt>() {}.getType();
        return apiClient.<GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt>execute(call, type).getData();
    }
}
