/*
 * Supplies the Proxmox settings for the inherited site-recovery step that selects and locks
 * transporters. The step accepts backup, replication, VM recovery and flash boot jobs, and selects
 * transporters through the Proxmox transporter selection service. Both values come from the two
 * overridden hooks.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.proxmox.job.run.action.transporter.ProxmoxTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job.TYPE;
import com.company.product.services.job.run.processing.action.siteRecovery.actionObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so the injected field is not
 * shared between action runs.
 */
@Component("SiteRecoveryProxmoxActionObjectSelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

  @Autowired
  protected ProxmoxTransporterSelectionService proxmoxTransporterSelectionService;

  /**
   * The set is static, so every prototype instance returns the same set object from
   * getSupportedJobTypes.
   */
  private static final Set<TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
      TYPE.BACKUP,
      TYPE.REPLICATION,
      TYPE.RECOVERY_VMS,
      TYPE.FLASH_BOOT
  );

  @Override
  protected Set<TYPE> getSupportedJobTypes() {
    return SUPPORTED_JOB_TYPE;
  }

  @Override
  protected AbstractTransporterSelectionService getService() {
    return proxmoxTransporterSelectionService;
  }

}
