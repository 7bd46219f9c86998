package com.company.product.api.plugin.features.repository.model;

public class PluginNfsFolder {
}
