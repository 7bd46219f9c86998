package com.company.product.services.licensing.core.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Licensing of a platform whose jobs use the licensed units of every item they process and the
 * hosts (with their sockets) that the VMs among those items run on. A VM brings its own licensed
 * units; any other item counts as one unit, so that no processed item goes uncounted.
 */
public abstract class AbstractItemLicensingIntegration extends AbstractSharedLicensingIntegration {

    @Override
    public void addJobState(Job job) throws Exception {
        Set<LicensedUnitIdentifier> usedItems = new LinkedHashSet<>();
        Map<LicensedUnitIdentifier, UsedHostInfo> usedHosts = new LinkedHashMap<>();
        for (JobObject object : job.getObjects()) {
            String vid = object.getSourceVid();
            Identifiable item = resolveItem(vid);
            // Objects whose source item is gone use no licensed unit.
            if (item == null) {
                continue;
            }
            usedItems.addAll(getLicensedUnitIdentifiers(job, vid, item));
            if (item instanceof VirtualMachine) {
                addHost(usedHosts, ((VirtualMachine) item).getHost());
            }
        }

        licensedUnitsManagementService.addJobState(new AddJobStateRequest()
                .setHvType(job.getHvType())
                .setJobId(job.getId())
                .setJobType(job.getType())
                .setUsedItems(new ArrayList<>(usedItems))
                .setUsedHosts(new ArrayList<>(usedHosts.values())));
    }

    /**
     * The licensed units that processing the item uses: those of a VM, otherwise one unit for the
     * item itself.
     */
    protected Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers(Job job, String vid, Identifiable item) {
        if (item instanceof VirtualMachine) {
            Set<LicensedUnitIdentifier> identifiers = ((VirtualMachine) item).getLicensedUnitIdentifiers();
            return identifiers != null ? identifiers : Collections.emptySet();
        }
        return Collections.singleton(toLicensedUnitIdentifier(job, vid, item));
    }

    /**
     * One licensed unit standing for the item, identified by its uuid (or its vid when it has none).
     */
    protected LicensedUnitIdentifier toLicensedUnitIdentifier(Job job, String vid, Identifiable item) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
        String type = typeInfo != null ? typeInfo.getTypeName() : item.getClass().getSimpleName();
        String identifier = item.getUuid() != null ? item.getUuid() : vid;
        return new LicensedUnitIdentifier(job.getHvType(), type, identifier, item.getName(), vid);
    }

    private void addHost(Map<LicensedUnitIdentifier, UsedHostInfo> usedHosts, VirtualHost host) {
        if (host == null) {
            return;
        }
        LicensedUnitIdentifier identifier = host.getLicensedUnitIdentifier();
        if (identifier == null) {
            return;
        }
        // A host whose sockets are not known counts as one socket, never as none.
        Integer socketCount = host.getSocketCount();
        DateTime updated = host.getUpdated();
        usedHosts.putIfAbsent(identifier, new UsedHostInfo(identifier,
                socketCount != null && socketCount > 0 ? socketCount : 1, updated != null ? updated : new DateTime(0L)));
    }
}
