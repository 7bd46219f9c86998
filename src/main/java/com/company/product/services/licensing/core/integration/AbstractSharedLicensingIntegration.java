package com.company.product.services.licensing.core.integration;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Licensing of a platform whose workloads are counted one by one (per VM) instead of per host:
 * a job uses the licensed units of the VMs it processes and no host.
 */
public abstract class AbstractSharedLicensingIntegration implements LicensingIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LicensedUnitsManagementService licensedUnitsManagementService;

    @Override
    public void addJobState(Job job) throws Exception {
        Set<LicensedUnitIdentifier> usedItems = new LinkedHashSet<>();
        for (JobObject object : job.getObjects()) {
            Identifiable item = resolveItem(object.getSourceVid());
            // Objects whose source item is gone, or is no VM, use no licensed unit.
            if (item instanceof VirtualMachine) {
                Set<LicensedUnitIdentifier> identifiers = ((VirtualMachine) item).getLicensedUnitIdentifiers();
                if (identifiers != null) {
                    usedItems.addAll(identifiers);
                }
            }
        }

        licensedUnitsManagementService.addJobState(new AddJobStateRequest()
                .setHvType(job.getHvType())
                .setJobId(job.getId())
                .setJobType(job.getType())
                .setUsedItems(new ArrayList<>(usedItems))
                .setUsedHosts(Collections.emptyList()));
    }

    /**
     * Refreshes the unit's name from the inventory item it stands for; a unit whose item is gone
     * keeps the name it was recorded with.
     */
    @Override
    public void updateDescription(LicensedUnitIdentifier identifier) {
        Identifiable item = resolveItem(identifier.getDescription());
        if (item != null && item.getName() != null) {
            identifier.setResourceName(item.getName());
        }
    }

    /**
     * The inventory item of the vid, or null when the vid is empty, of an unknown type or of a
     * deleted item.
     */
    protected Identifiable resolveItem(String vid) {
        if (vid == null) {
            return null;
        }
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
        Long id = InventoryTypeService.getIdFromVid(vid);
        if (typeInfo == null || typeInfo.getClazz() == null || id == null) {
            return null;
        }
        Object item = gr.get(typeInfo.getClazz(), id);
        return item instanceof Identifiable ? (Identifiable) item : null;
    }
}
