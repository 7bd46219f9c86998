package com.company.product.services.util.logging.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The browser's log lines reach the product's log through LoggingManagement.
 */
class LoggingFacadeJobTest {

    @Test
    void browserMessageIsWrittenToTheProductLog() throws Exception {
        HttpClient session = RunningProduct.admin();
        String marker = "Facade browser message " + System.nanoTime();
        String answer = call(session, "LoggingManagement", "logJs", "[\"" + marker + "\",\"WARNING\"]");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        assertTrue(Files.readString(Path.of("logs/product.log")).contains(marker));
    }
}
