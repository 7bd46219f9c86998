package com.company.product.hypervisors.nutanix.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectInfo;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Supplies volatile-object info for the source, target and transporter roles: the Nutanix
 * cluster (discovery item) of the role, captured at construction.
 */
public class NutanixJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    private final GenericResolver gr;

    private final NutanixDiscoveryItem sourceDi;

    private final NutanixDiscoveryItem targetDi;

    private final NutanixDiscoveryItem sourceTransporterDi;

    private final NutanixDiscoveryItem targetTransporterDi;

    public NutanixJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                            GenericResolver gr,
                                            RunAsService runAsService,
                                            AccountInfo accountInfo,
                                            Job job,
                                            @N NutanixDiscoveryItem sourceDi,
                                            @N NutanixDiscoveryItem targetDi,
                                            @N NutanixDiscoveryItem sourceTransporterDi,
                                            @N NutanixDiscoveryItem targetTransporterDi,
                                            EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceTransporterDi = sourceTransporterDi;
        this.targetTransporterDi = targetTransporterDi;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        NutanixDiscoveryItem di = switch (request.getRoleHint().getRole()) {
            case SOURCE_TRANSPORTER -> sourceTransporterDi;
            case TARGET_TRANSPORTER -> targetTransporterDi;
            case SOURCE -> sourceDi;
            case TARGET -> targetDi;
            default -> throw new FeatureNotSupportedException("unsupported job role for volatile object");
        };

        // A role without a discovery item cannot hold volatile objects.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("nutanix.services.volatile.not.supported"));
        }

        // The id is read from the reattached item, not from the instance captured at construction.
        di = gr.reattach(di);

        return new NutanixVolatileObjectInfo()
                .setDiId(di.getId())
                .setActivity(getActivity());
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NUTANIX;
    }

    /**
     * The type string is the name of the PLUGIN_OBJECT constant.
     */
    @Override
    protected String getIntegrationObjectType() {
        return NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
