package com.company.product.hypervisors.vmware.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.junit.jupiter.api.Test;

class VmwareInventoryJobTest {

    @Test
    void refreshDiscoversTheEmulatedVms() throws Exception {
        List<Long> ids = EmulatedVcenter.discoveryItemIds();
        assertEquals(2, ids.size());
        GenericResolver gr = EmulatedVcenter.bean(GenericResolver.class);
        assertEquals(4, (int) new com.company.product.services.authentication.runas.closures.RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <R> R execute() {
                        return (R) gr.getInstanceCount(VirtualMachine.class);
                    }
                });
            }
        }.<Integer>runAsMasterSystem());
    }
}
