package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The files and folders of a folder of a mounted disk.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountListResult extends Result {
	private VirtualMountFile[] files;
}
