package com.company.product.services.licensing.facade;

import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;

import org.springframework.stereotype.Service;

/**
 * Builds the licence information shown to users from the licence and its usage.
 */
@Service
public class LicensingDtoService {

    public LicenseInfoDto toDto(LicenseInfoResponse licenseInfo, ResourceUsageSummaryResponse usageInfo) {
        return new LicenseInfoDto()
                .setType(licenseInfo.getType())
                .setUsedVms(usageInfo.getVms())
                .setUsedSockets(usageInfo.getSockets())
                .setUsedVmsForRtr(usageInfo.getVmsForRtr())
                .setUsedSocketsForRtr(usageInfo.getSocketsForRtr())
                .setUsedEc2Instances(usageInfo.getEc2Instances())
                .setUsedPhysicalServers(usageInfo.getPhysicalServers())
                .setUsedPhysicalWorkstations(usageInfo.getPhysicalWorkstations())
                .setUsedOffice365Users(usageInfo.getOffice365Users())
                .setUsedOracleDatabases(usageInfo.getOracleDatabases())
                .setUsedTotalNasSize(usageInfo.getTotalNasSize())
                .setUsedTotalNasSizeSubscription(usageInfo.getTotalNasSizeSubscription() != null ? usageInfo.getTotalNasSizeSubscription() : 0L)
                .setTotalUsedWorkloads(usageInfo.getTotalUsedWorkloads());
    }
}
