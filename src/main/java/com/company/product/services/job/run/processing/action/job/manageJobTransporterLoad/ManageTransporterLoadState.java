package com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Map;

/**
 * Action state holding the transporter load requested for each source object of the job, keyed
 * by source object vid. Job object actions assign and release their share of the load through it.
 */
public class ManageTransporterLoadState {
    private final Map<String, LoadResult> sourceObjectToLoad;

    public ManageTransporterLoadState(Map<String, LoadResult> sourceObjectToLoad) {
        this.sourceObjectToLoad = sourceObjectToLoad;
    }

    public Map<String, LoadResult> getSourceObjectToLoad() {
        return sourceObjectToLoad;
    }
}
