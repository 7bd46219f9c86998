package com.company.product.hypervisors.aws.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectInfo;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Records the objects that an AWS plugin job makes (snapshots, instances) under the AWS account of
 * the job's source or target, captured at construction.
 */
public class AwsJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    private final GenericResolver gr;

    private final AwsDiscoveryItem sourceDi;

    private final AwsDiscoveryItem targetDi;

    public AwsJobVolatileObjectListener(VolatileObjectService volatileObjectService, GenericResolver gr, RunAsService runAsService,
            AccountInfo accountInfo, Job job, @N AwsDiscoveryItem sourceDi, @N AwsDiscoveryItem targetDi, EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        AwsDiscoveryItem di = switch (request.getRoleHint().getRole()) {
            case SOURCE, SOURCE_TRANSPORTER -> sourceDi;
            case TARGET, TARGET_TRANSPORTER -> targetDi;
            default -> null;
        };
        // A role without an account cannot hold volatile objects.
        if (di == null) {
            throw new FeatureNotSupportedException("unsupported job role for volatile object: " + request.getRoleHint().getRole());
        }
        return new AwsVolatileObjectInfo()
                .setDiId(gr.reattach(di).getId())
                .setActivity(getActivity());
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.AWS;
    }

    @Override
    protected String getIntegrationObjectType() {
        return AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
