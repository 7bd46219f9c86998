package com.company.product.services.util.volatiles.integration.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.model.VolatileObject;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks an integration to remove a tracked object, on behalf of the job that made it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveIntegrationVolatileObjectRequest {

    private VolatileObject volatileObject;
    private Job job;
}
