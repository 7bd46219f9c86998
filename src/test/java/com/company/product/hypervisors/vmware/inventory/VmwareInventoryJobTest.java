package com.company.product.hypervisors.vmware.inventory;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;

import java.net.http.HttpClient;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The VMware inventory through the router, with two discovery items of emulated vSphere hosts in the database: they are listed (a later
 * page of the sorted list too),
 * their hosts and VMs collected, listed and searched, the tenant inventory tree shows them, a refresh of an item and of a VM
 * reaches the emulated host again.
 */
class VmwareInventoryJobTest {

    @Test
    void listsTheDiscoveryItems() throws Exception {
        List<Long> ids = EmulatedVcenter.discoveryItemIds();
        String answer = call(RunningProduct.admin(), "InventoryManagement", "getDiscoveryItems", "[{\"filter\":{\"start\":0,\"count\":50}}]");
        for (String host : EmulatedVcenter.HOSTS) {
            assertTrue(answer.contains("\"host\":\"" + host + "\""), answer);
        }
        answer = call(RunningProduct.admin(), "InventoryManagement", "getNodes", "[false,[\"VMWARE_DISCOVERY_ITEM-" + ids.get(0) + "\"]]");
        assertTrue(answer.contains("\"name\":\"" + EmulatedVcenter.HOSTS[0] + "\""), answer);

        // The second page of one item, sorted by name last first, holds the second item of the whole list so sorted.
        Matcher all = Pattern.compile("\"realId\":(\\d+)").matcher(call(RunningProduct.admin(), "InventoryManagement", "getDiscoveryItems",
            "[{\"filter\":{\"start\":0,\"count\":50,\"sort\":\"name\",\"sortAsc\":false}}]"));
        assertTrue(all.find() && all.find(), "two items");
        answer = call(RunningProduct.admin(), "InventoryManagement", "getDiscoveryItems", "[{\"filter\":{\"start\":1,\"count\":1,\"sort\":\"name\",\"sortAsc\":false}}]");
        Matcher page = Pattern.compile("\"realId\":(\\d+)").matcher(answer);
        assertTrue(page.find() && page.group(1).equals(all.group(1)) && !page.find(), answer);
    }

    @Test
    void collectsListsAndSearchesHostsAndVms() throws Exception {
        List<Long> ids = EmulatedVcenter.discoveryItemIds();
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "InventoryManagement", "collect", "[{\"viewType\":\"TENANT_INVENTORY_TREE\"}]");
        assertTrue(answer.contains("\"type\":\"VMWARE_INFRASTRUCTURE\"") && answer.contains("\"type\":\"HYPERV_INFRASTRUCTURE\"")
            && answer.contains("\"type\":\"PHYSICAL_INFRASTRUCTURE\""), answer);
        assertTrue(answer.indexOf("VMWARE_INFRASTRUCTURE") < answer.indexOf("HYPERV_INFRASTRUCTURE"), answer);
        assertTrue(answer.contains("\"name\":\"emu-esxi-" + EmulatedVcenter.HOSTS[1] + "\"")
            && answer.contains("\"name\":\"emu-vm-seed-" + ids.get(0) + "-101\""), answer);

        answer = call(session, "InventoryManagement", "collect",
            "[{\"viewType\":\"TENANT_INVENTORY_TREE\",\"rootNodeVid\":\"VMWARE_DISCOVERY_ITEM-" + ids.get(1) + "\"}]");
        assertTrue(answer.contains("emu-vm-seed-" + ids.get(1) + "-100") && !answer.contains("emu-vm-seed-" + ids.get(0) + "-"), answer);

        answer = call(session, "InventoryManagement", "list", "[{\"includeTypes\":[\"VM\",\"VMWARE_ESX\"]}]");
        assertTrue(answer.contains("\"totalCount\":6"), answer);
        answer = call(session, "InventoryManagement", "listVirtualMachines", "[[\"VMWARE_DISCOVERY_ITEM-" + ids.get(0) + "\"]]");
        assertTrue(answer.contains("emu-vm-seed-" + ids.get(0) + "-100") && !answer.contains("emu-vm-seed-" + ids.get(1) + "-"), answer);

        answer = call(session, "InventoryManagement", "search", "[{\"viewType\":\"TENANT_INVENTORY_TREE\",\"filter\":\"seed-" + ids.get(1) + "-101\"}]");
        assertTrue(answer.contains("\"name\":\"emu-esxi-" + EmulatedVcenter.HOSTS[1] + "\"")
            && answer.contains("emu-vm-seed-" + ids.get(1) + "-101") && !answer.contains("emu-vm-seed-" + ids.get(1) + "-100"), answer);
    }

    @Test
    void searchFindsTheDatastoresAndNetworks() throws Exception {
        EmulatedVcenter.discoveryItemIds();
        for (String name : List.of("emu-datastore-01", "emu-vm-network")) {
            String answer = call(RunningProduct.admin(), "InventoryManagement", "search", "[{\"viewType\":\"TENANT_INVENTORY_TREE\",\"filter\":\"" + name + "\"}]");
            assertTrue(answer.contains("\"name\":\"" + name + "\""), answer);
        }
    }

    @Test
    void refreshReachesTheEmulatedHost() throws Exception {
        Long id = EmulatedVcenter.discoveryItemIds().get(0);
        GenericResolver gr = EmulatedVcenter.bean(GenericResolver.class);
        VmwareDiscoveryItemService items = EmulatedVcenter.bean(VmwareDiscoveryItemService.class);
        HypervisorDiscoveryService discovery = EmulatedVcenter.bean(HypervisorDiscoveryService.class);
        Stateful.STATE state = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                items.setState(read(gr, id), Stateful.STATE.INACCESSIBLE, false);
                discovery.refresh(new RefreshRequest().setDiscoveryItem(read(gr, id)));
                VirtualMachine vm = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <R> R execute() {
                        return (R) gr.getAllSortedByName(VirtualMachine.class).getFirst();
                    }
                });
                assertEquals(vm.getName(), ((VirtualMachine) discovery.refresh(vm, null)).getName());
                @SuppressWarnings("unchecked")
                T result = (T) read(gr, id).getState();
                return result;
            }
        }.runAsMasterSystem();
        assertEquals(Stateful.STATE.OK, state);
    }

    @Test
    void supportInformationCountsTheHostsAndTheirVms() throws Exception {
        EmulatedVcenter.discoveryItemIds();
        HypervisorDiscoveryService discovery = EmulatedVcenter.bean(HypervisorDiscoveryService.class);
        List<HostInfo> hosts = new RunAsClosure() {
            @Override
            public <T> T execute() {
                @SuppressWarnings("unchecked")
                T result = (T) discovery.collectSupportInformationForHypervisorHosts().getHypervisorToHostMap().get(CommonConstants.HvType.VMWARE);
                return result;
            }
        }.runAsMasterSystem();
        assertEquals(2, hosts.size());
        assertEquals(2, hosts.get(0).getVmCount());
    }

    private static VmwareDiscoveryItem read(GenericResolver gr, Long id) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                return (R) gr.get(VmwareDiscoveryItem.class, id);
            }
        });
    }
}
