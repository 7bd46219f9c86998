package com.company.product.api.plugin.misc.lock;

public class Lock {
}
