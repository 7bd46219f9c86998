package com.company.product.hypervisors.vme.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.libs.LocalHttpsServer;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStateInfo;
import com.company.product.hypervisors.vme.discovery.core.services.CloudService;
import com.company.product.hypervisors.vme.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vme.discovery.core.services.HostService;
import com.company.product.hypervisors.vme.discovery.core.services.VirtualMachineService;
import com.company.product.libs.vme.model.ClusterDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.ZoneDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.universal.UniversalTransporterService;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A backup job run, begun behind the licence check (the facades that add a VME manager, save and run a job are licensed). No
 * emulation answers the VME manager's REST API: the test puts a manager with a cloud, a cluster, a host and two running VMs in
 * through the VME discovery services that a refresh uses, and a local stand-in of the manager's REST API answers the VM refresh of
 * the run. It saves a backup job of the two VMs into a repository of the emulated transporter and runs it. No VME plugin is
 * emulated: each VM's run ends at its first plugin call, which the plugin factory refuses.
 */
class VmeBackupRunJobTest {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Test
    void backupOfTwoVmsOfAVmeManagerRunsToThePluginCall() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "VME", "/tmp/vme-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<Long> made = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        List<Object> left = new ArrayList<>();
        long jobId = -1;
        try (LocalHttpsServer manager = new LocalHttpsServer(request -> request.uri().startsWith("/oauth/token")
            ? new LocalHttpsServer.Answer(200, "{\"access_token\":\"token\"}")
            : request.uri().matches("/api/instances/1[12]") ? new LocalHttpsServer.Answer(200, "{\"instance\":" + instance(request.uri()) + "}")
            : new LocalHttpsServer.Answer(404, "{}"))) {
            BackupJobRun.runAs(() -> {
                VmeDiscoveryItem di = gr.save(new VmeDiscoveryItem().setType(VmeDiscoveryItem.TYPE.MANAGER).setName("Emulated VME")
                    .setHost("127.0.0.1").setPort(manager.port()).setUsername("admin").setPassword("secret")
                    .setStateInfo(VmeStateInfo.createAfterInitialCreationState()).setAdded(DatetimeUtils.getCurrentDatetime())
                    .setPreventModification(false).setConfirmToProceed(false).setConfirmed(true).applyEditChanges());
                made.add(di.getId());
                DateTime now = DatetimeUtils.getCurrentDatetime();
                VmeCloud cloud = context.getBean(CloudService.class).discover(di, MAPPER.readValue("{\"id\":1,\"name\":\"Cloud\"}", ZoneDto.class), now);
                VmeCluster cluster = context.getBean(ClusterService.class).discover(cloud, MAPPER.readValue("{\"id\":1,\"name\":\"Cluster\"}",
                    ClusterDto.class), now);
                VmeHost host = context.getBean(HostService.class).discover(cluster, MAPPER.readValue("{\"id\":1,\"name\":\"vme-host.emulated\"}",
                    ServerDto.class), now);
                // the transporter of the host, as a refresh adds it to a host with no transporter
                AddUniversalTransporterRequest transporter = new AddUniversalTransporterRequest().setVmeHost(host);
                transporter.setHost(host.getHostname()).setName(host.getName()).setPort(9446).setLoadFactor(2).setAdditionalLoadFactor(0)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setPreventModification(true).setFirewalled(false).setLocal(false);
                TransporterHost th = context.getBean(UniversalTransporterService.class).add(transporter).getTransporterHost();
                made.add(th.getId());
                context.getBean(TransporterService.class).discover(new DiscoverTransporterRequest().setInjectKeyIfNotExist(true).setTransporterHost(th)
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE));
                for (long vm = 1; vm <= 2; vm++) {
                    vids.add(InventoryTypeService.toVid(context.getBean(VirtualMachineService.class)
                        .discover(host, MAPPER.readValue(instance("/api/instances/1" + vm), InstanceDto.class), now)));
                }
            });
            long job = BackupJobRun.saveAndRun(ApiConstants.HvType.VME, "VME backup " + run, repoId, vids);
            jobId = job;
            assertEquals(Arrays.asList("FAILED", "FAILED", null, null), BackupJobRun.outcome(jobId));
            Set<String> refused = new TreeSet<>();
            BackupJobRun.runAs(() -> gr.read(() -> {
                // the failure of each VM's run names the refused plugin
                for (Event event : gr.getAll(Event.class)) {
                    Matcher vm = Pattern.compile("(vm-1[12])\\b.*Cannot create the VME plugin")
                        .matcher(String.valueOf(event.getDescription()));
                    if (Long.valueOf(job).equals(event.getJobId()) && vm.find()) {
                        refused.add(vm.group(1));
                    }
                }
            }));
            assertEquals(Set.of("vm-11", "vm-12"), refused);
        } finally {
            if (jobId >= 0) {
                BackupJobRun.remove(jobId);
            }
            BackupJobRun.runAs(() -> {
                // the manager goes with its inventory and the transporters of its hosts
                if (!made.isEmpty()) {
                    context.getBean(HypervisorDiscoveryService.class).remove(new RemoveDiscoveryItemRequest().setRemoveTransporter(true)
                        .setDiscoveryItem(gr.get(VmeDiscoveryItem.class, made.get(0))));
                    left.add(gr.get(VmeDiscoveryItem.class, made.get(0)));
                    left.add(made.size() > 1 ? gr.get(TransporterHost.class, made.get(1)) : null);
                }
            });
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
        assertEquals(Arrays.asList(null, null), left);
    }

    /** The instance of a VM as the manager answers it: running, with one data disk. */
    private static String instance(String uri) {
        String id = uri.substring(uri.lastIndexOf('/') + 1);
        return "{\"id\":" + id + ",\"name\":\"vm-" + id + "\",\"status\":\"running\",\"maxCores\":2,\"maxMemory\":4294967296,"
            + "\"volumes\":[{\"id\":" + id + "0,\"name\":\"data\",\"maxStorage\":1073741824}]}";
    }
}
