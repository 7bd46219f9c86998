package com.company.product.hypervisors.vmware.monitoring.alert;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect.VmwareAlertTemplateDataCollectOperationIntegration;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.datasecurity.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * An enabled alert template on an emulated VM whose CPU usage is above its threshold raises an alert, which the alert history
 * lists; the periodic collection runs by itself.
 */
class VmwareAlertJobTest {

    private static final String HISTORY = "[{\"filter\":{\"start\":0,\"count\":50},\"loadTotalCount\":true,\"hvType\":\"VMWARE\"}]";

    @Test
    void alertIsRaisedAndListed() throws Exception {
        EmulatedVcenter.discoveryItemIds();
        GenericResolver gr = EmulatedVcenter.bean(GenericResolver.class);
        String vmVid = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <R> R execute() {
                        return (R) InventoryTypeService.toVid(gr.getAll(VirtualMachine.class).get(0));
                    }
                });
            }
        }.runAsMasterSystem();
        HttpClient session = RunningProduct.admin();
        call(session, "AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"Busy VM\",\"type\":\"VM\",\"severity\":\"ERROR\","
                + "\"sentMail\":false,\"hvType\":\"VMWARE\",\"objects\":[{\"sourceVid\":\"" + vmVid + "\"}],"
                + "\"rules\":[{\"metric\":\"VM_CPU_USAGE\",\"condition\":\"ABOVE\",\"conditionVal\":10,\"metricUnit\":\"PERCENT\"}]}]");
        Matcher vid = Pattern.compile("\"vid\":\"(\\d+)\",\"name\":\"Busy VM\"").matcher(call(session, "AlertTemplateManagement",
                "listAlertTemplates", HISTORY));
        assertTrue(vid.find());
        String history = "";
        for (long end = System.currentTimeMillis() + 90_000; !history.contains(vmVid) && System.currentTimeMillis() < end; Thread.sleep(2000)) {
            history = call(session, "AlertHistoryManagement", "listAlertHistory", HISTORY);
        }
        assertTrue(history.contains("\"name\":\"Busy VM\"") && history.contains("VM_CPU_USAGE ABOVE"), history);

        call(session, "AlertTemplateManagement", "deleteAlertTemplate", "[[\"" + vid.group(1) + "\"],\"VMWARE\"]");
        assertFalse(call(session, "AlertHistoryManagement", "listAlertHistory", HISTORY).contains(vmVid));
    }

    /**
     * A template on a host watches the VMs of the host but the one left out.
     */
    @Test
    void excludedVmIsNotCollected() throws Exception {
        EmulatedVcenter.discoveryItemIds();
        GenericResolver gr = EmulatedVcenter.bean(GenericResolver.class);
        VmwareAlertTemplateDataCollectOperationIntegration collector = EmulatedVcenter.bean(VmwareAlertTemplateDataCollectOperationIntegration.class);
        List<String> vids = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <R> R execute() {
                        EsxHost host = gr.getAll(EsxHost.class).get(0);
                        List<String> found = new ArrayList<>(List.of(InventoryTypeService.toVid(host)));
                        for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host)) {
                            found.add(InventoryTypeService.toVid(vm));
                        }
                        return (R) found;
                    }
                });
            }
        }.runAsMasterSystem();
        HttpClient session = RunningProduct.admin();
        call(session, "AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"Host VMs\",\"type\":\"VM\",\"severity\":\"INFO\","
                + "\"sentMail\":false,\"hvType\":\"VMWARE\",\"containers\":[{\"sourceVid\":\"" + vids.get(0) + "\"}],\"excludedVid\":[\""
                + vids.get(1) + "\"],\"rules\":[{\"metric\":\"VM_CPU_USAGE\",\"condition\":\"ABOVE\",\"conditionVal\":10,\"metricUnit\":\"PERCENT\"}]}]");
        Matcher vid = Pattern.compile("\"vid\":\"(\\d+)\",\"name\":\"Host VMs\"").matcher(call(session, "AlertTemplateManagement",
                "listAlertTemplates", HISTORY));
        assertTrue(vid.find());
        List<AlertTemplateCollectedDataDto> collected = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                @SuppressWarnings("unchecked")
                T result = (T) collector.collect();
                return result;
            }
        }.runAsMasterSystem();
        call(session, "AlertTemplateManagement", "deleteAlertTemplate", "[[\"" + vid.group(1) + "\"],\"VMWARE\"]");
        List<String> sources = new ArrayList<>();
        for (AlertTemplateCollectedDataDto data : collected) {
            if (Long.valueOf(vid.group(1)).equals(data.getAlertId())) {
                sources.add(data.getSourceVid());
            }
        }
        assertEquals(vids.subList(2, vids.size()), sources);
    }
}
