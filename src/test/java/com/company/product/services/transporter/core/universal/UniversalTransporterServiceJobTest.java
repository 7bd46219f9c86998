package com.company.product.services.transporter.core.universal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A universal transporter added and edited as a host's discovery does: the capabilities that it gives where it found a physical agent,
 * and the monitor address changes flag, are stored; a later edit without capabilities keeps them.
 */
class UniversalTransporterServiceJobTest {

    @Test
    void anEditStoresTheCapabilitiesAndTheMonitorAddressChangesFlag() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        UniversalTransporterService service = context.getBean(UniversalTransporterService.class);
        List<TransporterHost> added = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        try {
            context.getBean(RunAsService.class).runAs(() -> {
                added.add(service.add((AddUniversalTransporterRequest) settings(new AddUniversalTransporterRequest()).setAllowVmwarevSphereCapability(false))
                    .getTransporterHost());
                seen.add(gr.get(TransporterHost.class, added.get(0).getId()).getAllowVmwarevSphereCapability());
                service.update((UpdateUniversalTransporterRequest) settings(new UpdateUniversalTransporterRequest()).setId(added.get(0).getId())
                    .setAllowRepositoryManagementCapability(false).setAllowVmwarevSphereCapability(false).setMonitorAddressChanges(true));
                TransporterHost th = gr.get(TransporterHost.class, added.get(0).getId());
                seen.add(Arrays.asList(th.getAllowRepositoryManagementCapability(), th.getAllowVmwarevSphereCapability(), th.getMonitorAddressChanges()));
                service.update((UpdateUniversalTransporterRequest) settings(new UpdateUniversalTransporterRequest()).setId(added.get(0).getId())
                    .setMonitorAddressChanges(true));
                th = gr.get(TransporterHost.class, added.get(0).getId());
                seen.add(Arrays.asList(th.getAllowRepositoryManagementCapability(), th.getAllowVmwarevSphereCapability(), th.getMonitorAddressChanges()));
            }, BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(false, Arrays.asList(false, false, true), Arrays.asList(false, false, true)), seen);
        } finally {
            context.getBean(RunAsService.class).runAs(() -> {
                for (TransporterHost th : added) {
                    context.getBean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(gr.get(TransporterHost.class, th.getId()))
                        .setDestroyDeployIsPending(false));
                }
            }, BasicAccountInfo.createMasterSystem());
        }
    }

    private static AddTransporterRequest settings(AddTransporterRequest request) {
        return request.setHost("edited-transporter.invalid").setName("Edited transporter " + System.currentTimeMillis()).setPort(9447).setLoadFactor(2)
            .setAdditionalLoadFactor(0).setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setPreventModification(false).setFirewalled(false).setLocal(false);
    }
}
