/*
 * Validates and records Proxmox job targets, and routes site-recovery action details to per-action
 * operations. populateJobContainerTargets checks the raw target VIDs of a recovery, flash-boot,
 * replication, failback or tape-recovery job against Proxmox inventory types and appends them to
 * the caller's list. Failover jobs are accepted with nothing added, and every other job type is
 * rejected with FeatureNotSupportedException. The create, update, remove and DTO methods for
 * site-recovery actions each pick an injected operation through getStrategy and delegate to it.
 * The remaining hooks do nothing, or report direct connect as supported.
 */
package com.company.product.hypervisors.proxmox.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailbackActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailoverActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryStartStopVmActionDetailsOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetworkUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ProxmoxJobManagementIntegration implements JobManagementIntegration
{
    @Autowired
    protected GenericResolver gr;

    /**
     * Receives the Alerter bean registered under the AlerterJobs qualifier rather than any other
     * Alerter.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private ManageSiteRecoveryStartStopVmActionDetailsOperation manageSiteRecoveryStartStopVmActionDetailsOperation;

    @Autowired
    private ManageSiteRecoveryFailoverActionDetailsOperation manageSiteRecoveryFailoverActionDetailsOperation;

    @Autowired
    private ManageSiteRecoveryFailbackActionDetailsOperation manageSiteRecoveryFailbackActionDetailsOperation;

    /**
     * rawTargets must hold exactly this many entries, addressed by the four index constants below:
     * host, storage, network and pool.
     */
    private static final int VALID_RECOVERY_TARGET_COUNT = 4;
    private static final int JS_LU_INDEX = 0;
    private static final int JS_STORAGE_INDEX = 1;
    private static final int JS_NETWORK_INDEX = 2;
    private static final int JS_POOL_INDEX = 3;

    @Override
    public void populateJobContainerTargets(
            final Job.TYPE jobType,
            final List<String> vidList,
            final String[] rawTargets,
            final boolean fromBackup,
            final boolean toOriginalLocation)
    {
        // Failover returns without reading rawTargets or touching vidList, so a null or short
        // array is accepted here.
        if(jobType == Job.TYPE.REPLICA_FAILOVER)
        {
            //Targets are not populated for failover jobs
        }
        else if(jobType == Job.TYPE.RECOVERY_VMS
                || jobType == Job.TYPE.FLASH_BOOT
                || jobType == Job.TYPE.REPLICATION
                || jobType == Job.TYPE.REPLICA_FAILBACK
                || jobType == Job.TYPE.RECOVERY_VMS_FROM_TAPE)
        {
            //The given rawTargets will be for: rawTargets[JS_LU_INDEX], rawTargets[JS_STORAGE_INDEX],
            // rawTargets[JS_NETWORK_INDEX] and rawTargets[JS_POOL_INDEX]
            if(rawTargets == null || rawTargets.length != VALID_RECOVERY_TARGET_COUNT)
            {
                // The message gets the actual length, or 0 when the array is null, plus the
                // expected 4. A three-element array therefore reports 3 against 4.
                throw new FeatureNotSupportedException(Lang.get(
                        "proxmox.services.job.bad.job.source.target.count",
                        rawTargets == null
                                ? 0
                                : rawTargets.length,
                        VALID_RECOVERY_TARGET_COUNT));
            }
            else
            {
                final String targetStorageVid = rawTargets[JS_STORAGE_INDEX];
                final String targetNetworkVid = rawTargets[JS_NETWORK_INDEX];
                final String targetPoolVid = rawTargets[JS_POOL_INDEX];

                // Storage is checked only for jobs other than flash boot and only for a non-blank
                // VID. The type name from InventoryTypeService.fromVid(...).getOne() must then
                // equal the Proxmox storage type.
                if(jobType != Job.TYPE.FLASH_BOOT && StringUtils.isNotBlank(targetStorageVid)
                        && !ProxmoxConstants.TYPE.PROXMOX_STORAGE.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne()))
                {
                    throw new FeatureNotSupportedException(
                            Lang.get("proxmox.services.job.bad.job.source.target.storage"));
                }

                // A blank network VID, or one that NetworkUtils reports as a special target,
                // passes without the Proxmox network type check.
                if(StringUtils.isNotBlank(targetNetworkVid) && !NetworkUtils.isSpecialTarget(targetNetworkVid)
                        && !ProxmoxConstants.TYPE.PROXMOX_NETWORK.getTypeName().equals(InventoryTypeService.fromVid(targetNetworkVid).getOne()))
                {
                    throw new FeatureNotSupportedException(
                            Lang.get("proxmox.services.job.bad.job.source.target.network"));
                }

                final String targetLuVid = rawTargets == null
                        ? null
                        : rawTargets[JS_LU_INDEX];

                // Only a null host VID skips this check; a blank string is still resolved and
                // compared with the Proxmox host type.
                if(targetLuVid != null && !ProxmoxConstants.TYPE.PROXMOX_HOST.getTypeName().equals(InventoryTypeService.fromVid(targetLuVid).getOne()))
                {
                    throw new FeatureNotSupportedException(Lang.get("proxmox.services.job.bad.job.source.target.lu"));
                }

                if(StringUtils.isNotBlank(targetPoolVid) && !ProxmoxConstants.TYPE.PROXMOX_POOL.getTypeName().equals(InventoryTypeService.fromVid(targetPoolVid).getOne()))
                {
                    throw new FeatureNotSupportedException(Lang.get("proxmox.services.job.bad.job.source.target.pool"));
                }

                // Every check runs before the first add, so a rejected target leaves vidList
                // unchanged. Entries go in index order. For example, {hostVid, "", netVid, null}
                // for REPLICATION passes the host and network checks and appends hostVid, "",
                // netVid, "".
                vidList.add(targetLuVid);
                vidList.add(targetStorageVid);
                vidList.add(targetNetworkVid);
                // Only the pool is normalised: null becomes "", while a null storage or network
                // VID is appended as null.
                vidList.add(targetPoolVid == null
                        ? ""
                        : targetPoolVid);
            }
        }
        else
        {
            throw new FeatureNotSupportedException(Lang.get("proxmox.services.job.type.not.supported"));
        }
    }

    @Override
    public void updateJobObjectTargetStorages(final Job.TYPE jobType, final JobObject jo)
    {
        // nothing to do
    }

    @Override
    public void createSiteRecoveryActionDetails(final SiteRecoveryAction action, final SiteRecoveryActionDto actionDto)
    {
        // Each site-recovery action method picks its operation from the action's own type through
        // getStrategy, so an unsupported type throws before any operation runs.
        getStrategy(action.getType()).create(action, actionDto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(final SiteRecoveryAction existingAction, final SiteRecoveryActionDto actionDto)
    {
        getStrategy(existingAction.getType()).update(existingAction, actionDto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(final SiteRecoveryAction existingAction, final boolean keepPhysicalItems)
    {
        getStrategy(existingAction.getType()).remove(existingAction, keepPhysicalItems);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(final SiteRecoveryAction action, final SiteRecoveryActionDto actionDto)
    {
        getStrategy(action.getType()).createDto(action, actionDto);
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(final Job.TYPE jobType, final JobObject jo)
    {
        //Not implemented.
    }

    @Override
    public void createOrUpdateChildJobObject(final Job job, final JobObject jo, final JobDto dto)
    {
        // nothing to do
    }

    @Override
    public boolean isDirectConnectSupported()
    {
        // Always true for Proxmox jobs.
        return true;
    }

    private ManageSiteRecoveryActionDetailsOperation getStrategy(final SiteRecoveryAction.TYPE type)
    {
        // Start and stop share one operation, while failover and failback each have their own. A
        // null type makes this switch throw NullPointerException, and any other type throws
        // FeatureNotSupportedException naming that type.
        switch(type)
        {
            case PROXMOX_START_VM:
            case PROXMOX_STOP_VM:
                return manageSiteRecoveryStartStopVmActionDetailsOperation;
            case PROXMOX_FAILOVER:
                return manageSiteRecoveryFailoverActionDetailsOperation;
            case PROXMOX_FAILBACK:
                return manageSiteRecoveryFailbackActionDetailsOperation;
            default:
                throw new FeatureNotSupportedException("Not supported action type: " + type);
        }
    }
}
