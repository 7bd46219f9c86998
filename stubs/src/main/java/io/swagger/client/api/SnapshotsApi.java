// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.api;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.GetBaseEntityCollectionltgetDtoUhuraSnapshotInfoDTOgt;
import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.Pair;
import okhttp3.Call;

/**
 * Prism v2 calls on /snapshots.
 */
public class SnapshotsApi {
    private static final String[] AUTH_NAMES = new String[]{"basic"};

    private final ApiClient2 apiClient;

    public SnapshotsApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /snapshots/?vm_uuid={vmUuid}.
     */
    public GetBaseEntityCollectionltgetDtoUhuraSnapshotInfoDTOgt getSnapshots(String vmUuid) throws ApiException {
        List<Pair> queryParams = new ArrayList<>();
        if (vmUuid != null) {
            queryParams.add(new Pair("vm_uuid", vmUuid));
        }
        Call call = apiClient.buildCall("/snapshots/", "GET", queryParams, null, null,
                null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetBaseEntityCollectionltgetDtoUhuraSnapshotInfoDTOgt>() {}.getType();
        return apiClient.<GetBaseEntityCollectionltgetDtoUhuraSnapshotInfoDTOgt>execute(call, type).getData();
    }
}
