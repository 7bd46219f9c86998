package com.company.product.api.plugin.features.virtualmount.model;

/**
 * A file found in a backup.
 */
public class VirtualMountFile extends VirtualMountFsObject {
}
