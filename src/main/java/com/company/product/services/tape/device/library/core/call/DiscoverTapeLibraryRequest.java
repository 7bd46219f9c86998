/*
 * Request to discover one tape library, which is stored as the base request's device. The
 * discovery type defaults to FULL. The job factory instead creates a synchronous, system-initiated
 * AUTO request that skips locking.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.core.call.DiscoverDeviceRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

public class DiscoverTapeLibraryRequest extends DiscoverDeviceRequest {

    public enum TYPE {FULL, AUTO}

    /**
     * Skips locking because this job-driven discovery request is built with locking disabled;
     * every other field it sets is fixed.
     */
    public static DiscoverTapeLibraryRequest createJobRequest(Job job, TapeLibrary tapeLibrary) {
        DiscoverTapeLibraryRequest request = new DiscoverTapeLibraryRequest();
        request.setJob(job);
        request.setTapeLibrary(tapeLibrary);
        request.setType(TYPE.AUTO);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        request.setSkipLocking(true);
        return request;
    }

    /**
     * FULL unless a caller or the job factory changes it.
     */
    private TYPE type = TYPE.FULL;

    private boolean scheduled;

    public boolean isScheduled() {
        return scheduled;
    }

    public DiscoverTapeLibraryRequest setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
        return this;
    }

    /**
     * Casts the base device, so a non-library device set through setDevice makes this throw
     * ClassCastException.
     */
    public TapeLibrary getTapeLibrary() {
        return (TapeLibrary) getDevice();
    }

    /**
     * Stores the library as the generic device, which is what getTapeLibrary later reads and casts
     * back.
     */
    public DiscoverTapeLibraryRequest setTapeLibrary(TapeLibrary tapeLibrary) {
        setDevice(tapeLibrary);
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public DiscoverTapeLibraryRequest setType(TYPE type) {
        this.type = type;
        return this;
    }

}
