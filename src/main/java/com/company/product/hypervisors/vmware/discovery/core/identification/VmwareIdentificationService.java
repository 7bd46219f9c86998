package com.company.product.hypervisors.vmware.discovery.core.identification;

import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalVmRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmIdentityInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the stored VM that a VM reported by vSphere is. The instance uuid identifies a VM within
 * its vCenter; when it does not match (e.g. the VM was re-registered), the MOR id together with
 * the BIOS uuid does, and last the BIOS uuid together with the configuration file path.
 */
@Service("VmwareIdentificationService")
public class VmwareIdentificationService {

    @Autowired
    private GenericResolver gr;

    /**
     * The stored VM of the request's discovery item that has the identity; null when none has.
     * VMs whose ids the request names as already matched are never returned.
     */
    @Transactional(readOnly = true)
    public VirtualMachine findLocalVm(FindLocalVmRequest request) throws VirtualMachineServiceException {
        try {
            VmIdentityInfo identity = request.getIdentity();
            VmwareDiscoveryItem di = gr.reattach(request.getDi());
            Set<Long> skipVms = request.getSkipVms() == null ? Collections.emptySet() : request.getSkipVms();

            if (identity.getInstanceUuid() != null) {
                VirtualMachine vm = first(gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("id"),
                        "instanceUuid", identity.getInstanceUuid()), di, skipVms, null);
                if (vm != null) {
                    return vm;
                }
            }
            if (identity.getMorId() != null) {
                VirtualMachine vm = first(gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("id"),
                        "morId", identity.getMorId()), di, skipVms, candidate -> Objects.equals(candidate.getUuid(), identity.getHwUuid()));
                if (vm != null) {
                    return vm;
                }
            }
            if (identity.getHwUuid() != null && identity.getVmPathName() != null) {
                return first(gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("id"),
                        "uuid", identity.getHwUuid()), di, skipVms,
                        candidate -> Objects.equals(candidate.getVmPathName(), identity.getVmPathName()));
            }
            return null;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    private static VirtualMachine first(List<VirtualMachine> candidates, VmwareDiscoveryItem di, Set<Long> skipVms,
            java.util.function.Predicate<VirtualMachine> extraCheck) {
        for (VirtualMachine candidate : candidates) {
            if (skipVms.contains(candidate.getId()) || candidate.getHost() == null || !candidate.isSameDiscoveryItem(di)) {
                continue;
            }
            if (extraCheck == null || extraCheck.test(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
