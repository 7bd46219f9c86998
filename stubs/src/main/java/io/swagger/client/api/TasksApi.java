// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.api;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.GetDtoErgonTaskDTO;
import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.Pair;
import okhttp3.Call;

/**
 * Prism v2 calls on /tasks.
 */
public class TasksApi {
    private static final String[] AUTH_NAMES = new String[]{"basic"};

    private final ApiClient2 apiClient;

    public TasksApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /tasks/{uuid}.
     */
    public GetDtoErgonTaskDTO getTask(String uuid, Boolean includeSubtasksInfo) throws ApiException {
        if (uuid == null) {
            throw new ApiException("Missing the required parameter 'uuid' when calling getTask");
        }
        List<Pair> queryParams = new ArrayList<>();
        if (includeSubtasksInfo != null) {
            queryParams.add(new Pair("include_subtasks_info", includeSubtasksInfo.toString()));
        }
        Call call = apiClient.buildCall("/tasks/" + apiClient.escapeString(uuid), "GET", queryParams, null, null,
                null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetDtoErgonTaskDTO>() {}.getType();
        return apiClient.<GetDtoErgonTaskDTO>execute(call, type).getData();
    }
}
