package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareTransporterVmResolver;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * VMware base for data-copy actions: the VMware services they share.
 */
public abstract class AbstractDataCopyVmware extends AbstractDataCopy {

    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    protected VmwareTransporterVmResolver vmwareTransporterVmResolver;
}
