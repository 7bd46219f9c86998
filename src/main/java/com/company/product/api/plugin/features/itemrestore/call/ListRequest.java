package com.company.product.api.plugin.features.itemrestore.call;

public class ListRequest extends Request {
}
