package com.company.product.hypervisors.vmware.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractItemLicensingIntegration;

import org.springframework.stereotype.Component;

/**
 * Maps the shared licensing checks to VMware;
 * licenses are allocated per VM, or per socket of the ESXi hosts the VMs run on.
 */
@Component
public class VmwareLicensingIntegration extends AbstractItemLicensingIntegration {

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY result;
        // Only the property classes below have a VMware property. Any other class throws
        // FeatureNotSupportedException and never returns null.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.JOB_CAN_CREATE_VMWARE;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VMWARE;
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
}
