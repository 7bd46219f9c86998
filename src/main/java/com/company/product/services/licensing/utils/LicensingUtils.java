package com.company.product.services.licensing.utils;

public class LicensingUtils {
}
