package com.company.product.api.plugin.plugins.vcloud.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class VcloudPluginBackupObject extends AbstractPluginBackupObject {
}
