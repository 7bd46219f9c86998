package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;

/**
 * Refreshes the source items of a job run.
 */
@Getter
public class RefreshSourceItemsRequest {
    private final Collection<SourceItem> sourceItems;
    private final StopListener stopListener;
    private final Job job;

    public RefreshSourceItemsRequest(Collection<? extends SourceItem> sourceItems, StopListener stopListener, Job job) {
        this.sourceItems = sourceItems == null ? null : new ArrayList<>(sourceItems);
        this.stopListener = stopListener;
        this.job = job;
    }
}
