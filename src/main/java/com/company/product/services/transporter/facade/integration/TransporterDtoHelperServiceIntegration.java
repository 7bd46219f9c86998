package com.company.product.services.transporter.facade.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Builds the DTO of a transporter, with what its kind adds (deployment info ...).
 */
public interface TransporterDtoHelperServiceIntegration {

    TransporterHostDto toDto(TransporterHost th) throws Exception;
}
