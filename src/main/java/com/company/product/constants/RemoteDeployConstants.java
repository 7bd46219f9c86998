package com.company.product.constants;

import java.util.List;

/**
 * Constants of the deployment of the product's components to remote hosts.
 */
public final class RemoteDeployConstants {

	private RemoteDeployConstants() {
	}

	/**
	 * The versions of the I/O filter daemon installer, newest first.
	 */
	public static final List<String> VERSION_IO_FILTER_DAEMON_INSTALLER = List.of("11.1.0.0");

	/**
	 * The versions of the journal service installer, newest first.
	 */
	public static final List<String> VERSION_JOURNAL_SERVICE_INSTALLER = List.of("11.1.0.0");

	/**
	 * The free space a Windows host needs for an installation: 500 MiB.
	 */
	public static final Long WINDOWS_MIN_FREE_SPACE_BYTES = 500L * 1024 * 1024;
}
