/*
 * Declares the savepoint facade operations an integration can provide. Only create must be
 * implemented, turning processing metadata into a DTO. Listing savepoints throws
 * FeatureNotSupportedException by default, and CPU architecture lookup returns null by default.
 */
package com.company.product.services.savepoint.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.GetSavepointListRequest;
import com.company.product.api.services.job.management.dto.GetSavepointListResponse;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import java.util.List;

public interface SavepointFacadeIntegration {

    SavepointMetadataDto create(SavepointMetadata savepointMetadata);

    default List<SavepointDto> getSavepoints(String vid, Integer limit) {
        throw new FeatureNotSupportedException();
    }

    default GetSavepointListResponse listSavepoints(GetSavepointListRequest request) throws SavepointFacadeIntegrationException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns null rather than ARCH.NOT_DETECT when not overridden, so callers must handle a
     * missing architecture.
     */
    default ApiConstants.ARCH getCpuArchitecture(Savepoint savepoint) throws SavepointServiceException {
        return null;
    }

}
