// Stand-in for the Nutanix Prism v2 REST client runtime (nutanix.v2), which no package registry serves.
package nutanix.v2;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import nutanix.v2.auth.HttpBasicAuth;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client of the Prism REST API: builds each request from a path, method, parameters and body
 * object, sends it with OkHttp and decodes the JSON answer with Gson (snake_case field names).
 */
public class ApiClient2 implements Closeable {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private String basePath = "https://localhost:9440/PrismGateway/services/rest/v2.0";
    private final Map<String, String> defaultHeaderMap = new HashMap<>();
    private final Map<String, HttpBasicAuth> authentications = new HashMap<>();
    private final OkHttpClient httpClient;
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * @param connectTimeout connect timeout in milliseconds
     * @param readTimeout read timeout in milliseconds
     * @param writeTimeout write timeout in milliseconds
     * @param verifyingSsl false accepts any server certificate and host name (Prism ships a self-signed one)
     */
    public ApiClient2(int connectTimeout, int readTimeout, int writeTimeout, boolean verifyingSsl) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        if (!verifyingSsl) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier((hostname, session) -> true);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        httpClient = builder.build();
        defaultHeaderMap.put("Accept", "application/json");
    }

    public String getBasePath() {
        return basePath;
    }

    public ApiClient2 setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * Authentications by name; the API classes apply the one named "basic".
     */
    public Map<String, HttpBasicAuth> getAuthentications() {
        return authentications;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Escapes a path segment.
     */
    public String escapeString(String str) {
        try {
            return URLEncoder.encode(str, StandardCharsets.UTF_8.name()).replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * Builds the call of one request. The body object is sent as JSON; form parameters, when
     * given and no body is, as a URL-encoded form.
     */
    public Call buildCall(String path,
                          String method,
                          List<Pair> queryParams,
                          List<Pair> collectionQueryParams,
                          Object body,
                          Map<String, String> headerParams,
                          Map<String, Object> formParams,
                          String[] authNames,
                          ProgressRequestBody.ProgressRequestListener progressRequestListener) throws ApiException {
        Map<String, String> headers = new HashMap<>(defaultHeaderMap);
        if (headerParams != null) {
            headers.putAll(headerParams);
        }
        if (authNames != null) {
            for (String authName : authNames) {
                HttpBasicAuth auth = authentications.get(authName);
                if (auth == null) {
                    throw new ApiException("Authentication undefined: " + authName);
                }
                auth.applyToParams(headers);
            }
        }

        HttpUrl base = HttpUrl.parse(basePath + path);
        if (base == null) {
            throw new ApiException("Invalid URL: " + basePath + path);
        }
        HttpUrl.Builder url = base.newBuilder();
        addQuery(url, queryParams);
        addQuery(url, collectionQueryParams);

        RequestBody requestBody = null;
        if (body != null) {
            requestBody = RequestBody.create(body instanceof String ? (String) body : gson.toJson(body), JSON);
        } else if (formParams != null && !formParams.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            formParams.forEach((key, value) -> form.add(key, String.valueOf(value)));
            requestBody = form.build();
        } else if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
            requestBody = RequestBody.create(new byte[0], JSON);
        }
        if (requestBody != null && progressRequestListener != null) {
            requestBody = new ProgressRequestBody(requestBody, progressRequestListener);
        }

        Request.Builder request = new Request.Builder().url(url.build()).method(method, requestBody);
        headers.forEach(request::header);
        return httpClient.newCall(request.build());
    }

    private static void addQuery(HttpUrl.Builder url, List<Pair> params) {
        if (params == null) {
            return;
        }
        for (Pair param : params) {
            if (param.getValue() != null) {
                url.addQueryParameter(param.getName(), param.getValue());
            }
        }
    }

    /**
     * Runs the call and decodes its answer to {@code returnType} (null for none).
     */
    public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
        try (Response response = call.execute()) {
            T data = handleResponse(response, returnType);
            return new ApiResponse<>(response.code(), response.headers().toMultimap(), data);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Runs the call in the background and hands its outcome to the callback.
     */
    public <T> void executeAsync(Call call, final Type returnType, final ApiCallback<T> callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(new ApiException(e), 0, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (response) {
                    T result;
                    try {
                        result = handleResponse(response, returnType);
                    } catch (ApiException e) {
                        callback.onFailure(e, response.code(), response.headers().toMultimap());
                        return;
                    }
                    callback.onSuccess(result, response.code(), response.headers().toMultimap());
                }
            }
        });
    }

    private <T> T handleResponse(Response response, Type returnType) throws ApiException {
        String body;
        try (ResponseBody responseBody = response.body()) {
            body = responseBody == null ? null : responseBody.string();
        } catch (IOException e) {
            throw new ApiException(response.message(), response.code(), response.headers().toMultimap(), null);
        }
        if (!response.isSuccessful()) {
            throw new ApiException(response.message(), response.code(), response.headers().toMultimap(), body);
        }
        if (returnType == null || response.code() == 204 || body == null || body.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(body, returnType);
        } catch (JsonParseException e) {
            throw new ApiException(e.getMessage(), response.code(), response.headers().toMultimap(), body);
        }
    }

    /**
     * Releases the connections and threads of the HTTP client.
     */
    @Override
    public void close() {
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
    }
}
