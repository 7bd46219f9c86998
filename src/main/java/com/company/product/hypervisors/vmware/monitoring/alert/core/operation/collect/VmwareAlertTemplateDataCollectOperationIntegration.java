package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplateItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.datasecurity.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.datasecurity.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.datasecurity.alert.core.operation.integration.AlertTemplateDataCollectOperationIntegration;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collects, for each enabled VM alert template, the metrics its rules name of the VMs it watches
 * (the VMs chosen, and those under the containers chosen, less those left out), through one
 * session per vCenter or ESXi host.
 */
@Component
public class VmwareAlertTemplateDataCollectOperationIntegration implements AlertTemplateDataCollectOperationIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private VmwareAlertTemplateVmDataCollectionOperation vmDataCollectionOperation;

    /**
     * A host that fails is reported and left out of this cycle.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AlertTemplateCollectedDataDto> collect() throws AlertTemplateServiceException {
        try {
            DateTime startDate = DatetimeUtils.getCurrentDatetime();
            List<AlertTemplateCollectedDataDto> collected = new ArrayList<>();
            for (AlertTemplate template : gr.getMultipleByAttribute(AlertTemplate.class, null,
                    "enabled", true, "type", AlertTemplate.ALERT_TYPE.VM)) {
                List<METRIC> metrics = new ArrayList<>();
                for (AlertRule rule : gr.getMultipleByAttribute(AlertRule.class, null, "alertTemplate", template)) {
                    if (!metrics.contains(rule.getMetric())) {
                        metrics.add(rule.getMetric());
                    }
                }
                if (metrics.isEmpty()) {
                    continue;
                }
                for (Map.Entry<VmwareDiscoveryItem, Map<String, String>> host : watchedVms(template).entrySet()) {
                    try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, host.getKey())) {
                        collected.addAll(vmDataCollectionOperation.collect(new VmwareAlertTemplateDataCollectionRequest()
                                .setAlertTemplateId(template.getId())
                                .setSi(si)
                                .setMorIdList(new ArrayList<>(host.getValue().keySet()))
                                .setMapMorIdVid(host.getValue())
                                .setCounterTypes(metrics)
                                .setStartDate(startDate)));
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
            return collected;
        } catch (Throwable t) {
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * The VMs the template watches, by the discovery item they were found on, as MOR id to vid.
     */
    private Map<VmwareDiscoveryItem, Map<String, String>> watchedVms(AlertTemplate template) {
        List<AlertTemplateItem> items = gr.getMultipleByAttribute(AlertTemplateItem.class, null, "alertTemplateId", template.getId());
        List<String> excluded = new ArrayList<>();
        for (AlertTemplateItem item : items) {
            if (item.getKind() == AlertTemplateItem.ITEM_KIND.EXCLUDED) {
                excluded.add(item.getSourceVid());
            }
        }
        Map<VmwareDiscoveryItem, Map<String, String>> vms = new LinkedHashMap<>();
        for (AlertTemplateItem item : items) {
            if (item.getKind() == AlertTemplateItem.ITEM_KIND.EXCLUDED) {
                continue;
            }
            for (VirtualMachine vm : vmsOf(InventoryUtils.get(gr, item.getSourceVid()))) {
                String vid = InventoryTypeService.toVid(vm);
                if (!excluded.contains(vid) && vm.getHost() != null) {
                    vms.computeIfAbsent(vm.getDiscoveryItem(), di -> new LinkedHashMap<>()).put(vm.getMorId(), vid);
                }
            }
        }
        return vms;
    }

    private List<VirtualMachine> vmsOf(Object item) {
        if (item instanceof VirtualMachine) {
            return List.of((VirtualMachine) item);
        }
        String path = item instanceof EsxHost ? "vm.host"
                : item instanceof Cluster ? "vm.host.cluster"
                : item instanceof Datacenter ? "vm.host.datacenter"
                : item instanceof VirtualCenter ? "vm.host.virtualCenter"
                : item instanceof VmwareDiscoveryItem ? "vm.host.datacenter.discoveryItem" : null;
        if (path == null) {
            return List.of();
        }
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT vm FROM VmwareVirtualMachine vm WHERE " + path + " = :item", VirtualMachine.class)
                .setParameter("item", item).list();
    }
}
