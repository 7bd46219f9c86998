package com.company.product.api.plugin.plugins.universal.plugin;

import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.transporter.TransporterService;

public interface UniversalPlugin {
	RepositoryService getBackupRepositoryService();

	TransporterService getTransporterService();

	TapeService getTapeService();

}
