/*
 * Holds fixed lists of site recovery action types for query parameters, grouped by direction
 * (failover or failback) and by platform pair. Each list is built with List.of, so it is
 * unmodifiable and rejects null entries.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.services.job.management.core.model.SiteRecoveryAction.TYPE;

import java.util.List;

import static com.company.product.services.job.management.core.model.SiteRecoveryAction.TYPE.AWS_FAILBACK;
import static com.company.product.services.job.management.core.model.SiteRecoveryAction.TYPE.AWS_FAILOVER;
import static com.company.product.services.job.management.core.model.SiteRecoveryAction.TYPE.HYPERV_FAILBACK;
import static com.company.product.services.job.management.core.model.SiteRecoveryAction.TYPE.HYPERV_FAILOVER;
import static com.company.product.services.job.management.core.model.SiteRecoveryAction.TYPE.PROXMOX_FAILBACK;
import static com.company.product.services.job.management.core.model.SiteRecoveryAction.TYPE.PROXMOX_FAILOVER;
import static com.company.product.services.job.management.core.model.SiteRecoveryAction.TYPE.VMWARE_FAILBACK;
import static com.company.product.services.job.management.core.model.SiteRecoveryAction.TYPE.VMWARE_FAILOVER;

public final class SiteRecoveryActionQueryLists {

    /**
     * The two direction lists each hold exactly one type per platform, in the same platform order.
     */
    public static final List<TYPE> FAILOVER_ACTION_TYPES = List.of(VMWARE_FAILOVER, HYPERV_FAILOVER, AWS_FAILOVER, PROXMOX_FAILOVER);
    public static final List<TYPE> FAILBACK_ACTION_TYPES = List.of(VMWARE_FAILBACK, HYPERV_FAILBACK, AWS_FAILBACK, PROXMOX_FAILBACK);
    public static final List<TYPE> VMWARE_PAIR_TYPES = List.of(VMWARE_FAILOVER, VMWARE_FAILBACK);
    public static final List<TYPE> HYPERV_PAIR_TYPES = List.of(HYPERV_FAILOVER, HYPERV_FAILBACK);
    public static final List<TYPE> AWS_PAIR_TYPES = List.of(AWS_FAILOVER, AWS_FAILBACK);
    public static final List<TYPE> PROXMOX_PAIR_TYPES = List.of(PROXMOX_FAILOVER, PROXMOX_FAILBACK);
    /**
     * Covers VMware, Hyper-V and Proxmox in both directions and leaves out both AWS types.
     */
    public static final List<TYPE> VM_HYPERV_ACTION_TYPES = List.of(VMWARE_FAILOVER, HYPERV_FAILOVER, PROXMOX_FAILOVER, VMWARE_FAILBACK, HYPERV_FAILBACK, PROXMOX_FAILBACK);

    private SiteRecoveryActionQueryLists() {
    }
}
