package com.company.product.bootstrap;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * Starts the product on a new installation and logs the built-in administrator in through the router.
 */
class StartAndLoginTest {

    @Test
    void adminLogsInThroughTheRouter() throws Exception {
        HttpClient session = RunningProduct.start();
        assertTrue(call(session, "AuthenticationManagement", "isLogged", "null").contains("\"result\":false"));
        assertTrue(call(session, "AuthenticationManagement", "login", "[\"admin\",\"wrong\",false]").contains("\"type\":\"exception\""));
        assertTrue(call(session, "AuthenticationManagement", "login", "[\"admin\",\"\",false]").contains("\"result\":true"));
        assertTrue(call(session, "AuthenticationManagement", "isLogged", "null").contains("\"result\":true"));
    }
}
