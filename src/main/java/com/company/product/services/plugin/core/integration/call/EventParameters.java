package com.company.product.services.plugin.core.integration.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * What the events that a plugin reports refer to. Only the job and the hypervisor type are always
 * known; the rest is null where the reporter has no such thing.
 */
public interface EventParameters {

    Job getJob();

    CommonConstants.HvType getHvType();

    default JobExecution getJobExecution() {
        return null;
    }

    default EventConstants.ACTIVITY getJobActivity() {
        return null;
    }

    default SourceObject getSourceObject() {
        return null;
    }

    /**
     * The vid of the source item; that of the source object by default.
     */
    default String getSourceVid() {
        return getSourceObject() == null ? null : getSourceObject().getSourceVid();
    }

    /**
     * The vid of the target item; that of the source object by default.
     */
    default String getTargetVid() {
        return getSourceObject() == null ? null : getSourceObject().getTargetVid();
    }

    default String getTargetLuVid() {
        return getSourceObject() == null ? null : getSourceObject().getTargetLuVid();
    }

    default String getTargetCurrentName() {
        return getSourceObject() == null ? null : getSourceObject().getTargetCurrentName();
    }

    default String getSourceStorageVid() {
        return null;
    }

    default String getTargetStorageVid() {
        return null;
    }

    default String getTargetName() {
        return null;
    }

    default String getResolvedTargetName() {
        return null;
    }

    default TransporterHost getSourceTransporter() {
        return null;
    }

    default TransporterHost getTargetTransporter() {
        return null;
    }

    /**
     * The limit on how many events of a kind the job raises, or null for none.
     */
    default JobEventRestriction getJobEventRestriction() {
        return null;
    }
}
