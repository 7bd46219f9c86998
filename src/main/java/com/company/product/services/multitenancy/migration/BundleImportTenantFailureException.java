package com.company.product.services.multitenancy.migration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Raised when a bundle import failed for one or more tenants. The exception lists the tenants
 * for which the import failed and the total number of tenants in the import.
 */
public class BundleImportTenantFailureException extends RuntimeException {
	private final List<String> failedTenants;
	private final int totalTenants;

	public BundleImportTenantFailureException(Collection<String> failedTenants, int totalTenants, Throwable cause) {
		super(buildMessage(failedTenants, totalTenants), cause);
		// The tenants are copied into a new list, so later changes to the caller's collection
		// don't alter it; callers get a read-only view.
		this.failedTenants = Collections.unmodifiableList(new ArrayList<>(failedTenants));
		this.totalTenants = totalTenants;
	}

	public List<String> getFailedTenants() {
		return failedTenants;
	}

	public int getTotalTenants() {
		return totalTenants;
	}

	/**
	 * For example, two failed tenants out of five produce "Bundle import failed for 2 of 5
	 * tenant(s): " followed by the collection's string form.
	 */
	private static String buildMessage(Collection<String> failedTenants, int totalTenants) {
		return "Bundle import failed for " + failedTenants.size() + " of " + totalTenants
				+ " tenant(s): " + failedTenants;
	}
}
