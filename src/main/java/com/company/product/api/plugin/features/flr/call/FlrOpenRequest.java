package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;

public class FlrOpenRequest extends Request {
}
