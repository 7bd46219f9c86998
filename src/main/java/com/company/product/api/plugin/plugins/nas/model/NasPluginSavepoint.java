package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class NasPluginSavepoint extends AbstractPluginSavepoint {
}
