package com.company.product.services.transporter.facade;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.facade.integration.TransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds transporter DTOs: through the integration of the hypervisor the transporter belongs to
 * when there is one, otherwise with the generic fields and deployment info only.
 */
@Service
public class TransporterDtoHelperService extends AbstractTransporterDtoHelperServiceIntegration {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    public TransporterHostDto toDto(TransporterHost th) throws Exception {
        CommonConstants.HvType key = TransporterService.getIntegrationKey(th);
        TransporterDtoHelperServiceIntegration integration = key == null ? null
                : integrationLocatorService.getIntegrations(TransporterDtoHelperServiceIntegration.class).get(key);
        return integration != null && integration != this ? integration.toDto(th) : super.toDto(th);
    }
}
