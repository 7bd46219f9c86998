package com.company.product.hypervisors.hyperv.job.run.action.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectInfo;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractHostJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Supplies volatile-object info for the source, target and transporter roles from the items
 * captured at construction.
 */
public class HypervJobVolatileObjectListener extends AbstractHostJobVolatileObjectListener<HypervDiscoveryItem, HypervHost> {

    /**
     * Parameter order differs from field order: targetDi comes before sourceTransporterDi, and
     * targetHost before sourceTransporterHost. Callers must follow the parameter list.
     */
    public HypervJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                           GenericResolver gr,
                                           RunAsService runAsService,
                                           AccountInfo accountInfo,
                                           Job job,
                                           @N HypervDiscoveryItem sourceDi,
                                           @N HypervDiscoveryItem targetDi,
                                           @N HypervDiscoveryItem sourceTransporterDi,
                                           @N HypervDiscoveryItem targetTransporterDi,
                                           @N HypervHost sourceHost,
                                           @N HypervHost targetHost,
                                           @N HypervHost sourceTransporterHost,
                                           @N HypervHost targetTransporterHost,
                                           EventConstants.ACTIVITY activity) {
        super(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, targetDi, sourceTransporterDi, targetTransporterDi,
                sourceHost, targetHost, sourceTransporterHost, targetTransporterHost, activity, "hyperv.services.volatile.not.supported");
    }

    @Override
    protected VolatileObjectInfo createObjectInfo(Long diId, Long hostId) {
        return new HypervVolatileObjectInfo()
                .setDiId(diId)
                .setHostId(hostId)
                .setActivity(getActivity());
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.HYPERV;
    }

    /**
     * The type string is the name of the PLUGIN_OBJECT constant.
     */
    @Override
    protected String getIntegrationObjectType() {
        return HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
