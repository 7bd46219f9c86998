package com.company.product.api.plugin.plugins.nutanix.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class NutanixPluginBackupObject extends AbstractPluginBackupObject {
}
