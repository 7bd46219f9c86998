package com.company.product.services.ransomware.run.core.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import lombok.AccessLevel;
import lombok.Getter;

@EventObject(
        id = RansomwareScanRunJobInfectedEvent.ID,
        uuid = "91F2E4F5424D48008BEE1C3CB039FBFF",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
@Getter
public class RansomwareScanRunJobInfectedEvent extends AbstractJobEvent implements ParameterAware {

    // Compile-time constant so the annotation above and other code can share the same id.
    public static final String ID = "infected1";

    @Getter(AccessLevel.NONE)
    private static Long rParam = ResourceConstants.TYPE.ACTIVITY.getTypeUuid();

    private String[] relatedVids;
    private Long lParam;

    public RansomwareScanRunJobInfectedEvent(String sourceName, String sourceType, Job job, JobTypeDescriptor descriptor,
                                          Long activityId, String sourceRepositoryVid, String savepointVid)
    {
        super();

        // job must be non-null; only its id goes into the job info, and its name is read again for
        // the description.
        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("services.ransomware.scan.job.infected.title", sourceName, sourceType);
        // descriptor must be non-null.
        setL7Description("services.ransomware.scan.job.infected.text", sourceName, sourceType, job.getName(), descriptor.getJobTypeName(false));

        this.lParam = activityId;

        // Same order as the non-job infected event: repository first, then savepoint.
        setRelatedVids(sourceRepositoryVid, savepointVid);
    }

    public Long getRParam() {
        return rParam;
    }

    @Override
    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }
}
