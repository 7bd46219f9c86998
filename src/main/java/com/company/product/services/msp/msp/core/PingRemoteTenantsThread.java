package com.company.product.services.msp.msp.core;

public class PingRemoteTenantsThread {
}
