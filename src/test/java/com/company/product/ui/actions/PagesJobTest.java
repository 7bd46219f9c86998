package com.company.product.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.services.util.version.VersionService;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tomcat.util.security.Escape;
import org.junit.jupiter.api.Test;

/**
 * The pages: the login page with its form and nonce, the home address, every page of the logged-in administrator with its title (or
 * its controller's refusal), and the static files, long cached under the asset version.
 */
class PagesJobTest {

    private static final List<String> PAGES = List.of("/c/main", "/c/overview", "/c/jobEditor?action=CREATE&jobType=BACKUP", "/c/configuration",
        "/c/monitoring", "/c/activities", "/c/calendar", "/c/globalsearch", "/c/bmr", "/c/bmrCreateBootableMedia", "/c/ransomwareScan",
        "/c/ransomwareExclusion", "/c/setupRtrService", "/c/tenantEditor", "/c/autoUpdating");

    @Test
    void everyPageOpensWithItsTitle() throws Exception {
        String title = "<title>" + Escape.htmlElementContent(VersionService.getProductVersion().getProductName());
        HttpClient visitor = RunningProduct.start();
        HttpResponse<String> login = get(visitor, "/c/login");
        assertTrue(login.statusCode() == 200 && login.body().contains(title) && login.body().contains("<form id=\"login\">"), login.body());
        assertTrue(login.body().contains("<input name=\"code\"") && login.body().contains(ExtDirectUtils.md5("AuthenticationManagementloginWithTwoFa1")));
        Matcher nonce = Pattern.compile("<script nonce=\"([^\"]+)\">").matcher(login.body());
        assertTrue(nonce.find() && login.headers().firstValue("Content-Security-Policy").orElse("").contains("'nonce-" + nonce.group(1) + "'"));
        assertTrue(location(get(visitor, "/")).endsWith("/c/login"));
        assertTrue(location(get(visitor, "/c/main")).endsWith("/c/login"));

        HttpClient admin = RunningProduct.admin();
        assertTrue(location(get(admin, "/")).endsWith("/c/main"));
        assertTrue(location(get(admin, "/c/login")).endsWith("/"));
        for (String page : PAGES) {
            HttpResponse<String> response = get(admin, page);
            assertTrue(response.statusCode() == 200 && response.body().contains(title), page + ": " + response.statusCode());
        }
        // not in multi-tenant mode
        assertEquals(500, get(admin, "/c/mt").statusCode());

        HttpResponse<String> logo = get(visitor, "/img/branding/logo_big.png?" + VersionService.getProductVersion().getVersion());
        assertEquals(200, logo.statusCode());
        assertEquals("max-age=2592000, immutable", logo.headers().firstValue("Cache-Control").orElse(null));
    }

    private static HttpResponse<String> get(HttpClient session, String path) throws Exception {
        return session.send(HttpRequest.newBuilder(RunningProduct.uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElse("");
    }
}
