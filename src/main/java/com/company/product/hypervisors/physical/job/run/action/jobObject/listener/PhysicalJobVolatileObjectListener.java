package com.company.product.hypervisors.physical.job.run.action.jobObject.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.volatiles.PhysicalVolatileObjectInfo;
import com.company.product.hypervisors.physical.volatiles.PhysicalVolatileObjectServiceIntegration;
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
 * Supplies volatile-object info for the source and target roles of a physical job: the discovery
 * item of the machine the object was created on. Transporter roles run on the same machine.
 */
public class PhysicalJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    private final GenericResolver gr;

    private final PhysicalDiscoveryItem sourceDi;

    private final PhysicalDiscoveryItem targetDi;

    public PhysicalJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                             GenericResolver gr,
                                             RunAsService runAsService,
                                             AccountInfo accountInfo,
                                             Job job,
                                             @N PhysicalDiscoveryItem sourceDi,
                                             @N PhysicalDiscoveryItem targetDi,
                                             EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        PhysicalDiscoveryItem di;
        switch (request.getRoleHint().getRole()) {
            case SOURCE:
            case SOURCE_TRANSPORTER:
                di = sourceDi;
                break;
            case TARGET:
            case TARGET_TRANSPORTER:
                di = targetDi;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }

        // A role without a discovery item has nothing the product could clean up later.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("physical.services.volatile.not.supported"));
        }

        di = gr.reattach(di);

        return new PhysicalVolatileObjectInfo()
                .setDiId(di.getId())
                .setActivity(getActivity());
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PHYSICAL;
    }

    @Override
    protected String getIntegrationObjectType() {
        return PhysicalVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
