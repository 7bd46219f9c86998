package com.company.product.services.settings.core;

import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.springframework.stereotype.Service;

/**
 * The settings of this installation, in userdata/config.properties. {@link #setup()} loads the file; every instance shares what it loaded,
 * and {@link #addSetting(String, String)} writes the file back.
 */
@Service
public class UserdataSettingsServiceImpl implements UserdataSettingsService {

	static final File CONFIG_FILE = new File("userdata", "config.properties");

	/**
	 * Present while the product is in maintenance mode.
	 */
	private static final File MAINTENANCE_MODE_FILE = new File("userdata", "maintenance.properties");

	private static final String DATABASE_DIALECT = "database.dialect";

	private static final Properties SETTINGS = new Properties();

	/**
	 * Loads the configuration file, if there is one, in place of the settings loaded before.
	 */
	public static void setup() {
		synchronized (SETTINGS) {
			SETTINGS.clear();
			if (CONFIG_FILE.isFile()) {
				try (InputStream in = Files.newInputStream(CONFIG_FILE.toPath())) {
					SETTINGS.load(in);
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read " + CONFIG_FILE.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * The maintenance mode configuration, or null when the product is not in maintenance mode.
	 */
	public static File getMaintenanceModeConfig() {
		return MAINTENANCE_MODE_FILE.isFile() ? MAINTENANCE_MODE_FILE : null;
	}

	/**
	 * The Hibernate dialect of the product's databases.
	 */
	public static String getDatabaseDialect() {
		synchronized (SETTINGS) {
			return SETTINGS.getProperty(DATABASE_DIALECT);
		}
	}

	public static boolean isProductionMode() {
		return VersionService.isProductionMode();
	}

	@Override
	public String getValue(String name) {
		synchronized (SETTINGS) {
			return SETTINGS.getProperty(name);
		}
	}

	@Override
	public Integer getIntegerValue(String name, Integer defaultValue) {
		String value = getValue(name);
		try {
			return value == null || value.isBlank() ? defaultValue : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public void addSetting(String name, String value) {
		synchronized (SETTINGS) {
			SETTINGS.setProperty(name, value);
			CONFIG_FILE.getParentFile().mkdirs();
			try (OutputStream out = Files.newOutputStream(CONFIG_FILE.toPath())) {
				SETTINGS.store(out, null);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot write " + CONFIG_FILE.getAbsolutePath(), e);
			}
		}
	}
}
