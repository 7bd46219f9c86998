package com.company.product.services.licensing.allocation.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.Job;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class IsJobInWorkloadLimitsRequest {
    private Collection<LicensedUnitIdentifier> currentlyUsedPhysicalWorkstations;
    private Collection<LicensedUnitIdentifier> currentlyUsedWorkloads;
    private Job job;
    private int limit;
    private Long nasSizeSubscriptionLimit;
}
