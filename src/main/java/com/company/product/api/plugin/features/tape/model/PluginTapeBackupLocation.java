package com.company.product.api.plugin.features.tape.model;

public abstract class PluginTapeBackupLocation {
}
