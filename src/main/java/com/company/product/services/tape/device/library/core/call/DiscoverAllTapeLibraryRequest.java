/*
 * Asynchronous-capable request to discover every tape library, carrying a discovery type, a
 * scheduled flag and an optional job. The static factory gives the synchronous, system-initiated
 * form used when a job drives discovery.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;

public class DiscoverAllTapeLibraryRequest extends AsyncSupportedRequest {

    /**
     * Has no default, so the type stays null unless it is set, whereas the single-library request
     * defaults to FULL.
     */
    private DiscoverTapeLibraryRequest.TYPE type;

    private boolean scheduled;

    public boolean isScheduled() {
        return scheduled;
    }

    public DiscoverAllTapeLibraryRequest setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
        return this;
    }

    /**
     * Builds a synchronous AUTO discovery started by the system for the given job. setJob returns
     * void, so it is called separately before the chained setters.
     */
    public static DiscoverAllTapeLibraryRequest createSyncRequest(Job job) {
        DiscoverAllTapeLibraryRequest request = new DiscoverAllTapeLibraryRequest();
        request.setJob(job);
        request.setType(DiscoverTapeLibraryRequest.TYPE.AUTO)
                .setAsync(false)
                .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }

    public DiscoverTapeLibraryRequest.TYPE getType() {
        return type;
    }

    public DiscoverAllTapeLibraryRequest setType(DiscoverTapeLibraryRequest.TYPE type) {
        this.type = type;
        return this;
    }

    private Job job;

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }
}
