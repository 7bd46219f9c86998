package com.company.product.hypervisors.shared.exception;

/**
 * The physical agent on the host belongs to the master tenant, so a tenant cannot upgrade it to a
 * transporter.
 */
public class PhysicalAgentCannotBeUpgradedException extends Exception {

    public PhysicalAgentCannotBeUpgradedException() {
        super();
    }
}
