package com.company.product.services.inventory.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.group.group.model.Group;

/**
 * Jobs of the inventory through the router: list the transporters (the onboard one, discovered at the first start), read a node,
 * collect and search a tree (a group of no jobs found by its name), list the discovery items.
 */
class InventoryFacadeJobTest {

    @Test
    void listsTheDiscoveredOnboardTransporter() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = "";
        for (int i = 0; i < 60 && !answer.contains("\"accessible\":true"); i++) {
            if (i > 0) {
                Thread.sleep(1000);
            }
            answer = call(session, "InventoryManagement", "list", "[{\"includeTypes\":[\"TRANSPORTER\"]}]");
        }
        assertTrue(answer.contains("\"vid\":\"TRANSPORTER-1\"") && answer.contains("\"isLocal\":true")
            && answer.contains("\"name\":\"Onboard transporter\""), answer);
        assertTrue(answer.contains("\"accessible\":true"), answer);
    }

    @Test
    void readsATransporterNode() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "InventoryManagement", "getNodes", "[true,[\"TRANSPORTER-1\"]]");
        assertTrue(answer.contains("\"vid\":\"TRANSPORTER-1\"") && answer.contains("\"type\":\"TRANSPORTER\""), answer);
        answer = call(session, "InventoryManagement", "getExistingNodes", "[false,[\"TRANSPORTER-1\"]]");
        assertTrue(answer.contains("\"vid\":\"TRANSPORTER-1\""), answer);
    }

    @Test
    void listsTheItemsOfTheProduct() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "InventoryManagement", "list",
            "[{\"includeTypes\":[\"JOB\",\"GROUP\",\"BACKUP_REPOSITORY\",\"CREDENTIAL\",\"TRANSPORTER\"],\"filter\":{\"start\":0,\"count\":100}}]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"vid\":\"TRANSPORTER-1\""), answer);
    }

    @Test
    void collectsAndSearchesTheTrees() throws Exception {
        HttpClient session = RunningProduct.admin();
        for (String view : new String[] {"JOB_GROUP_TREE", "JOB_GROUP_LU_TREE", "BACKUP_REPOSITORY_TREE", "TAPE_TREE", "AD_GROUP_USER_TREE",
            "VME_VIRTUAL_ENVIRONMENT"}) {
            String answer = call(session, "InventoryManagement", "collect", "[{\"viewType\":\"" + view + "\"}]");
            assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"children\":["), view + ": " + answer);
        }
        String answer = call(session, "InventoryManagement", "search", "[{\"viewType\":\"JOB_GROUP_TREE\",\"filter\":\"backup\"}]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"children\":["), answer);

        // A group whose name matches, with no jobs or subgroups, is found by the search.
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        RunAsService runAs = RunningProduct.context().getBean(RunAsService.class);
        List<Group> group = new ArrayList<>();
        runAs.runAs(() -> group.add(gr.saveInNew(new Group().setName("Facade empty group").setUuid(UUID.randomUUID().toString()))),
            BasicAccountInfo.createMasterSystem());
        try {
            answer = call(session, "InventoryManagement", "search", "[{\"viewType\":\"JOB_GROUP_TREE\",\"filter\":\"Facade empty\"}]");
        } finally {
            runAs.runAs(() -> gr.removeInNew(group.get(0)), BasicAccountInfo.createMasterSystem());
        }
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"name\":\"Facade empty group\""), answer);
    }

    @Test
    void listsTheDiscoveryItems() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "InventoryManagement", "getDiscoveryItems", "[{\"filter\":{\"start\":0,\"count\":50}}]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"totalCount\":"), answer);
        // search text of spaces only
        answer = call(session, "InventoryManagement", "getDiscoveryItems", "[{\"filter\":{\"start\":0,\"count\":50},\"searchText\":\"  \"}]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"totalCount\":"), answer);
    }
}
