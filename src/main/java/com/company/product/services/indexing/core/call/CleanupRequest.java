package com.company.product.services.indexing.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Builder;
import lombok.Getter;

/**
 * Stops what an indexing left running in the VM and removes its files, through the VM agent when
 * there is one and through guest scripts otherwise.
 */
@Getter
@Builder
public class CleanupRequest {
    private final VirtualMachine vm;
    private final Identifiable credential;
    private final @N ScriptExecution scriptExecution;
    private final @N TransporterHost transporterHost;
    private final StopListener stopListener;
}
