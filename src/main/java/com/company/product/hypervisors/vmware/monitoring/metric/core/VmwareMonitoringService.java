package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inventory lookups and summary upkeep for the monitoring of VMware items.
 */
@Service
public class VmwareMonitoringService {

    @Autowired
    private GenericResolver gr;

    /**
     * The discovery item that the monitored item (a vCenter, host, datastore, VM, ...) of the vid
     * belongs to; null when the vid names no VMware item.
     */
    @Transactional(readOnly = true)
    public VmwareDiscoveryItem getVmwareDiscoveryItem(String vid) throws VmwareMonitoringServiceException {
        try {
            Object item = InventoryUtils.get(gr, vid);
            if (item instanceof VmwareDiscoveryItem) {
                return (VmwareDiscoveryItem) item;
            }
            if (item instanceof DiscoveryItemAware) {
                Object di = ((DiscoveryItemAware<?>) item).getDiscoveryItem();
                return di instanceof VmwareDiscoveryItem ? (VmwareDiscoveryItem) di : null;
            }
            return null;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Drops the kept report summaries, so that they are built again from what is monitored now.
     */
    @Transactional
    public void resetMonitoringSummary() throws VmwareMonitoringServiceException {
        try {
            gr.removeByAttribute(MonitoringMetricSummary.class, null);
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }
}
