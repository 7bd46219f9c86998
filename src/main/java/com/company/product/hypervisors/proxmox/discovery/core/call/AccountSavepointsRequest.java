package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.libs.proxmox.service.ProxmoxService;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * Adds the snapshots that a replication created on the replica VM to the inventory as savepoints,
 * through the given client; the creation time is that of the replication run.
 */
@Getter
@AllArgsConstructor
public class AccountSavepointsRequest {

    private final ProxmoxService proxmoxService;
    private final VirtualMachine vm;
    private final String[] savepointUuids;
    private final DateTime creationTime;
}
