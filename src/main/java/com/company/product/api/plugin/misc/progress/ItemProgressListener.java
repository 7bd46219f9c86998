package com.company.product.api.plugin.misc.progress;

public interface ItemProgressListener {
}
