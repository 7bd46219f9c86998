package com.company.product.hypervisors.office365.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.office365.discovery.core.Office365DiscoveryService;
import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * A backup job run, begun behind the licence check (the facades that add a Microsoft 365 account, save and run a job are licensed):
 * the services below them add an account that the emulated discovery fills with two mailboxes, save a backup job of both into a
 * repository of the emulated transporter and run it; each mailbox then has a recovery point in the repository, which a backup copy job
 * copies into another repository. The test removes the jobs with their backups, then the account with its mailboxes through the
 * hypervisor discovery service, which reaches the Microsoft 365 integration, then the repositories.
 */
class Office365BackupRunJobTest {

    @Test
    void backsUpTwoMailboxesOfAnEmulatedAccountIntoARepository() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated M365", "/tmp/o365-backup-" + run, "INCREMENTAL_WITH_FULL_BACKUPS");
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        Office365DiscoveryService discovery = context.getBean(Office365DiscoveryService.class);
        List<Office365DiscoveryItem> di = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        List<Object> left = new ArrayList<>();
        long jobId = -1;
        long copyJobId = -1;
        List<String> copyRepoId = new ArrayList<>();
        try {
            BackupJobRun.runAs(() -> {
                di.add(discovery.create(new CreateOffice365DiscoveryItemRequest().setName("m365 " + run).setTenantId("tenant").setClientId("client")
                    .setClientSecret("secret").setAuthType(Office365DiscoveryItem.AUTH_TYPE.CLIENT_SECRET)
                    .setDiscoveryServices(List.of(Office365DiscoveryItem.DISCOVERY_SERVICE.EXCHANGE_ONLINE))));
                discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di.get(0)).setAsync(false));
                gr.read(() -> gr.getMultipleByAttribute(ExchangeMailbox.class, null, "discoveryItem", di.get(0))
                    .forEach(mailbox -> vids.add(InventoryTypeService.toVid(mailbox))));
            });
            assertEquals(2, vids.size());
            jobId = BackupJobRun.saveAndRun(ApiConstants.HvType.OFFICE365, "M365 backup " + run, repoId, vids);
            assertEquals(List.of("SUCCEEDED", "SUCCEEDED", repoId + ":1", repoId + ":1"), BackupJobRun.outcome(jobId));

            copyRepoId.add(RunningProduct.createLocalRepository(session, "Emulated M365 copies", "/tmp/o365-copy-" + run, "INCREMENTAL_WITH_FULL_BACKUPS"));
            copyJobId = BackupJobRun.copy(ApiConstants.HvType.OFFICE365, "M365 backup copy " + run, copyRepoId.get(0), jobId);
            String copied = copyRepoId.get(0) + ":1";
            assertEquals(List.of("SUCCEEDED", "SUCCEEDED", copied, copied), BackupJobRun.outcome(copyJobId));
        } finally {
            if (copyJobId >= 0) {
                BackupJobRun.remove(copyJobId);
            }
            if (jobId >= 0) {
                BackupJobRun.remove(jobId);
            }
            BackupJobRun.runAs(() -> {
                if (!di.isEmpty()) {
                    context.getBean(HypervisorDiscoveryService.class).remove(new RemoveDiscoveryItemRequest()
                        .setDiscoveryItem(gr.get(Office365DiscoveryItem.class, di.get(0).getId())));
                    left.add(gr.get(Office365DiscoveryItem.class, di.get(0).getId()));
                    vids.forEach(vid -> left.add(InventoryUtils.get(gr, vid)));
                }
            });
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
            for (String id : copyRepoId) {
                call(session, "BackupManagement", "remove", "[" + id + ",true]");
            }
        }
        assertEquals(Arrays.asList(null, null, null), left);
    }
}
