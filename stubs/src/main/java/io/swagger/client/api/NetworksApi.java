// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.api;

import java.lang.reflect.Type;
import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt;
import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import okhttp3.Call;

/**
 * Prism v2 calls on /networks.
 */
public class NetworksApi {
    private static final String[] AUTH_NAMES = new String[]{"basic"};

    private final ApiClient2 apiClient;

    public NetworksApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /networks/{uuid}.
     */
    public GetDtoAcropolisNetworkConfigDTO getNetwork(String uuid) throws ApiException {
        if (uuid == null) {
            throw new ApiException("Missing the required parameter 'uuid' when calling getNetwork");
        }
        Call call = apiClient.buildCall("/networks/" + apiClient.escapeString(uuid), "GET", new ArrayList<>(), null, null,
                null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetDtoAcropolisNetworkConfigDTO>() {}.getType();
        return apiClient.<GetDtoAcropolisNetworkConfigDTO>execute(call, type).getData();
    }

    /**
     * GET /networks/: the networks of the cluster.
     */
    public GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt getNetworks() throws ApiException {
        Call call = apiClient.buildCall("/networks/", "GET", null, null, null, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt>() {}.getType();
        return apiClient.<GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt>execute(call, type).getData();
    }
}
