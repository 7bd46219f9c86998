package com.company.product.services.settings.core.migration;

import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.springframework.stereotype.Service;

/**
 * Moves the settings of the installation, userdata/config.properties, in and out of export bundles.
 */
@Service
public class UserdataMigrationService extends AbstractProductMigration {

	private static final String MODULE_NAME = "userdata-settings";

	private static final File CONFIG_FILE = new File("userdata", "config.properties");

	private static final String ENTRY_NAME = MODULE_NAME + "/" + CONFIG_FILE.getName();

	@Override
	public BigInteger estimateSize() throws IOException {
		return BigInteger.valueOf(CONFIG_FILE.isFile() ? CONFIG_FILE.length() : 0);
	}

	@Override
	public MigrationCallState collectExportData() throws IOException {
		return new MigrationCallState();
	}

	@Override
	public void exportTo(ZipOutputStream zos, MigrationCallState state) throws Exception {
		if (CONFIG_FILE.isFile()) {
			ZipUtils.addFileToZip(zos, CONFIG_FILE, MODULE_NAME, null, null, false);
		}
	}

	@Override
	public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException {
		// the configuration file is optional in a bundle, but one that is there must be readable
		ZipEntry entry = zipFile.getEntry(ENTRY_NAME);
		if (entry == null) {
			return;
		}
		try (InputStream in = zipFile.getInputStream(entry)) {
			new Properties().load(in);
		} catch (IOException | IllegalArgumentException e) {
			throw new ExportBundleInvalidException(Lang.toKey("services.migration.userdata.invalid", e.getMessage()));
		}
	}

	/**
	 * Replaces the configuration file by the one of the bundle, if it holds one, and loads it.
	 */
	@Override
	public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
		ZipEntry entry = zipFile.getEntry(ENTRY_NAME);
		if (entry == null) {
			return;
		}
		try {
			ZipUtils.extractFile(zipFile, entry, CONFIG_FILE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		UserdataSettingsServiceImpl.setup();
	}

	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}
}
