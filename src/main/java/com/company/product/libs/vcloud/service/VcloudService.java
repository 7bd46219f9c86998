package com.company.product.libs.vcloud.service;

import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VAppVm;
import com.company.product.utils.net.HttpUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A client of the vCloud Director REST API, signed in as user@organization (a system administrator
 * signs in to the "System" organization). Answers are read as JSON.
 */
public class VcloudService implements AutoCloseable {

    private static final String ACCEPT = "application/*+json;version=36.0";

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final String baseUrl;
    private final HttpClient client;
    private String authorization;

    public VcloudService(String host, int port, String organization, String username, String password) throws Exception {
        this.baseUrl = "https://" + host + ":" + port;
        SSLContext sslContext = HttpUtils.trustAllSslContext();
        this.client = HttpClient.newBuilder().sslContext(sslContext).connectTimeout(Duration.ofSeconds(30)).build();
        String basic = Base64.getEncoder().encodeToString((username + "@" + organization + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/sessions"))
                .header("Accept", ACCEPT).header("Authorization", "Basic " + basic)
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        check(response, "/api/sessions");
        this.authorization = response.headers().firstValue("x-vcloud-authorization")
                .orElseThrow(() -> new IOException("No session token from " + baseUrl));
    }

    private static void check(HttpResponse<String> response, String path) throws IOException {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("GET " + path + " failed (" + response.statusCode() + "): " + response.body());
        }
    }

    private JsonNode get(String url) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).header("Accept", ACCEPT)
                .header("x-vcloud-authorization", authorization).GET().build(), HttpResponse.BodyHandlers.ofString());
        check(response, url);
        return mapper.readTree(response.body());
    }

    /** The query record of the vApp with that UUID. */
    public VAppRecord getVappByUuid(String uuid) throws Exception {
        JsonNode records = get(baseUrl + "/api/query?type=vApp&format=records&filter=id==urn:vcloud:vapp:" + uuid).path("record");
        if (!records.isArray() || records.size() == 0) {
            throw new IOException("vApp " + uuid + " not found");
        }
        return mapper.convertValue(records.get(0), VAppRecord.class);
    }

    /** The vApp behind the record, with its VMs. */
    public VAppDetails getVAppDetails(VAppRecord record) throws Exception {
        JsonNode vapp = get(record.getHref());
        List<VAppVm> vms = new ArrayList<>();
        for (JsonNode vm : vapp.path("children").path("vm")) {
            vms.add(mapper.convertValue(vm, VAppVm.class));
        }
        return new VAppDetails().setId(vapp.path("id").asText(null)).setName(vapp.path("name").asText(null))
                .setDescription(vapp.path("description").asText(null)).setStatus(vapp.path("status").asInt())
                .setDeployed(vapp.path("deployed").asBoolean()).setVms(vms);
    }

    @Override
    public void close() throws Exception {
        if (authorization != null) {
            client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/session")).header("Accept", ACCEPT)
                    .header("x-vcloud-authorization", authorization).DELETE().build(), HttpResponse.BodyHandlers.discarding());
            authorization = null;
        }
    }
}
