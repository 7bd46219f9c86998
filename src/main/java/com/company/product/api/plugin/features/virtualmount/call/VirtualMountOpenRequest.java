package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;

public class VirtualMountOpenRequest extends Request {
}
