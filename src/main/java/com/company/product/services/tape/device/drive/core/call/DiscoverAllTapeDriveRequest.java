package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to discover every standalone tape drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverAllTapeDriveRequest extends AsyncSupportedRequest {

    private Job job;

    /**
     * When true, detached drives are discovered as well.
     */
    private boolean ignoreDetached;

    /**
     * A synchronous, system-initiated discovery tied to the given job.
     */
    public static DiscoverAllTapeDriveRequest createSyncRequest(boolean ignoreDetached, Job job) {
        DiscoverAllTapeDriveRequest request = new DiscoverAllTapeDriveRequest().setIgnoreDetached(ignoreDetached).setJob(job);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }
}
