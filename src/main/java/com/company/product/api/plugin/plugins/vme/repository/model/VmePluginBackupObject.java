package com.company.product.api.plugin.plugins.vme.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmePluginBackupObject extends AbstractPluginBackupObject {
	private List<VmePluginSavepoint> savepoints;
}
