package com.company.product.api.plugin.features.virtualmount;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;

public interface VirtualMountSession {
	VirtualMountOpenResult prepare(VirtualMountOpenRequest virtualMountOpenRequest);

	void setDestination(TransporterHostInfo transporterHostInfo);

	VirtualMountOpenResult mount(VirtualMountOpenRequest virtualMountOpenRequest);

	/**
	 * The content of a folder of a mounted disk.
	 */
	VirtualMountListResult list(ListRequest listRequest);

	void close();

}
