/*
 * Spring component for the savepoint facade integration on this hypervisor. It implements the
 * create contract but rejects every call, so it never returns savepoint metadata.
 */
package com.company.product.hypervisors.vme.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

@Component
public class VmeSavepointFacadeIntegration implements SavepointFacadeIntegration {
    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        // Callers always get FeatureNotSupportedException instead of a DTO.
        throw new FeatureNotSupportedException();
    }
}
