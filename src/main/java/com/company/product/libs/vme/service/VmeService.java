package com.company.product.libs.vme.service;

import com.company.product.libs.vme.exception.AccessForbiddenException;
import com.company.product.libs.vme.exception.AuthInvalidException;
import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.exception.VmeConnectionTimeoutException;
import com.company.product.libs.vme.exception.VmeNotFoundException;
import com.company.product.libs.vme.model.*;
import com.company.product.utils.net.HttpUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.net.ssl.SSLContext;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A client of the REST API (/api) of a VME manager. It signs in with the user's name and password
 * (OAuth password grant of the morph-api client) and sends the bearer token with each call. The
 * manager serves a self-signed certificate by default, so the certificate is not checked.
 */
public class VmeService implements AutoCloseable {

    private static final int PAGE_SIZE = 100;
    private static final Duration TIMEOUT = Duration.ofMinutes(2);

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final String baseUrl;
    private final HttpClient client;
    private String accessToken;

    /** With a proxy, the calls go through it; null connects directly. */
    public VmeService(String host, int port, String username, String password, Proxy proxy) throws Exception {
        this.baseUrl = "https://" + host + ":" + port;
        SSLContext sslContext = HttpUtils.trustAllSslContext();
        HttpClient.Builder builder = HttpClient.newBuilder().sslContext(sslContext).connectTimeout(Duration.ofSeconds(30));
        if (proxy != null && proxy.address() instanceof InetSocketAddress) {
            builder.proxy(ProxySelector.of((InetSocketAddress) proxy.address()));
        }
        this.client = builder.build();
        String form = "username=" + enc(username) + "&password=" + enc(password);
        JsonNode token = send("POST", "/oauth/token?grant_type=password&scope=write&client_id=morph-api", form,
                "application/x-www-form-urlencoded");
        this.accessToken = token.path("access_token").asText(null);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private JsonNode send(String method, String path, String body, String contentType) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(TIMEOUT).header("Accept", "application/json");
        if (accessToken != null) {
            b.header("Authorization", "Bearer " + accessToken);
        }
        if (body != null) {
            b.header("Content-Type", contentType).method(method, HttpRequest.BodyPublishers.ofString(body));
        } else {
            b.method(method, HttpRequest.BodyPublishers.noBody());
        }
        HttpResponse<String> response;
        try {
            response = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
        } catch (HttpTimeoutException e) {
            throw new VmeConnectionTimeoutException("No answer from " + baseUrl + path, e);
        }
        int code = response.statusCode();
        String message = response.body();
        if (code == 401) {
            throw new AuthInvalidException(message);
        }
        if (code == 403) {
            throw new AccessForbiddenException(message);
        }
        if (code == 404) {
            throw new VmeNotFoundException(method + " " + path + ": " + message);
        }
        if (code < 200 || code >= 300) {
            throw new HttpException(code, method + " " + path + " failed (" + code + "): " + message);
        }
        return message == null || message.isEmpty() ? mapper.createObjectNode() : mapper.readTree(message);
    }

    private JsonNode get(String path) throws Exception {
        return send("GET", path, null, null);
    }

    private JsonNode post(String path, JsonNode body) throws Exception {
        return send("POST", path, body.toString(), "application/json");
    }

    private <T> T convert(JsonNode node, Class<T> type) {
        return node == null || node.isMissingNode() || node.isNull() ? null : mapper.convertValue(node, type);
    }

    /** Reads every page of a list call. */
    private <T> List<T> listAll(String path, String field, Class<T> type) throws Exception {
        List<T> result = new ArrayList<>();
        String sep = path.contains("?") ? "&" : "?";
        for (int offset = 0; ; offset += PAGE_SIZE) {
            JsonNode page = get(path + sep + "max=" + PAGE_SIZE + "&offset=" + offset).path(field);
            for (JsonNode item : page) {
                result.add(mapper.convertValue(item, type));
            }
            if (page.size() < PAGE_SIZE) {
                return result;
            }
        }
    }

    public void apiDelete(String path) throws Exception {
        send("DELETE", path, null, null);
    }

    public String getApplianceVersion() throws Exception {
        return get("/api/ping").path("buildVersion").asText(null);
    }

    public ApplianceSettingsDto getApplianceSettings() throws Exception {
        return convert(get("/api/appliance-settings").path("applianceSettings"), ApplianceSettingsDto.class);
    }

    public LicenseDto getLicense() throws Exception {
        return convert(get("/api/license").path("license"), LicenseDto.class);
    }

    public ListZonesResponse listZones() throws Exception {
        return new ListZonesResponse().setZones(listAll("/api/zones", "zones", ZoneDto.class));
    }

    public ZoneDto getZone(Long zoneId) throws Exception {
        return convert(get("/api/zones/" + zoneId).path("zone"), ZoneDto.class);
    }

    public ListGroupsResponse listGroups() throws Exception {
        return new ListGroupsResponse().setGroups(listAll("/api/groups", "groups", GroupDto.class));
    }

    public ListClustersResponse listClusters(Long zoneId) throws Exception {
        return new ListClustersResponse().setClusters(listAll("/api/clusters?zoneId=" + zoneId, "clusters", ClusterDto.class));
    }

    /** The full detail of one cluster, or null when the answer has none. */
    public ClusterDto getCluster(Long clusterId) throws Exception {
        return convert(get("/api/clusters/" + clusterId).path("cluster"), ClusterDto.class);
    }

    public ListDataStoresResponse listDataStores(Long zoneId) throws Exception {
        return new ListDataStoresResponse().setDatastores(listAll("/api/zones/" + zoneId + "/data-stores", "datastores", DataStoreDto.class));
    }

    public ListNetworksResponse listNetworks(Long zoneId) throws Exception {
        return new ListNetworksResponse().setNetworks(listAll("/api/networks?zoneId=" + zoneId, "networks", NetworkDto.class));
    }

    /** Every server, of one zone or, with a null zone, of all. */
    public List<ServerDto> listAllServers(Long zoneId) throws Exception {
        return listAll(zoneId == null ? "/api/servers" : "/api/servers?zoneId=" + zoneId, "servers", ServerDto.class);
    }

    /** Every server of a zone; the servers are listed, then read in full with that many threads. */
    public List<ServerDto> listAllServers(Long zoneId, int parallelism) throws Exception {
        List<ServerDto> listed = listAllServers(zoneId);
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, parallelism));
        try {
            List<Future<ServerDto>> futures = new ArrayList<>(listed.size());
            for (ServerDto server : listed) {
                futures.add(executor.submit(() -> getServer(server.getId())));
            }
            List<ServerDto> result = new ArrayList<>(futures.size());
            for (Future<ServerDto> future : futures) {
                result.add(future.get());
            }
            return result;
        } finally {
            executor.shutdownNow();
        }
    }

    public List<ServerDto> listHypervisorHosts(Long zoneId) throws Exception {
        List<ServerDto> hosts = new ArrayList<>();
        for (ServerDto server : listAllServers(zoneId)) {
            if (server.getComputeServerType() != null && server.getComputeServerType().getCode() != null
                    && server.getComputeServerType().getCode().toLowerCase().contains("hypervisor")) {
                hosts.add(server);
            }
        }
        return hosts;
    }

    public ServerDto getServer(Long serverId) throws Exception {
        return convert(get("/api/servers/" + serverId).path("server"), ServerDto.class);
    }

    public InstanceDto getInstance(Long instanceId) throws Exception {
        return convert(get("/api/instances/" + instanceId).path("instance"), InstanceDto.class);
    }

    /** Creates a shell script task and gives its id. */
    public long createInlineScriptTask(String name, String script) throws Exception {
        ObjectNode body = mapper.createObjectNode();
        ObjectNode task = body.putObject("task").put("name", name);
        task.putObject("taskType").put("code", "script");
        task.putObject("taskOptions").put("script", script);
        task.put("executeTarget", "resource");
        return post("/api/tasks", body).path("task").path("id").asLong();
    }

    /** Runs the task on a server and gives the id of the job execution. */
    public long executeTaskOnServer(long taskId, long serverId) throws Exception {
        ObjectNode body = mapper.createObjectNode();
        ObjectNode job = body.putObject("job");
        job.put("targetType", "server");
        job.putArray("servers").add(serverId);
        return post("/api/tasks/" + taskId + "/execute", body).path("jobExecution").path("id").asLong();
    }

    public void deleteTask(long taskId) throws Exception {
        apiDelete("/api/tasks/" + taskId);
    }

    public VmeTaskExecutionResult getTaskExecution(long jobExecutionId) throws Exception {
        JsonNode execution = get("/api/job-executions/" + jobExecutionId).path("jobExecution");
        String status = execution.path("status").asText("");
        JsonNode process = execution.path("process");
        String output = process.path("output").asText(null);
        String error = process.path("error").asText(null);
        VmeTaskExecutionResult.State state;
        switch (status.toLowerCase()) {
            case "complete":
            case "completed":
            case "success":
                state = VmeTaskExecutionResult.State.SUCCESS;
                break;
            case "failed":
            case "error":
            case "cancelled":
                state = VmeTaskExecutionResult.State.FAILED;
                break;
            default:
                state = VmeTaskExecutionResult.State.RUNNING;
                break;
        }
        return new VmeTaskExecutionResult(state, status, output, error, execution.path("statusMessage").asText(null));
    }

    @Override
    public void close() {
        accessToken = null;
    }
}
