package com.company.product.services.indexing.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Finds the volumes of the VM to index, through the VM agent when there is one and through guest
 * scripts otherwise. Volumes on the disks of the SCSI ids given are left out.
 */
@Getter
@Builder
public class PrepareRequest {
    private final VirtualMachine vm;
    private final Identifiable credential;
    private final @N ScriptExecution scriptExecution;
    private final StopListener stopListener;
    private final List<String> skippedScsiIdList;
    private final CommonConstants.HvType hvType;
    private final @N TransporterHost transporterHost;
}
