package com.company.product.hypervisors.vmware.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectInfo;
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
 * Supplies volatile-object info for the source, target and transporter roles of a VMware job from
 * the discovery items captured at construction.
 */
public class VmwareJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    /**
     * The type under which VMware plugin objects are stored.
     */
    public static final String PLUGIN_OBJECT_TYPE = "PLUGIN_OBJECT";

    private final GenericResolver gr;

    private final VmwareDiscoveryItem sourceDi;

    private final VmwareDiscoveryItem targetDi;

    private final VmwareDiscoveryItem sourceTransporterDi;

    private final VmwareDiscoveryItem targetTransporterDi;

    public VmwareJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                           GenericResolver gr,
                                           RunAsService runAsService,
                                           AccountInfo accountInfo,
                                           Job job,
                                           @N VmwareDiscoveryItem sourceDi,
                                           @N VmwareDiscoveryItem targetDi,
                                           @N VmwareDiscoveryItem sourceTransporterDi,
                                           @N VmwareDiscoveryItem targetTransporterDi,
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
        VmwareDiscoveryItem di;
        switch (request.getRoleHint().getRole()) {
            case SOURCE_TRANSPORTER:
                di = sourceTransporterDi;
                break;
            case TARGET_TRANSPORTER:
                di = targetTransporterDi;
                break;
            case SOURCE:
                di = sourceDi;
                break;
            case TARGET:
                di = targetDi;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }

        // A role without a discovery item is one that this job does not play on VMware.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.volatile.not.supported"));
        }

        di = gr.reattach(di);
        return new VmwareVolatileObjectInfo()
                .setDiId(di.getId())
                .setActivity(getActivity());
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    @Override
    protected String getIntegrationObjectType() {
        return PLUGIN_OBJECT_TYPE;
    }
}
