/*
 * VME version of the host-based volatile object listener. The constructor forwards the services,
 * account, job, the source, target and transporter discovery items and hosts, and the activity,
 * plus a fixed message key for unsupported volatiles. The three overrides supply the VME parts the
 * base class asks for: a VmeVolatileObjectInfo built from a discovery item id and host id, the VME
 * hypervisor type, and the plugin-object serialized type name.
 */
package com.company.product.hypervisors.vme.job.run.action.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.volatiles.VmeVolatileObjectInfo;
import com.company.product.hypervisors.vme.volatiles.VmeVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractHostJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

public class VmeJobVolatileObjectListener extends AbstractHostJobVolatileObjectListener<VmeDiscoveryItem, VmeHost> {

    public VmeJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                        GenericResolver gr,
                                        RunAsService runAsService,
                                        AccountInfo accountInfo,
                                        Job job,
                                        @N VmeDiscoveryItem sourceDi,
                                        @N VmeDiscoveryItem targetDi,
                                        @N VmeDiscoveryItem sourceTransporterDi,
                                        @N VmeDiscoveryItem targetTransporterDi,
                                        @N VmeHost sourceHost,
                                        @N VmeHost targetHost,
                                        @N VmeHost sourceTransporterHost,
                                        @N VmeHost targetTransporterHost,
                                        EventConstants.ACTIVITY activity) {
        // The final string is a message key fixed for VME, so callers cannot supply their own text
        // for the unsupported-volatiles case.
        super(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, targetDi, sourceTransporterDi, targetTransporterDi,
                sourceHost, targetHost, sourceTransporterHost, targetTransporterHost, activity, "vme.services.volatile.not.supported");
    }

    @Override
    protected VolatileObjectInfo createObjectInfo(Long diId, Long hostId) {
        // The ids come from the caller, while the activity is read back through getActivity rather
        // than passed in.
        return new VmeVolatileObjectInfo()
                .setDiId(diId)
                .setHostId(hostId)
                .setActivity(getActivity());
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VME;
    }

    @Override
    protected String getIntegrationObjectType() {
        // Uses the enum constant's string form as the integration object type, so renaming
        // PLUGIN_OBJECT changes the value sent.
        return VmeVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }
}
