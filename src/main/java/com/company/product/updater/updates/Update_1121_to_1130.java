package com.company.product.updater.updates;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@UpdateStepDefinition(
		from = "11.2.1",
		to = "11.3.0",
		description = "Enable Legacy (Forever Incremental) repository type for existing customers.")
public class Update_1121_to_1130 extends AbstractUpdateStep {


	private static final String SELECT_SQL = "select 1 from SETTINGS where NAME = ?";
	private static final String INSERT_SQL = "insert into SETTINGS (NAME, VALUE) values (?, ?)";
	private static final String SELECT_LOCAL_TENANTS_SQL = "select uuid from Tenants where type = 0";

	@Override
	public void doUpdate(DatabaseManagementService databaseManagementService) {
		final List<String> tenantUuidsFromMaster = new ArrayList<String>();
		// Every database the upgrade could not cover, one human-readable entry each; the update never fails because of it.
		final List<String> failedDatabases = new ArrayList<String>();
		// Lambdas cannot assign locals, hence the AtomicBoolean and the final lists. The flag is
		// set only inside the master pass, and only in multitenancy mode.
		final AtomicBoolean tenantListWasAvailable = new AtomicBoolean();

		try {
			DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
			log("Enabling system.repository.allow.legacy.type in the master database.");
			databaseManagementService.runCustomUpdate(
					dc,
					getClass().getSimpleName(),
					"config/updater.hibernate.cfg.xml",
					connection -> {
						enableLegacyRepositoryType(connection);
						if (isMultitenancyModeEnabled()) {
							// Read with the master database connection
							tenantUuidsFromMaster.addAll(readLocalTenantUuids(connection, failedDatabases));
							// Set even when readLocalTenantUuids failed, because that failure is
							// already recorded on its own.
							tenantListWasAvailable.set(true);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
			failedDatabases.add("the master database (" + e + ")");
		}

		try {
			// Runs even when the master pass failed, so tenant directories are still covered.
			enableForExistingTenants(databaseManagementService, tenantUuidsFromMaster, tenantListWasAvailable.get(), failedDatabases);

		} catch (Exception e) {
			e.printStackTrace();
			failedDatabases.add("the tenant pass (" + e + ")");
		}

		reportOutcome(failedDatabases);
	}

	private void reportOutcome(List<String> failedDatabases) {
		if (failedDatabases.isEmpty()) {
			log("Finished: every database was covered.");

		} else {
			log("WARNING: could not enable system.repository.allow.legacy.type in " + failedDatabases.size() + " database(s): "
					+ String.join("; ", failedDatabases)
					+ ". The upgrade continues and those databases keep the default, so the Legacy repository type stays hidden there "
					+ "until an administrator switches the setting on from the Expert settings page.");
		}
	}

	/**
	 * Applies the setting to the databases of the existing tenants and records every database the pass cannot reach.
	 */
	private void enableForExistingTenants(DatabaseManagementService databaseManagementService, Collection<String> tenantUuidsFromMaster, boolean tenantListWasAvailable, List<String> failedDatabases) {
		if (!isMultitenancyModeEnabled()) return;
		// The missing list is reported, but the directory names are still processed.
		if (!tenantListWasAvailable) {
			failedDatabases.add("the tenant list of the master database");
		}

		// The master database is handled in its own pass by doUpdate
		final Set<String> listedInMaster = new LinkedHashSet<String>(tenantUuidsFromMaster);
		// Merges tenants listed in the master database with tenant directories, without
		// duplicates. Listed tenants come first, in their listed order.
		final Set<String> tenantUuids = new LinkedHashSet<String>(listedInMaster);
		tenantUuids.addAll(readTenantDirectoryNames(failedDatabases));

		for (String tenantUuid : tenantUuids) {
			// The master tenant was updated in doUpdate.
			if (MultitenancyInfoService.isMasterTenant(tenantUuid)) continue;
			enableForTenant(databaseManagementService, tenantUuid, listedInMaster.contains(tenantUuid), failedDatabases);
		}
	}

	private void enableForTenant(DatabaseManagementService databaseManagementService, String tenantUuid, boolean listedInMaster, List<String> failedDatabases) {
		try {
			DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tenantUuid, false);
			if (!dc.isDatabaseExists()) {
				// When the directory above it cannot be listed, the absence cannot be told apart from a database that cannot be read.
				String unlistable = unlistableDatabaseDirectory(dc);
				if (unlistable != null) {
					log("Could not inspect tenant " + tenantUuid + ": " + unlistable + " could not be listed.");
					failedDatabases.add("the database of tenant " + tenantUuid + " (" + unlistable + " could not be listed)");
					return;
				}
				log("Skipped tenant " + tenantUuid + ": the database is absent.");
				if (listedInMaster) {
					// An absent database only counts as not covered when the master database lists the tenant
					failedDatabases.add("the database of tenant " + tenantUuid + " (the database is absent)");
				}
				return;
			}

			log("Enabling system.repository.allow.legacy.type in the database of tenant " + tenantUuid + ".");
			databaseManagementService.runCustomUpdate(
					dc,
					getClass().getSimpleName(),
					"config/updater.hibernate.cfg.xml",
					this::enableLegacyRepositoryType);

		} catch (Exception e) {
			e.printStackTrace();
			failedDatabases.add("the database of tenant " + tenantUuid + " (" + e + ")");
		}
	}

	/**
	 * The path of a directory that should contain this database but cannot be listed, null otherwise.
	 */
	String unlistableDatabaseDirectory(DatabaseConfiguration dc) {
		String databasePath = dc.getDatabasePath();
		// Without a path the directory cannot be inspected, so the database counts as plainly
		// absent.
		if (databasePath == null) return null;
		File directory = new File(databasePath).getParentFile();
		// File.list returns null for an existing directory only when it cannot be read. A missing
		// parent, or one that is not a directory, yields null here.
		return directory != null && directory.isDirectory() && directory.list() == null ? directory.getPath() : null;
	}

	private List<String> readLocalTenantUuids(Connection connection, List<String> failedDatabases) {
		List<String> uuids = new ArrayList<String>();
		try (PreparedStatement select = connection.prepareStatement(SELECT_LOCAL_TENANTS_SQL);
			 ResultSet rs = select.executeQuery()) {
			while (rs.next()) uuids.add(rs.getString(1));

		} catch (Exception e) {
			e.printStackTrace();
			failedDatabases.add("the tenant list of the master database (" + e + ")");
		}
		return uuids;
	}

	/**
	 * The names of the tenant directories, whatever the master database lists for them: a directory has to be covered even when its entry has
	 * been lost.
	 */
	private Set<String> readTenantDirectoryNames(List<String> failedDatabases) {
		Set<String> names = new LinkedHashSet<String>();
		File tenantsDir = getTenantsDir();
		// A missing tenants directory yields no names and records no failure.
		if (!tenantsDir.exists()) return names;

		// Only subdirectories count; plain files in the tenants directory are ignored.
		try (DirectoryStream<Path> dirs = java.nio.file.Files.newDirectoryStream(tenantsDir.toPath(), path -> java.nio.file.Files.isDirectory(path))) {
			for (Path dir : dirs) {
				names.add(dir.getFileName().toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
			failedDatabases.add("the /userdata/tenants directory (" + e + ")");
		}
		return names;
	}

	/**
	 * @param connection switched to autocommit and left that way
	 */
	void enableLegacyRepositoryType(Connection connection) throws SQLException {
		// Each statement takes effect on its own
		connection.setAutoCommit(true);

		final boolean settingExists;
		try (PreparedStatement select = connection.prepareStatement(SELECT_SQL)) {
			select.setString(1, "system.repository.allow.legacy.type");
			try (ResultSet rs = select.executeQuery()) {
				settingExists = rs.next();
			}
		}

		// Select then insert, so a rerun inserts nothing. Any existing value, true or false, stays
		// as it is.
		if (!settingExists) {
			try (PreparedStatement insert = connection.prepareStatement(INSERT_SQL)) {
				insert.setString(1, "system.repository.allow.legacy.type");
				// Stored as the string "true".
				insert.setString(2, Boolean.TRUE.toString());
				insert.executeUpdate();
			}
			log("Enabled system.repository.allow.legacy.type (the setting row was absent).");

		} else {
			// An existing value is never overwritten, whatever it says
			log("Left system.repository.allow.legacy.type unchanged (the setting row is already there).");
		}
	}

	boolean isMultitenancyModeEnabled() {
		return MultitenancyInfoService.isMultitenancyModeEnabled();
	}

	File getTenantsDir() {
		// Relative to the working directory.
		return new File("userdata/tenants");
	}
}
