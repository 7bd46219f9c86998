package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.plugin.core.integration.call.EventParameters;

import lombok.Getter;

/**
 * What the events of a bare metal recovery refer to. A recovery runs outside any job, so there is
 * no job; the session, the backup object recovered, its repository and the two transporters are.
 */
@Getter
public class BmrEventParameters implements EventParameters {

    private final String sessionUuid;
    private final String sourceVid;
    private final String sourceStorageVid;
    private final String targetName;
    private final TransporterHostInfo sourceTransporterInfo;
    private final TransporterHostInfo targetTransporterInfo;

    public BmrEventParameters(String sessionUuid, String sourceVid, String sourceStorageVid, String targetName,
                              TransporterHostInfo sourceTransporterInfo, TransporterHostInfo targetTransporterInfo) {
        this.sessionUuid = sessionUuid;
        this.sourceVid = sourceVid;
        this.sourceStorageVid = sourceStorageVid;
        this.targetName = targetName;
        this.sourceTransporterInfo = sourceTransporterInfo;
        this.targetTransporterInfo = targetTransporterInfo;
    }

    @Override
    public Job getJob() {
        return null;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PHYSICAL;
    }

    @Override
    public EventConstants.ACTIVITY getJobActivity() {
        return EventConstants.ACTIVITY.RECOVER_BACKUP;
    }
}
