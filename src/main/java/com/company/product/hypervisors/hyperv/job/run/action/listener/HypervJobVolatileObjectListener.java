package com.company.product.hypervisors.hyperv.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectInfo;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectServiceIntegration;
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
 * Supplies volatile-object info for the source, target and transporter roles from the items
 * captured at construction.
 */
public class HypervJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    private final GenericResolver gr;

    private final HypervDiscoveryItem sourceDi;

    private final HypervDiscoveryItem sourceTransporterDi;

    private final HypervDiscoveryItem targetDi;

    private final HypervDiscoveryItem targetTransporterDi;

    private final HypervHost sourceHost;

    private final HypervHost sourceTransporterHost;

    private final HypervHost targetHost;

    private final HypervHost targetTransporterHost;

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
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceTransporterDi = sourceTransporterDi;
        this.targetTransporterDi = targetTransporterDi;
        this.sourceHost = sourceHost;
        this.targetHost = targetHost;
        this.sourceTransporterHost = sourceTransporterHost;
        this.targetTransporterHost = targetTransporterHost;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        HypervDiscoveryItem di;
        HypervHost host;

        // Any role other than the four listed fails with FeatureNotSupportedException.
        switch (request.getRoleHint().getRole()) {
            case SOURCE_TRANSPORTER:
                di = sourceTransporterDi;
                host = sourceTransporterHost;
                break;
            case TARGET_TRANSPORTER:
                di = targetTransporterDi;
                host = targetTransporterHost;
                break;
            case SOURCE:
                di = sourceDi;
                host = sourceHost;
                break;
            case TARGET:
                di = targetDi;
                host = targetHost;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }

        // A null discovery item marks the role as unsupported. Only the item is checked, so each
        // role that has an item also needs a non-null host.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("hyperv.services.volatile.not.supported"));
        }

        // The id is read from the reattached item, not from the instance captured at construction.
        di = gr.reattach(di);

        return new HypervVolatileObjectInfo()
                .setDiId(di.getId())
                .setHostId(host.getId())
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
