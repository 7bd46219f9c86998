package com.company.product.libs.proxmox.service;

import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.*;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.utils.net.HttpUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A client of the Proxmox VE REST API (/api2/json) of one host, signed in with an API token or
 * with a user name and password (ticket). Proxmox hosts serve a self-signed certificate by default,
 * so the certificate is not checked. The proxy transporter of the host is taken as callers give it,
 * but the calls go to the host directly: relaying HTTP through a transporter is done by the
 * transporter's own protocol, which this client does not speak.
 */
public class ProxmoxService implements AutoCloseable {

    private static final Pattern DISK_KEY = Pattern.compile("(ide|sata|scsi|virtio|efidisk|tpmstate)\\d+");
    private static final Pattern NIC_KEY = Pattern.compile("net\\d+");
    private static final Pattern SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?)([KMGT]?)");
    private static final Duration TIMEOUT = Duration.ofMinutes(2);

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final String baseUrl;
    private final HttpClient client;
    private String apiToken;
    private String ticket;
    private String csrfToken;

    public ProxmoxService(String host, int port, String apiToken, ProxyTransporterHostInfo proxyHostInfo) throws ProxmoxException {
        this.baseUrl = "https://" + host + ":" + port + "/api2/json";
        this.client = createClient();
        this.apiToken = apiToken;
    }

    public ProxmoxService(String host, int port, String username, String password, ProxyTransporterHostInfo proxyHostInfo) throws ProxmoxException {
        this.baseUrl = "https://" + host + ":" + port + "/api2/json";
        this.client = createClient();
        login(username, password);
    }

    private static HttpClient createClient() throws ProxmoxException {
        try {
            SSLContext sslContext = HttpUtils.trustAllSslContext();
            return HttpClient.newBuilder().sslContext(sslContext).connectTimeout(Duration.ofSeconds(30)).build();
        } catch (Exception e) {
            throw new ProxmoxException(e);
        }
    }

    private void login(String username, String password) throws ProxmoxException {
        String user = username.contains("@") ? username : username + "@pam";
        JsonNode data = call("POST", "/access/ticket", form("username", user, "password", password));
        ticket = data.path("ticket").asText(null);
        csrfToken = data.path("CSRFPreventionToken").asText(null);
    }

    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(enc(pairs[i])).append('=').append(enc(pairs[i + 1]));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Turns a JSON object of parameters into a form body. */
    private String jsonToForm(String json) throws ProxmoxException {
        try {
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<String, JsonNode>> it = mapper.readTree(json).fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(enc(e.getKey())).append('=').append(enc(e.getValue().asText()));
            }
            return sb.toString();
        } catch (IOException e) {
            throw new ProxmoxException(e);
        }
    }

    private ProxmoxHttpResponse send(String method, String path, String body) throws ProxmoxException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(TIMEOUT);
        if (apiToken != null) {
            b.header("Authorization", "PVEAPIToken=" + apiToken);
        } else if (ticket != null) {
            b.header("Cookie", "PVEAuthCookie=" + ticket);
            if (!"GET".equals(method)) {
                b.header("CSRFPreventionToken", csrfToken);
            }
        }
        if (body != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded");
            b.method(method, HttpRequest.BodyPublishers.ofString(body));
        } else {
            b.method(method, HttpRequest.BodyPublishers.noBody());
        }
        try {
            HttpResponse<String> response = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
            String reason = response.body();
            try {
                JsonNode node = mapper.readTree(response.body());
                if (node != null && node.hasNonNull("message")) {
                    reason = node.get("message").asText();
                } else if (node != null && node.hasNonNull("errors")) {
                    reason = node.get("errors").toString();
                }
            } catch (IOException ignored) {
                // the body is not JSON: the reason is the body itself
            }
            return new ProxmoxHttpResponse(response.statusCode(), reason == null ? "" : reason, response.body());
        } catch (IOException e) {
            throw new ProxmoxException("Cannot reach " + baseUrl + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ProxmoxException(e);
        }
    }

    private JsonNode call(String method, String path, String body) throws ProxmoxException {
        ProxmoxHttpResponse response = send(method, path, body);
        int code = response.getStatusCode();
        if (code == 401) {
            throw new AuthInvalidException(response.getReason());
        }
        if (code == 403) {
            throw new ProxmoxException(response.getReason(), new AccessForbiddenException(response.getReason()));
        }
        if (code == 500 && response.getReason() != null && response.getReason().contains("hostname lookup")) {
            // the node named in the path is not part of the cluster
            throw new InvalidTargetHostException(response.getReason());
        }
        if (isErrorCode(code)) {
            throw new ProxmoxException(method + " " + path + " failed (" + code + "): " + response.getReason());
        }
        try {
            return mapper.readTree(response.getBody()).path("data");
        } catch (IOException e) {
            throw new ProxmoxException("Not a Proxmox VE API answer from " + baseUrl, e);
        }
    }

    private JsonNode get(String path) throws ProxmoxException {
        return call("GET", path, null);
    }

    /** A GET whose 404 or "does not exist" answer means the object is gone. */
    private JsonNode getExisting(String path) throws ProxmoxException, ProxmoxNotFoundException {
        ProxmoxHttpResponse response = send("GET", path, null);
        if (response.getStatusCode() == 404 || (response.getStatusCode() == 500
                && response.getReason() != null && response.getReason().contains("does not exist"))) {
            throw new ProxmoxNotFoundException(response.getReason());
        }
        return call("GET", path, null);
    }

    private <T> T convert(JsonNode node, Class<T> type) {
        return node == null || node.isMissingNode() || node.isNull() ? null : mapper.convertValue(node, type);
    }

    private <T> List<T> convertList(JsonNode node, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (node != null && node.isArray()) {
            for (JsonNode item : node) {
                list.add(mapper.convertValue(item, type));
            }
        }
        return list;
    }

    private TaskResponse task(String method, String path, String body) throws ProxmoxException {
        ProxmoxHttpResponse response = send(method, path, body);
        if (isErrorCode(response.getStatusCode())) {
            return new TaskResponse(null, false, response.getReason());
        }
        try {
            JsonNode data = mapper.readTree(response.getBody()).path("data");
            return new TaskResponse(data.isTextual() ? data.asText() : null, true, response.getReason());
        } catch (IOException e) {
            throw new ProxmoxException(e);
        }
    }

    private static String vmPath(String node, Object vmId) {
        return "/nodes/" + enc(node) + "/qemu/" + vmId;
    }

    public boolean isErrorCode(int statusCode) {
        return statusCode < 200 || statusCode >= 300;
    }

    public GetVersionResponse getVersion() throws ProxmoxException {
        return convert(get("/version"), GetVersionResponse.class);
    }

    public GetVersionResponse getNodeVersion(String node) throws ProxmoxException {
        return convert(get("/nodes/" + enc(node) + "/version"), GetVersionResponse.class);
    }

    /** The cluster entry of /cluster/status; a standalone host has none. */
    public ClusterResponse getCluster() throws ProxmoxException {
        for (JsonNode item : get("/cluster/status")) {
            if ("cluster".equals(item.path("type").asText())) {
                return new ClusterResponse(convert(item, Cluster.class));
            }
        }
        return new ClusterResponse(null);
    }

    public GetClusterResourceVmsResponse getClusterResourceVms() throws ProxmoxException {
        List<VirtualMachineConfig> vms = new ArrayList<>();
        for (JsonNode item : get("/cluster/resources?type=vm")) {
            if (!"qemu".equals(item.path("type").asText())) {
                continue;
            }
            vms.add(new VirtualMachineConfig().setVmId(item.path("vmid").asLong()).setName(item.path("name").asText(null))
                    .setNode(item.path("node").asText(null)).setStatus(item.path("status").asText(null))
                    .setTemplate(item.path("template").asInt()));
        }
        return new GetClusterResourceVmsResponse(vms);
    }

    public GetNodesResponse getNodes() throws ProxmoxException {
        return new GetNodesResponse(convertList(get("/nodes"), Node.class));
    }

    public GetNodeResponse getNode(GetNodeRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        for (Node node : convertList(get("/nodes"), Node.class)) {
            if (request.getNode().equals(node.getNode())) {
                return new GetNodeResponse(node);
            }
        }
        throw new ProxmoxNotFoundException("Node " + request.getNode() + " not found");
    }

    /** CPU and memory figures from /nodes/{node}/status; figures the node does not report stay null. */
    public NodeStatus getNodeStatus(String node) throws ProxmoxException {
        JsonNode data = get("/nodes/" + enc(node) + "/status");
        JsonNode cpu = data.path("cpuinfo");
        JsonNode memory = data.path("memory");
        return new NodeStatus(
                cpu.hasNonNull("cores") ? cpu.get("cores").asInt() : null,
                cpu.hasNonNull("sockets") ? cpu.get("sockets").asInt() : null,
                memory.hasNonNull("total") ? memory.get("total").asLong() : null);
    }

    public GetPoolsResponse getPools() throws ProxmoxException {
        return new GetPoolsResponse(convertList(get("/pools"), Pool.class));
    }

    public Pool getPool(GetPoolRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        JsonNode data = getExisting("/pools/" + enc(request.getPoolId()));
        Pool pool = convert(data, Pool.class);
        pool.setPoolId(request.getPoolId());
        return pool;
    }

    public GetSdnVnetsResponse getSdnVnets() throws ProxmoxException {
        return new GetSdnVnetsResponse(convertList(get("/cluster/sdn/vnets"), SdnVnet.class));
    }

    public GetNetworksResponse getNetworks(GetNetworksRequest request) throws ProxmoxException {
        return new GetNetworksResponse(convertList(get("/nodes/" + enc(request.getNode()) + "/network?type=bridge"), NetWork.class));
    }

    public GetNetworksResponse getNetworksAnyBridge(GetNetworksRequest request) throws ProxmoxException {
        return new GetNetworksResponse(convertList(get("/nodes/" + enc(request.getNode()) + "/network?type=any_bridge"), NetWork.class));
    }

    /** A 403 answer comes as AccessForbiddenException, so that callers can tell it from a missing network. */
    public NetWork getNetwork(GetNetworkRequest request) throws ProxmoxException, ProxmoxNotFoundException, AccessForbiddenException {
        try {
            NetWork network = convert(getExisting("/nodes/" + enc(request.getNode()) + "/network/" + enc(request.getIface())), NetWork.class);
            network.setIFace(request.getIface());
            return network;
        } catch (ProxmoxException e) {
            if (e.getCause() instanceof AccessForbiddenException) {
                throw (AccessForbiddenException) e.getCause();
            }
            throw e;
        }
    }

    public GetStoragesResponse getStorages(GetStoragesRequest request) throws ProxmoxException {
        return new GetStoragesResponse(convertList(get("/nodes/" + enc(request.getNode()) + "/storage"), Storage.class));
    }

    public GetStorageResponse getStorage(GetStorageRequest request) throws ProxmoxException, ProxmoxNotFoundException {
        for (Storage storage : convertList(get("/nodes/" + enc(request.getNode()) + "/storage"), Storage.class)) {
            if (request.getStorage().equals(storage.getStorage())) {
                return new GetStorageResponse(storage);
            }
        }
        throw new ProxmoxNotFoundException("Storage " + request.getStorage() + " not found on " + request.getNode());
    }

    /** The datacenter-wide config of a storage (/storage/{storage}). */
    public Storage getStorageConfig(String storage) throws ProxmoxException, ProxmoxNotFoundException {
        return convert(getExisting("/storage/" + enc(storage)), Storage.class);
    }

    public void deleteStorage(String storage) throws ProxmoxException {
        call("DELETE", "/storage/" + enc(storage), null);
    }

    public GetVirtualMachinesResponse getVirtualMachines(GetVirtualMachinesRequest request) throws ProxmoxException {
        return new GetVirtualMachinesResponse(convertList(
                get("/nodes/" + enc(request.getNode()) + "/qemu?full=" + (request.isFull() ? 1 : 0)), VirtualMachine.class));
    }

    /** The config of a VM with its disks and NICs parsed, and its status and UUID (smbios1). */
    public GetVirtualMachineConfigResponse getVirtualMachineConfig(GetVirtualMachineConfigRequest request)
            throws ProxmoxException, ProxmoxNotFoundException {
        String path = vmPath(request.getNode(), request.getVmId());
        JsonNode config = getExisting(path + "/config");
        JsonNode status = get(path + "/status/current");
        VirtualMachineConfig vm = new VirtualMachineConfig().setVmId(request.getVmId()).setNode(request.getNode())
                .setName(config.path("name").asText(null)).setLock(config.path("lock").asText(null))
                .setOsType(config.path("ostype").asText(null)).setCores(config.path("cores").asInt(1))
                .setSockets(config.path("sockets").asInt(1))
                .setMemory(config.has("memory") ? config.path("memory").asLong() : null)
                .setTemplate(config.path("template").asInt(0)).setAgent(config.path("agent").asText(null))
                .setStatus(status.path("status").asText(null));
        String smbios = config.path("smbios1").asText("");
        vm.setSmbios1(smbios.isEmpty() ? null : smbios);
        for (String part : smbios.split(",")) {
            if (part.startsWith("uuid=")) {
                vm.setUuid(part.substring("uuid=".length()));
            }
        }
        List<VirtualDisk> disks = new ArrayList<>();
        List<VirtualNic> nics = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> it = config.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (DISK_KEY.matcher(e.getKey()).matches()) {
                disks.add(parseDisk(e.getKey(), e.getValue().asText()));
            } else if (NIC_KEY.matcher(e.getKey()).matches()) {
                nics.add(parseNic(e.getKey(), e.getValue().asText()));
            }
        }
        return new GetVirtualMachineConfigResponse(vm.setDisks(disks).setNetworks(nics));
    }

    private static VirtualDisk parseDisk(String name, String value) {
        String[] parts = value.split(",");
        VirtualDisk disk = new VirtualDisk().setName(name).setUuid(parts[0]).setStorage(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            switch (kv[0]) {
                case "size":
                    disk.setSize(toKb(kv[1]));
                    break;
                case "media":
                    disk.setMedia(kv[1]);
                    break;
                case "format":
                    disk.setFormat(kv[1]);
                    break;
                default:
                    break;
            }
        }
        return disk;
    }

    /** A size such as 32G or 512M in KB. */
    private static Long toKb(String size) {
        Matcher m = SIZE.matcher(size);
        if (!m.matches()) {
            return null;
        }
        double value = Double.parseDouble(m.group(1));
        switch (m.group(2)) {
            case "T":
                value *= 1024d * 1024 * 1024;
                break;
            case "G":
                value *= 1024d * 1024;
                break;
            case "M":
                value *= 1024d;
                break;
            case "K":
                break;
            default:
                value /= 1024d;
                break;
        }
        return (long) value;
    }

    private static VirtualNic parseNic(String name, String value) {
        VirtualNic nic = new VirtualNic().setName(name);
        for (String part : value.split(",")) {
            String[] kv = part.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            switch (kv[0]) {
                case "bridge":
                    nic.setBridge(kv[1]);
                    break;
                case "firewall":
                    nic.setFirewall(kv[1]);
                    break;
                case "link_down":
                    nic.setLinkDown(kv[1]);
                    break;
                case "mtu":
                    nic.setMtu(kv[1]);
                    break;
                case "queues":
                    nic.setQueues(kv[1]);
                    break;
                case "rate":
                    nic.setRate(kv[1]);
                    break;
                case "tag":
                    nic.setTag(kv[1]);
                    break;
                case "macaddr":
                    nic.setMac(kv[1]);
                    break;
                default:
                    // the model, e.g. virtio=BC:24:11:00:00:01
                    nic.setUuid(part);
                    nic.setModel(kv[0]);
                    nic.setMac(kv[1]);
                    break;
            }
        }
        return nic;
    }

    public void updateVirtualMachine(String node, String vmId, String config) throws ProxmoxException {
        call("PUT", vmPath(node, vmId) + "/config", jsonToForm(config));
    }

    public TaskResponse powerOnVm(VirtualMachineRequest request) throws ProxmoxException {
        return task("POST", vmPath(request.getNode(), request.getVmId()) + "/status/start", "");
    }

    public TaskResponse powerOffVm(VirtualMachineRequest request) throws ProxmoxException {
        return task("POST", vmPath(request.getNode(), request.getVmId()) + "/status/stop", "");
    }

    public TaskResponse shutdownVm(VirtualMachineRequest request, int timeoutSeconds, boolean forceStop) throws ProxmoxException {
        return task("POST", vmPath(request.getNode(), request.getVmId()) + "/status/shutdown",
                form("timeout", String.valueOf(timeoutSeconds), "forceStop", forceStop ? "1" : "0"));
    }

    public TaskResponse unLockVm(VirtualMachineRequest request) throws ProxmoxException {
        return task("PUT", vmPath(request.getNode(), request.getVmId()) + "/config", form("delete", "lock", "skiplock", "1"));
    }

    public TaskResponse destroyVm(VirtualMachineRequest request, boolean purge, boolean destroyUnreferencedDisks) throws ProxmoxException {
        return task("DELETE", vmPath(request.getNode(), request.getVmId()) + "?purge=" + (purge ? 1 : 0)
                + "&destroy-unreferenced-disks=" + (destroyUnreferencedDisks ? 1 : 0), null);
    }

    public TaskResponse createVmSnapshot(String node, String vmId, String config) throws ProxmoxException {
        return task("POST", vmPath(node, vmId) + "/snapshot", jsonToForm(config));
    }

    public TaskResponse rollbackVmToSnapshot(String node, String vmId, String snapshotId, String config) throws ProxmoxException {
        return task("POST", vmPath(node, vmId) + "/snapshot/" + enc(snapshotId) + "/rollback", jsonToForm(config));
    }

    public TaskResponse deleteVmSnapshot(String node, String vmId, String snapshotId, boolean force) throws ProxmoxException {
        return task("DELETE", vmPath(node, vmId) + "/snapshot/" + enc(snapshotId) + "?force=" + (force ? 1 : 0), null);
    }

    /** The names of the VM's snapshots; the "current" pseudo entry (the running state) is left out. */
    public List<String> getVmSnapshotNames(String node, String vmId) throws ProxmoxException {
        List<String> names = new ArrayList<>();
        for (JsonNode item : get(vmPath(node, vmId) + "/snapshot")) {
            String name = item.path("name").asText(null);
            if (name != null && !"current".equals(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Drops the VM's unusedN config entries, which deletes the disk volumes they reference. */
    public void deleteUnusedVmDisks(String node, String vmId) throws ProxmoxException {
        List<String> unused = new ArrayList<>();
        Iterator<String> keys = get(vmPath(node, vmId) + "/config").fieldNames();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith("unused")) {
                unused.add(key);
            }
        }
        if (!unused.isEmpty()) {
            call("PUT", vmPath(node, vmId) + "/config", form("delete", String.join(",", unused)));
        }
    }

    public TaskStatus getTaskStatus(String node, String upId) throws ProxmoxException {
        return convert(get("/nodes/" + enc(node) + "/tasks/" + enc(upId) + "/status"), TaskStatus.class);
    }

    public List<NodeTask> getActiveVmTasks(String node, String vmId) throws ProxmoxException {
        return convertList(get("/nodes/" + enc(node) + "/tasks?source=active&vmid=" + vmId), NodeTask.class);
    }

    public String executeMonitorCommand(String node, String vmId, String command) throws ProxmoxException {
        return call("POST", vmPath(node, vmId) + "/monitor", form("command", command)).asText(null);
    }

    public ProxmoxHttpResponse qemuGuestAgentStatus(VirtualMachineRequest request) throws ProxmoxException {
        return send("POST", vmPath(request.getNode(), request.getVmId()) + "/agent/ping", "");
    }

    public OsInfo getOsInfo(VirtualMachineRequest request) throws ProxmoxException {
        return convert(get(vmPath(request.getNode(), request.getVmId()) + "/agent/get-osinfo").path("result"), OsInfo.class);
    }

    public GetVirtualMachineNetworkInterfaceResponse getVirtualMachineNetworkInterfaces(GetVirtualMachineNetworkInterfaceRequest request)
            throws ProxmoxException {
        return convert(get(vmPath(request.getNode(), request.getVmId()) + "/agent/network-get-interfaces"),
                GetVirtualMachineNetworkInterfaceResponse.class);
    }

    /** Starts the command in the guest through the agent and gives its pid. */
    public String vmAgentExecuteCommand(String node, String vmId, String[] commands) throws ProxmoxException {
        StringBuilder body = new StringBuilder();
        for (String command : commands) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append("command=").append(enc(command));
        }
        JsonNode data = call("POST", vmPath(node, vmId) + "/agent/exec", body.toString());
        return data.hasNonNull("pid") ? data.get("pid").asText() : null;
    }

    public ExecStatus vmAgentCheckExecutionStatus(String node, String vmId, String pid) throws ProxmoxException {
        return convert(get(vmPath(node, vmId) + "/agent/exec-status?pid=" + enc(pid)), ExecStatus.class);
    }

    /** Reads a guest file; the path comes URL-encoded. */
    public String vmAgentFileRead(String node, String vmId, String encodedPath) throws ProxmoxException {
        return get(vmPath(node, vmId) + "/agent/file-read?file=" + encodedPath).path("content").asText(null);
    }

    public void vmAgentFileWrite(String node, String vmId, String path, String content) throws ProxmoxException {
        ObjectNode params = mapper.createObjectNode().put("file", path).put("content", content).put("encode", 0);
        call("POST", vmPath(node, vmId) + "/agent/file-write", jsonToForm(params.toString()));
    }

    @Override
    public void close() {
        ticket = null;
        csrfToken = null;
        apiToken = null;
    }
}
