package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

/**
 * Turns the job's disk, storage and network mappings into the identifiers a hypervisor plugin
 * understands. Each hypervisor type supplies its own resolver.
 */
public interface MappingResolver {

    String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk);

    String resolveDiskTargetIdentifier(ComponentMapping mapping);

    /**
     * The storage a disk without its own mapping goes to, or null when the plugin picks it.
     */
    String resolveDefaultTargetStorage(SourceObject jobObject);

    String resolveConfigFileTargetStorage(SourceObject jobObject);

    String resolveNicSourceIdentifier(VmVirtualNic virtualNic);

    String resolveNicTargetIdentifier(Net network);

    /**
     * The network a NIC without its own mapping connects to, or null when there is none.
     */
    Net resolveDefaultTargetNetwork(SourceObject sourceObject);

    /**
     * The network among the available ones that matches the candidate, or null.
     */
    Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks);
}
