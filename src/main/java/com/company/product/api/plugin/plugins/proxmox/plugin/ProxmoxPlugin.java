package com.company.product.api.plugin.plugins.proxmox.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * The Proxmox plugin.
 */
public interface ProxmoxPlugin extends Plugin, SupportsJobExecution {

	void rollbackVmToSnapshot(Object service, String nodeId, String vmId, String snapshot) throws Exception;
}
