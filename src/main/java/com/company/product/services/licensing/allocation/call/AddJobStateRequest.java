package com.company.product.services.licensing.allocation.call;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AddJobStateRequest {
    private HvType hvType;
    private Long jobId;
    private Job.TYPE jobType;
    private Collection<UsedHostInfo> usedHosts;
    private Collection<LicensedUnitIdentifier> usedItems;
}
