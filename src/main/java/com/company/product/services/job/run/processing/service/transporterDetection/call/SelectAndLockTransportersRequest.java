/*
 * Parameter holder for a stoppable request that selects and locks source and target transporters
 * for a job. It carries the job or site recovery action, the source objects, the disk count, the
 * hypervisor and job type, tape cartridge details, load data and two lock flags. Every setter
 * returns this, so a caller builds the whole request in one chain before passing it on. Three
 * getters do more than return a field: the excluded transporter ids are never null, source objects
 * can be loaded lazily from a supplier, and getOptions picks options in a fixed order of
 * preference.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class SelectAndLockTransportersRequest extends AbstractStoppableRequest {
    private                TransporterDetectionResponse 	transporterDetectionResponse;
    private                LoadResult                   	transporterLoadResult;
    private                SourceObjectInfo             	srcInfo;
    private                SourceObject                 	sourceObject;
    /**
     * Cached result of getSourceObjects; null means the list has not been resolved yet.
     */
    private                List<? extends SourceObject> 	sourceObjects;
	/**
	 * Consulted only when sourceObjects is still null at the time getSourceObjects runs, so a list
	 * passed to setSourceObjects takes precedence over it.
	 */
	private                Supplier<List<? extends SourceObject>> sourceObjectsSupplier;
    private                Job                          	job;
    private                SiteRecoveryAction           	siteRecoveryAction;
    private                EventConstants.ACTIVITY      	activity;
    /**
     * Both lock flags read false until their setters are called.
     */
    private                boolean                      	lockSourceTransporter;
    private                boolean                      	lockTargetTransporter;
    /**
     * Starts as an empty immutable set, and the setter maps null back to it, so readers can
     * iterate or call contains without a null check.
     */
    private                Set<Long>                    	excludedAutomaticTransporterIds = Collections.emptySet();
    private                int  						 	diskCount;
	private                Job.TYPE                       	jobType;
    private                CommonConstants.HvType       	hvType;
	private                JobOptions                   	preferredJobOptions;
	private                TapeCartridge                	sourceCartridge;
	private                TransporterHost              	sourceCartridgeTransporter;
	public                 String                       	targetStorageVid;

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public SelectAndLockTransportersRequest setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public boolean isLockSourceTransporter() {
        return lockSourceTransporter;
    }

    public SelectAndLockTransportersRequest setLockSourceTransporter(boolean lockSourceTransporter) {
        this.lockSourceTransporter = lockSourceTransporter;
        return this;
    }

    public boolean isLockTargetTransporter() {
        return lockTargetTransporter;
    }

    public SelectAndLockTransportersRequest setLockTargetTransporter(boolean lockTargetTransporter) {
        this.lockTargetTransporter = lockTargetTransporter;
        return this;
    }

    public Set<Long> getExcludedAutomaticTransporterIds() {
        return excludedAutomaticTransporterIds;
    }

    public SelectAndLockTransportersRequest setExcludedAutomaticTransporterIds(Set<Long> excludedAutomaticTransporterIds) {
        this.excludedAutomaticTransporterIds = excludedAutomaticTransporterIds == null ? Collections.emptySet() : excludedAutomaticTransporterIds;
        return this;
    }

    public int getDiskCount() {
        return diskCount;
    }

    /**
     * Left unset, the count reads 0 because the field is a primitive int.
     */
    public SelectAndLockTransportersRequest setDiskCount(int diskCount) {
        this.diskCount = diskCount;
        return this;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public SelectAndLockTransportersRequest setSrcInfo(SourceObjectInfo srcInfo) {
        this.srcInfo = srcInfo;
        return this;
    }

    public TransporterDetectionResponse getTransporterDetectionResponse() {
        return transporterDetectionResponse;
    }

    public SelectAndLockTransportersRequest setTransporterDetectionResponse(TransporterDetectionResponse transporterDetectionResponse) {
        this.transporterDetectionResponse = transporterDetectionResponse;
        return this;
    }

    public SourceObject getSourceObject() {
        return sourceObject;
    }

    public SelectAndLockTransportersRequest setSourceObject(SourceObject sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

	public List<? extends SourceObject> getSourceObjects() {
		// The supplier's list is cached in sourceObjects, so the supplier runs once per request;
		// if it returns null, the field stays null and the next call asks the supplier again.
		if (this.sourceObjects == null) {
			// With no supplier the result is an empty immutable list, so a request built with
			// neither setter yields a list of size 0 rather than null.
			this.sourceObjects = this.sourceObjectsSupplier == null ? Collections.emptyList() : this.sourceObjectsSupplier.get();
		}
		return this.sourceObjects;
	}

	/**
	 * Setting null here clears the cache, so the next getSourceObjects call falls back to the
	 * supplier again.
	 */
	public SelectAndLockTransportersRequest setSourceObjects(List<? extends SourceObject> sourceObjects) {
        this.sourceObjects = sourceObjects;
        return this;
    }

	public SelectAndLockTransportersRequest setSourceObjectsSupplier(Supplier<List<? extends SourceObject>> sourceObjectsSupplier) {
		this.sourceObjectsSupplier = sourceObjectsSupplier;
		return this;
	}

    public Job getJob() {
        return job;
    }

    public SelectAndLockTransportersRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryAction() {
        return siteRecoveryAction;
    }

    public SelectAndLockTransportersRequest setSiteRecoveryAction(SiteRecoveryAction siteRecoveryAction) {
        this.siteRecoveryAction = siteRecoveryAction;
        return this;
    }

    public LoadResult getTransporterLoadResult() {
        return transporterLoadResult;
    }

    public SelectAndLockTransportersRequest setTransporterLoadResult(LoadResult transporterLoadResult) {
        this.transporterLoadResult = transporterLoadResult;
        return this;
    }

    public Job.TYPE getJobType() {
        return jobType;
    }

    public SelectAndLockTransportersRequest setJobType(Job.TYPE jobType) {
        this.jobType = jobType;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public SelectAndLockTransportersRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }
	/**
	 * Sets the preferred job options.
	 *
	 * The preferred job options are used instead of the current job/site recovery action options.
	 */
	public SelectAndLockTransportersRequest setPreferredJobOptions(JobOptions preferredJobOptions) {
		// Passing null restores the normal order in getOptions, where recovery action options come
		// before job options.
		this.preferredJobOptions = preferredJobOptions;
		return this;
	}
	/**
	 * Gets the job options which should be used
	 */
	public JobOptions getOptions() {
		if (preferredJobOptions != null) {
			return preferredJobOptions; // preferred options
		}
		// A site recovery action without options of its own does not stop the fallback: with
		// getSiteRecoveryAction() set but its getOptions() returning null, the job's options are
		// returned.
		if (getSiteRecoveryAction() != null && getSiteRecoveryAction().getOptions() != null) {
			return getSiteRecoveryAction().getOptions(); // site recovery action options
		}
		// This line is reached only when neither preferred nor recovery action options exist, so a
		// job must be set in that case.
		return getJob().getJobOptions(); // job options
	}

	public TapeCartridge getSourceCartridge() {
		return sourceCartridge;
	}

	public SelectAndLockTransportersRequest setSourceCartridge(TapeCartridge sourceCartridge) {
		this.sourceCartridge = sourceCartridge;
		return this;
	}

	public TransporterHost getSourceCartridgeTransporter() {
		return sourceCartridgeTransporter;
	}

	public SelectAndLockTransportersRequest setSourceCartridgeTransporter(TransporterHost sourceCartridgeTransporter) {
		this.sourceCartridgeTransporter = sourceCartridgeTransporter;
		return this;
	}

	public String getTargetStorageVid() {
		return targetStorageVid;
	}

	public SelectAndLockTransportersRequest setTargetStorageVid(String targetStorageVid) {
		this.targetStorageVid = targetStorageVid;
		return this;
	}

}
