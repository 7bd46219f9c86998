package com.company.product.hypervisors.vcloud.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.AbstractNoSiteRecoveryJobManagementIntegration;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * VMware Cloud Director job management hooks. vCloud jobs back vApps and their VMs up into
 * repositories, so job types with container targets and every site recovery action are rejected
 * with FeatureNotSupportedException; target storage and original location updates do nothing. The
 * VMs of a vApp are processed as child job objects of the vApp's job object.
 */
@Component
public class VcloudJobManagementIntegration extends AbstractNoSiteRecoveryJobManagementIntegration {

    @Autowired
    private GenericResolver gr;

    public VcloudJobManagementIntegration() {
        super("vcloud");
    }

    /**
     * A vApp's job object gets a child job object for each VM of the vApp, into the repository of
     * the vApp's job object; the child of a VM that left the vApp is dropped. Other job objects and
     * a vApp no longer in the inventory keep their children.
     */
    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        Vapp vapp = VcloudJobUtils.isVapp(jo.getSourceVid()) ? InventoryUtils.get(gr, jo.getSourceVid()) : null;
        if (vapp == null) {
            return;
        }
        Map<String, ChildJobObject> children = new HashMap<>();
        jo.getChildren().forEach(child -> children.put(child.getSourceVid(), child));
        int position = 0;
        for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp)) {
            ChildJobObject child = children.remove(InventoryTypeService.toVid(vm));
            if (child == null) {
                child = new ChildJobObject().setParentJobObject(jo);
                child.setSourceVid(InventoryTypeService.toVid(vm));
                jo.getChildren().add(child);
                job.addChildJobObject(child);
            }
            child.setName(vm.getName()).setTargetStorageVid(jo.getTargetStorageVid()).setTargetStorageCurrentVid(jo.getTargetStorageCurrentVid())
                    .setEncryptionPasswordId(jo.getEncryptionPasswordId()).setPosition(position++);
        }
        jo.getChildren().removeAll(children.values());
        job.getChildJobObjects().removeAll(children.values());
    }
}
