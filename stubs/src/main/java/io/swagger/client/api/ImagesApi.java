// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.api;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.CreateDtoAcropolisImageSpecDTO;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt;
import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;
import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.ProgressRequestBody;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Prism v2 calls on /images.
 */
public class ImagesApi {
    private static final String[] AUTH_NAMES = new String[]{"basic"};
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    private final ApiClient2 apiClient;

    public ImagesApi(ApiClient2 apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /images/.
     */
    public GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt getImages() throws ApiException {
        Call call = apiClient.buildCall("/images/", "GET", null, null, null, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt>() {}.getType();
        return apiClient.<GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt>execute(call, type).getData();
    }

    /**
     * GET /images/{uuid}.
     */
    public GetDtoAcropolisImageInfoDTO getImage(String uuid) throws ApiException {
        if (uuid == null) {
            throw new ApiException("Missing the required parameter 'uuid' when calling getImage");
        }
        Call call = apiClient.buildCall("/images/" + apiClient.escapeString(uuid), "GET", null, null, null, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<GetDtoAcropolisImageInfoDTO>() {}.getType();
        return apiClient.<GetDtoAcropolisImageInfoDTO>execute(call, type).getData();
    }

    /**
     * POST /images/; answers the task that creates the image.
     */
    public CreateDtoAcropolisReturnValueDTOTaskIdDTO createImage(CreateDtoAcropolisImageSpecDTO body) throws ApiException {
        Call call = apiClient.buildCall("/images/", "POST", null, null, body, null, null, AUTH_NAMES, null);
        Type type = new TypeToken<CreateDtoAcropolisReturnValueDTOTaskIdDTO>() {}.getType();
        return apiClient.<CreateDtoAcropolisReturnValueDTOTaskIdDTO>execute(call, type).getData();
    }

    /**
     * PUT /images/{uuid}/upload with the file as the body, stored in the container; answers the
     * task that stores the upload.
     */
    public CreateDtoAcropolisReturnValueDTOTaskIdDTO uploadImage(String uuid, String storageContainerUuid, File file,
                                                               ProgressRequestBody.ProgressRequestListener progressListener) throws ApiException {
        if (uuid == null || file == null) {
            throw new ApiException("Missing the required parameter 'uuid' or 'file' when calling uploadImage");
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Nutanix-Destination-Container", storageContainerUuid);
        Call template = apiClient.buildCall("/images/" + apiClient.escapeString(uuid) + "/upload", "PUT", null, null, null, headers,
                null, AUTH_NAMES, null);
        RequestBody body = RequestBody.create(file, OCTET_STREAM);
        if (progressListener != null) {
            body = new ProgressRequestBody(body, progressListener);
        }
        Request request = template.request().newBuilder().put(body).build();
        Call call = apiClient.getHttpClient().newCall(request);
        Type type = new TypeToken<CreateDtoAcropolisReturnValueDTOTaskIdDTO>() {}.getType();
        return apiClient.<CreateDtoAcropolisReturnValueDTOTaskIdDTO>execute(call, type).getData();
    }
}
