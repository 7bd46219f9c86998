package com.company.product.hypervisors.proxmox.job.run.action.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.volatiles.ProxmoxVolatileObjectInfo;
import com.company.product.hypervisors.proxmox.volatiles.ProxmoxVolatileObjectServiceIntegration;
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
public class ProxmoxJobVolatileObjectListener extends AbstractHostJobVolatileObjectListener<ProxmoxDiscoveryItem, ProxmoxHost> {

    /**
     * Parameter order differs from field order: targetDi comes before sourceTransporterDi, and
     * targetHost before sourceTransporterHost. Callers must follow the parameter list.
     */
    public ProxmoxJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                            GenericResolver gr,
                                            RunAsService runAsService,
                                            AccountInfo accountInfo,
                                            Job job,
                                            @N ProxmoxDiscoveryItem sourceDi,
                                            @N ProxmoxDiscoveryItem targetDi,
                                            @N ProxmoxDiscoveryItem sourceTransporterDi,
                                            @N ProxmoxDiscoveryItem targetTransporterDi,
                                            @N ProxmoxHost sourceHost,
                                            @N ProxmoxHost targetHost,
                                            @N ProxmoxHost sourceTransporterHost,
                                            @N ProxmoxHost targetTransporterHost,
                                            EventConstants.ACTIVITY activity) {
        super(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, targetDi, sourceTransporterDi, targetTransporterDi,
                sourceHost, targetHost, sourceTransporterHost, targetTransporterHost, activity, "proxmox.services.volatile.not.supported");
    }

    @Override
    protected VolatileObjectInfo createObjectInfo(Long diId, Long hostId) {
        return new ProxmoxVolatileObjectInfo()
                .setDiId(diId)
                .setHostId(hostId)
                .setActivity(getActivity());
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PROXMOX;
    }

    /**
     * The type string is the name of the PLUGIN_OBJECT constant.
     */
    @Override
    protected String getIntegrationObjectType() {
        return ProxmoxVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
