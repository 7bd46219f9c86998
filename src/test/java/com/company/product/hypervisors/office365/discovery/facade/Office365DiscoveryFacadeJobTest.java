package com.company.product.hypervisors.office365.discovery.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.office365.discovery.core.Office365DiscoveryService;
import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem.AUTH_TYPE;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem.DISCOVERY_SERVICE;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;

/**
 * Jobs of the Microsoft 365 inventory through the router: list the accounts, refresh them all, add one (refused without a
 * licence), grant an application its permissions (Microsoft Graph cannot be reached from the test). Begun behind the licence check, the
 * service below the facade adds an account, and an edit of it that no refresh accepted is rolled back.
 */
class Office365DiscoveryFacadeJobTest {

    @Test
    void listsAndRefreshesTheDiscoveryItems() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "Office365Discovery", "getDiscoveryItems", "null");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"items\":["), answer);
        answer = call(session, "Office365Discovery", "refreshAll", "null");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
    }

    @Test
    void addingAnAccountIsRefusedWithoutALicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "Office365Discovery", "create", "[{\"name\":\"m365\",\"tenantId\":\"tenant\",\"clientId\":\"client\","
            + "\"clientSecret\":\"secret\",\"authType\":\"CLIENT_SECRET\",\"discoveryServices\":[\"EXCHANGE_ONLINE\"]}]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
        assertTrue(call(session, "Office365Discovery", "getDiscoveryItems", "null").contains("\"items\":[]"));
    }

    @Test
    void grantCallsReachTheFacade() throws Exception {
        HttpClient session = RunningProduct.admin();
        String request = "[{\"accessToken\":\"token\",\"clientId\":\"client\",\"authType\":\"CLIENT_SECRET\",\"tenantId\":\"tenant\","
            + "\"name\":\"m365\",\"discoveryServices\":[\"EXCHANGE_ONLINE\"]}]";
        for (String method : new String[] {"createAndGrantNewPermission", "grantExistingAppPermission"}) {
            String answer = call(session, "Office365Discovery", method, request);
            assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("Microsoft Graph cannot be reached"), answer);
        }
    }

    @Test
    void rollingBackAnEditRestoresTheAcceptedSignInAndServices() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        Office365DiscoveryService discovery = context.getBean(Office365DiscoveryService.class);
        List<Object> seen = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            Office365DiscoveryItem di = discovery.create(new CreateOffice365DiscoveryItemRequest().setName("m365 rollback").setTenantId("tenant")
                .setClientId("client").setClientSecret("secret").setAuthType(AUTH_TYPE.CLIENT_SECRET)
                .setDiscoveryServices(List.of(DISCOVERY_SERVICE.EXCHANGE_ONLINE)));
            try {
                discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
                discovery.update((UpdateOffice365DiscoveryItemRequest) new UpdateOffice365DiscoveryItemRequest().setDiscoveryItem(di)
                    .setName("m365 rollback").setTenantId("tenant").setClientId("client").setAuthType(AUTH_TYPE.CERTIFICATE)
                    .setClientCertificateVid("certificate").setUsername("admin@tenant")
                    .setDiscoveryServices(List.of(DISCOVERY_SERVICE.EXCHANGE_ONLINE, DISCOVERY_SERVICE.ONE_DRIVE)));
                discovery.rollback(di);
                Office365DiscoveryItem rolledBack = gr.get(Office365DiscoveryItem.class, di.getId());
                seen.addAll(Arrays.asList(rolledBack.getAuthType(), rolledBack.getClientCertificateVid(), rolledBack.getUsername(),
                    new ArrayList<>(rolledBack.getDiscoveryServices()), rolledBack.getStateInfo().getChangeStatus()));
            } finally {
                context.getBean(HypervisorDiscoveryService.class).remove(new RemoveDiscoveryItemRequest().setDiscoveryItem(di));
            }
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(Arrays.asList(AUTH_TYPE.CLIENT_SECRET, null, null, List.of(DISCOVERY_SERVICE.EXCHANGE_ONLINE),
            StateInfo.CHANGE_STATUS.NONE), seen);
    }
}
