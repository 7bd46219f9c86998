package com.company.product.hypervisors.vcloud.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractItemLicensingIntegration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Maps the shared licensing checks to VMware Cloud Director;
 * licenses are allocated per VM of the processed vApps and VMs.
 */
@Component
public class VcloudLicensingIntegration extends AbstractItemLicensingIntegration {

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY result;
        // Only the property classes below have a vCloud property. Any other class throws
        // FeatureNotSupportedException and never returns null.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.JOB_CAN_CREATE_VCLOUD;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VCLOUD;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return result;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.VM;
    }

    /**
     * A vApp uses one unit per VM it holds (an empty vApp one unit); a VM uses one unit.
     */
    @Override
    protected Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers(Job job, String vid, Identifiable item) {
        List<VirtualMachine> vms = item instanceof Vapp ? ((Vapp) item).getVirtualMachines() : null;
        if (vms == null || vms.isEmpty()) {
            return super.getLicensedUnitIdentifiers(job, vid, item);
        }
        Set<LicensedUnitIdentifier> result = new LinkedHashSet<>();
        for (VirtualMachine vm : vms) {
            String vmVid = InventoryTypeService.toVid(vm);
            result.add(new LicensedUnitIdentifier(VcloudConstants.HV_TYPE, VcloudConstants.TYPE.VCLOUD_VM.name(),
                    vm.getUuid() != null ? vm.getUuid() : vmVid, vm.getName(), vmVid));
        }
        return result;
    }
}
