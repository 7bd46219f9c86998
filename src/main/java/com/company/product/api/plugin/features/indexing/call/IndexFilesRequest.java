package com.company.product.api.plugin.features.indexing.call;

public class IndexFilesRequest {
}
