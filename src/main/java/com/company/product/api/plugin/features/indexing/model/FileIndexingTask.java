package com.company.product.api.plugin.features.indexing.model;

public class FileIndexingTask {
}
