package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * The recovery points (savepoints) that a replication job created on a replica, to be put into the
 * inventory with the time its snapshot was taken.
 */
@Getter
@AllArgsConstructor
public class AccountSavepointsRequest {

    private final VirtualMachine vm;
    private final String[] savepointUuids;
    private final DateTime created;
}
