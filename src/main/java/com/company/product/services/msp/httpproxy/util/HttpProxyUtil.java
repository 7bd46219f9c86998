package com.company.product.services.msp.httpproxy.util;

public class HttpProxyUtil {
}
