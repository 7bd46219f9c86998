package com.company.product.services.licensing.hive;

public class HiveLicensingState {
}
