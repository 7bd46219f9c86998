package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Supplies volatile-object info for the source, target and transporter roles from the items
 * captured at construction.
 *
 * @param <D> the discovery item type of the hypervisor
 * @param <H> the host type of the hypervisor
 */
public abstract class AbstractHostJobVolatileObjectListener<D extends DiscoveryItem, H extends VirtualHost> extends AbstractJobVolatileObjectListener {

    private final GenericResolver gr;

    private final String notSupportedKey;

    private final D sourceDi;

    private final D sourceTransporterDi;

    private final D targetDi;

    private final D targetTransporterDi;

    private final H sourceHost;

    private final H sourceTransporterHost;

    private final H targetHost;

    private final H targetTransporterHost;

    /**
     * Parameter order differs from field order: targetDi comes before sourceTransporterDi, and
     * targetHost before sourceTransporterHost. Callers must follow the parameter list.
     */
    protected AbstractHostJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                                    GenericResolver gr,
                                                    RunAsService runAsService,
                                                    AccountInfo accountInfo,
                                                    Job job,
                                                    D sourceDi,
                                                    D targetDi,
                                                    D sourceTransporterDi,
                                                    D targetTransporterDi,
                                                    H sourceHost,
                                                    H targetHost,
                                                    H sourceTransporterHost,
                                                    H targetTransporterHost,
                                                    EventConstants.ACTIVITY activity,
                                                    String notSupportedKey) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.notSupportedKey = notSupportedKey;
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
        D di;
        H host;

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
            throw new FeatureNotSupportedException(Lang.get(notSupportedKey));
        }

        // The id is read from the reattached item, not from the instance captured at construction.
        di = gr.reattach(di);

        return createObjectInfo(di.getId(), host.getId());
    }

    /**
     * Makes the hypervisor's own volatile-object info for the discovery item and host ids and the
     * activity of the job.
     */
    protected abstract VolatileObjectInfo createObjectInfo(Long diId, Long hostId);
}
