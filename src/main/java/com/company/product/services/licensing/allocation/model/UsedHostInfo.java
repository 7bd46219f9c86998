package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import org.joda.time.DateTime;

/**
 * A host that protected workloads run on, with the number of its CPU sockets as seen at the
 * given time.
 */
public record UsedHostInfo(LicensedUnitIdentifier identifier, int socketCount, DateTime lastUpdate) {
}
