/*
 * Builds the job-type description for an event activity on this hypervisor by resolving the source
 * object and choosing message keys for it. If the source is a VmTemplateAware object that reports
 * being a template, the source and target keys use template wording; otherwise they use VM
 * wording. The hypervisor, disk, checkpoint, storage and host keys are fixed. All keys then go to
 * the inherited eight-argument describe, which produces the result.
 */
package com.company.product.hypervisors.vme.event;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.inventory.core.InventoryUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmeEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Autowired protected GenericResolver gr;
    
    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        
        boolean isVmTemplate = false;
        // A lookup result that isn't VmTemplateAware, null included, leaves the flag false, so the
        // VM keys are used.
        Identifiable object = InventoryUtils.get(gr, sourceVid);
        if (object instanceof VmTemplateAware) {
            isVmTemplate = ((VmTemplateAware) object).isVmTemplate();
        }
        
        // call right parent's describe
        String keyHvType = "vme";
        String keySourceObject = isVmTemplate ? "common.vm_template" : "common.vm";
        String keyTargetObject = isVmTemplate ? "common.vm_template" : "common.vm";
        String keyDisk = "common.virtual_disk";
        String keySnapshot = "name.vme.checkpoint";
        String keyStorage = "common.storage";
        String keyHost = "common.host";
        
        return describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, keyStorage, keyHost);
    }
}
