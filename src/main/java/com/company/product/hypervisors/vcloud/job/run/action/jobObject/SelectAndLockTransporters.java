package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.job.run.action.transporter.VcloudTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects and locks the transporters of a VM of a vCloud backup job as those of a Microsoft 365 item
 * are (a backup job only, one disk of load a VM, the target transporter selected once), through
 * the vCloud transporter selection service. Prototype scope gives each lookup its own instance.
 */
@Component("VcloudSelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends com.company.product.hypervisors.office365.job.run.action.jobObject.SelectAndLockTransporters {

    public static final String BEAN_NAME = "VcloudSelectAndLockTransporters";

    @Autowired
    protected VcloudTransporterSelectionService vcloudTransporterSelectionService;

    @Override
    protected AbstractTransporterSelectionService getService() {
        return vcloudTransporterSelectionService;
    }
}
