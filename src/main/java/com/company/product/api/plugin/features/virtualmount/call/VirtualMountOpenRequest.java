package com.company.product.api.plugin.features.virtualmount.call;

public class VirtualMountOpenRequest {
}
