/*
 * Checked exception carrying the host name and master tenant VID of an item that the master tenant
 * already assigned; Lombok @Getter exposes both.
 */
package com.company.product.services.multitenancy.fencing;

import com.company.product.services.i18n.Lang;

import lombok.Getter;

@Getter
public class DiscoveryItemAssignedByMasterException extends Exception {

	private final String host;

	private final String masterTenantVid;

	public DiscoveryItemAssignedByMasterException(String host, String masterTenantVid) {
		// Builds a fixed English message that quotes the host and the VID.
		super("The \"" + host + "\" item is already assigned to this tenant by the master tenant (master VID " + masterTenantVid + ").");
		this.host = host;
		this.masterTenantVid = masterTenantVid;
	}

	public DiscoveryItemAssignedByMasterException(String host, String masterTenantVid, DiscoveryItemAssignedByMasterAlarm.Kind kind) {
		// Builds a localized message from the Kind's title and text keys, with the host filled
		// into the text and a newline between them.
		super(Lang.get(kind.getTitleKey())
			+ "\n" + Lang.get(kind.getTextKey(), host));
		this.host = host;
		this.masterTenantVid = masterTenantVid;
	}
}
