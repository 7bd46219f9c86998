package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies inventory changes to what is monitored: items that a discovery removed from the
 * inventory are no longer monitored, and objects chosen under a removed container go with it.
 */
@Component("VmwareApplyMonitoringIctChangesOperation")
public class ApplyMonitoringIctChangesOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    private Alerter alerter;

    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    @Transactional(rollbackFor = Throwable.class)
    public void run() throws IctServiceException {
        try {
            Set<Long> removedContainerIds = new HashSet<>();
            List<MonitoringContainer> removedContainers = new ArrayList<>();
            for (MonitoringContainer container : gr.getAll(MonitoringContainer.class)) {
                if (!InventoryUtils.exists(gr, container.getSourceVid())) {
                    removedContainers.add(container);
                    removedContainerIds.add(container.getId());
                }
            }
            int removedObjects = 0;
            for (MonitoringObject object : gr.getAll(MonitoringObject.class)) {
                boolean parentRemoved = !removedContainerIds.isEmpty() && gr.getInstanceCount(MonitoringObject.class,
                        null, "id", object.getId(), "sourceParent.id", new ArrayList<>(removedContainerIds)) > 0;
                if (parentRemoved || !InventoryUtils.exists(gr, object.getSourceVid())) {
                    alerter.l7info("vmware.services.monitoring.ict.remove", object.getSourceVid());
                    gr.remove(object);
                    removedObjects++;
                }
            }
            for (MonitoringContainer container : removedContainers) {
                alerter.l7info("vmware.services.monitoring.ict.remove", container.getSourceVid());
                gr.remove(container);
            }
            if (removedObjects > 0 || !removedContainers.isEmpty()) {
                vmwareMonitoringService.resetMonitoringSummary();
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
