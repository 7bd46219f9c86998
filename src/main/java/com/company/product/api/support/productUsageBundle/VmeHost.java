package com.company.product.api.support.productUsageBundle;

public class VmeHost {
}
