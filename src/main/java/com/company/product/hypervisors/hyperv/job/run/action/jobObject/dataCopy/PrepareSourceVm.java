/*
 * Hyper-V version of the source VM preparation step, overriding two checks of the base class.
 * Native VSS support comes from the flag on the source VM's inventory record, and agent-based VSS
 * follows the given setting unchanged.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("HypervPrepareSourceVm")
@Scope("prototype")
public class PrepareSourceVm extends com.company.product.services.job.run.processing.action.jobObject.PrepareSourceVm {
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * An exception during the lookup is swallowed and leaves the value null, which, like a null
     * result, is reported as false, so a failed lookup counts as unsupported.
     */
    @Override
    protected boolean isNativeVssSupported(final SourceObject sourceObject) {
        Boolean nativeVssSupported = null;
        try {
            nativeVssSupported = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    return (T) Boolean.valueOf(vm.isNativeAppAwareModeSupport());
                }
            });
        } catch (Exception ignored) {
        }
        return nativeVssSupported == null ? false : nativeVssSupported;
    }

    /**
     * No Hyper-V condition is added: the enabled flag passed in is the result.
     */
    @Override
    protected boolean isUseAgentBasedVSS(boolean agentBasedVSSEnabled) {
        return agentBasedVSSEnabled;
    }
}
