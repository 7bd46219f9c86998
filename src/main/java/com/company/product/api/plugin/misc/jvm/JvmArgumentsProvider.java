package com.company.product.api.plugin.misc.jvm;

public interface JvmArgumentsProvider {
}
