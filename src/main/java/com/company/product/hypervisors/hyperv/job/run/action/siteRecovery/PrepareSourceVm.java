/*
 * Tells the base site-recovery preparation whether the source Hyper-V VM supports native
 * application-aware mode, reading the VM's flag inside a read closure.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Hyper-V implementation of the source VM preparation for site recovery.
 */
@Component("SiteRecoveryHypervPrepareSourceVm")
@Scope("prototype")
public class PrepareSourceVm extends com.company.product.services.job.run.processing.action.siteRecovery.PrepareSourceVm
{

    @Override
    protected boolean isNativeVssSupported(SourceObject sourceObject)
    {
        // Left null when the read throws, so errors count as unsupported.
        Boolean nativeVssSupported = null;
        try
        {
            nativeVssSupported = gr.readAndReturn(new ExecuteAndReturnClosure()
            {

                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception
                {
                    // Loads the existing inventory VM for the source vid and casts it to the
                    // Hyper-V model.
                    VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    return (T) Boolean.valueOf(vm.isNativeAppAwareModeSupport());
                }
            });
        } catch (Exception e)
        {
            // treated as not supported
        }
        // True only when the read succeeded and the VM reports support.
        return nativeVssSupported != null && nativeVssSupported;
    }

}
