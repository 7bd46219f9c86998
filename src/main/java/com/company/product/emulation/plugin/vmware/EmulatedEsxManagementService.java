package com.company.product.emulation.plugin.vmware;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmResponse;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Emulated management of free ESXi hosts: it keeps the power state of the VMs it is asked about
 * and the networks it created, and every call succeeds. SSH is always reported as enabled.
 */
public class EmulatedEsxManagementService implements EsxManagementService {
    private static final Map<String, Boolean> poweredOn = new ConcurrentHashMap<>();
    private static final Set<String> networks = ConcurrentHashMap.newKeySet();

    private final LogService ls;

    public EmulatedEsxManagementService(LogService ls) {
        this.ls = ls;
    }

    @Override
    public PowerOffVmResponse powerOffVm(PowerOffVmRequest powerOffVmRequest) {
        poweredOn.put(powerOffVmRequest.getMorId(), false);
        ls.getDefaultLogger().info("Emulator: powered off VM " + powerOffVmRequest.getMorId());
        return new PowerOffVmResponse().setSuccess(true);
    }

    @Override
    public DestroyVmResponse destroyVm(DestroyVmRequest destroyVmRequest) {
        poweredOn.remove(destroyVmRequest.getMorId());
        ls.getDefaultLogger().info("Emulator: destroyed VM " + destroyVmRequest.getMorId());
        return new DestroyVmResponse().setSuccess(true);
    }

    @Override
    public PowerOnVmResponse powerOnVm(PowerOnVmRequest powerOnVmRequest) {
        poweredOn.put(powerOnVmRequest.getMorId(), true);
        ls.getDefaultLogger().info("Emulator: powered on VM " + powerOnVmRequest.getMorId());
        return new PowerOnVmResponse().setSuccess(true);
    }

    @Override
    public CheckSshResponse checkSshSupport(CheckSshRequest checkSshRequest) {
        return new CheckSshResponse().setSuccess(true).setSupported(true);
    }

    @Override
    public CreateNetworkResponse createNetwork(CreateNetworkRequest createNetworkRequest) {
        // A name created before is reported as created again, as the host keeps one network per name.
        networks.add(createNetworkRequest.getName());
        ls.getDefaultLogger().info("Emulator: created network " + createNetworkRequest.getName());
        return new CreateNetworkResponse().setSuccess(true);
    }
}
