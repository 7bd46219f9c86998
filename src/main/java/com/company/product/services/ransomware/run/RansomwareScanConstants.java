package com.company.product.services.ransomware.run;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Constants only. HV_TYPE_RANSOMWARE_SUPPORTED comes from Arrays.asList, so its size is fixed: set
 * works, while add and remove throw.
 */
public class RansomwareScanConstants {

    /**
     * Identifier of the scheduled ransomware scan task, kept as a fixed string.
     */
    public static final String SCHEDULED_TASK_RANSOMWARE_SCAN = "E695E08F33E34CA8B31F8C39F6629CB4";

    /**
     * List of hyper visor types supported by ransomware scan
     */
    public static final List<CommonConstants.HvType> HV_TYPE_RANSOMWARE_SUPPORTED =
            Arrays.asList(CommonConstants.HvType.VMWARE, CommonConstants.HvType.VCLOUD, CommonConstants.HvType.HYPERV,
                    CommonConstants.HvType.NUTANIX, CommonConstants.HvType.PROXMOX, CommonConstants.HvType.AWS,
                    CommonConstants.HvType.PHYSICAL);

    /**
     * Supported job types after which ransomware scan must be triggered
     * if 'scan after backup' ransomware scan option is enabled
     */
    public static final Set<Job.TYPE> SCAN_AFTER_BACKUP_JOB_TYPE_SUPPORTED = CollectionUtils.set(Job.TYPE.BACKUP,
            Job.TYPE.BACKUP_COPY);
}
