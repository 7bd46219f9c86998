package com.company.product.services.home.pql.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The product qualified lead toolbar: off on a new installation, and no button has opened its popup yet.
 */
class ProductQualifiedLeadFacadeJobTest {

    @Test
    void leadToolbarIsOffAndNoButtonHasOpened() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ProductQualifiedLeadManagement", "getProductQualifiedLeadConfig", "null");
        assertTrue(answer.contains("\"type\":\"rpc\"") && !answer.contains("buttonDtoList"), answer);
        answer = call(session, "ProductQualifiedLeadManagement", "setAutoOpenAlready", "[\"no-such-button\"]");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        answer = call(session, "ProductQualifiedLeadManagement", "getButtonsAutoOpenAlready", "null");
        assertTrue(answer.contains("\"result\":[]"), answer);
    }
}
