package com.company.product.services.globalsearch.facade.query.jobs;

import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.hibernate.transform.ResultTransformer;

/**
 * Reads rows of "id, name, hvType, type" from the Jobs table into job items. The hypervisor type and the job type are
 * stored as the ordinals of their constants, and the driver may give the numbers as any Number.
 */
public class JobItemResultTransformer implements ResultTransformer {

    @Override
    public Object transformTuple(final Object[] tuple, final String[] aliases) {
        return new JobItemDto()
                .setId(((Number) tuple[0]).longValue())
                .setName((String) tuple[1])
                .setHvType(tuple[2] == null ? null : CommonConstants.HvType.values()[((Number) tuple[2]).intValue()].name())
                .setType(tuple[3] == null ? null : Job.TYPE.values()[((Number) tuple[3]).intValue()].name());
    }

    @Override
    public List transformList(final List collection) {
        return collection;
    }
}
