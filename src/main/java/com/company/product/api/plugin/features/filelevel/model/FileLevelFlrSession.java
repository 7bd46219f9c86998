package com.company.product.api.plugin.features.filelevel.model;

public interface FileLevelFlrSession {
}
