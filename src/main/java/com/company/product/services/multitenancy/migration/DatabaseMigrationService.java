package com.company.product.services.multitenancy.migration;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.database.DatabaseControlService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DatabaseMigrationService extends AbstractProductMigration {
	@Autowired
	private MultitenancyInfoService multitenancyInfoService;
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	@Autowired
	private DatabaseControlService databaseControlService;
	@Autowired
	private DatabaseManagementService databaseManagementService;
	@Autowired
	private ExternalDatabaseService externalDatabaseService;
	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	private static final String CONFIG_ENTRY = "config";
	private static final String IMPORT_STAGING_SUFFIX = ".import-staging";
	private static final String IMPORT_BACKUP_SUFFIX = ".import-backup";

	/**
	 * MSP license-allocation columns that are cleared in exported and imported databases outside
	 * multitenancy mode.
	 */
	private static final List<String> LICENSE_ALLOCATION_COLUMNS = Arrays.asList(
			"MspAllocatedLicenseUuid",
			"LocalLicenseUuidBeforeMsp",
			"MspAllocatedLicenseRetentionHours",
			"MspAllocatedLicenseSignature",
			"MspAllocatedLicenseDisconnectedAt",
			"MspAllocatedLicenseRetentionExpiresAt",
			"MspAllocatedLicenseLastObservedAt",
			"MspAllocatedLicenseRetentionStateSignature"
	);

	/** Lookup set in lowercase for case-insensitive header matching (CSV headers may vary). */
	private static final Set<String> LICENSE_ALLOCATION_COLUMN_LOOKUP = LICENSE_ALLOCATION_COLUMNS.stream()
			.map(col -> col.toLowerCase(Locale.ROOT))
			.collect(Collectors.toSet());

	/** Static SQL – columns come from a constant list, no untrusted input. */
	private static final String SCRUB_LICENSE_ALLOCATION_SQL =
			"UPDATE " + "MSPs" + " SET " +
			LICENSE_ALLOCATION_COLUMNS.stream()
					.map(col -> col + " = NULL")
					.collect(Collectors.joining(", "));

	/**
	 * Upper-cased names are compared, so this matches however the database stores identifier case;
	 * the literal becomes 'MSPS'.
	 */
	private static final String MSP_TABLE_EXISTS_SQL =
			"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = '" + "MSPs".toUpperCase(Locale.ROOT) + "'";

	/** File name of the MSPs table in an external database dump. */
	private static final String MSP_EXTERNAL_DUMP_FILE = "MSPs".toLowerCase(Locale.ROOT) + ".csv";

	@Override
	public BigInteger estimateSize() throws IOException {
		try {
			List<DatabaseConfiguration> databaseConfigurationList = getDatabaseConfigurations();
			BigInteger totalSize = BigInteger.valueOf(0);
			for (DatabaseConfiguration dc : databaseConfigurationList) {
				// Only embedded H2 files are counted; external databases add nothing to the
				// estimate.
				if (dc.isEmbedded()) {
					File file = dc.getH2DatabaseFile();
					totalSize = totalSize.add(BigInteger.valueOf(file.length()));
				}
			}
			return totalSize;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	@Override
	public MigrationCallState collectExportData() throws IOException {
		try {
			List<DatabaseConfiguration> databaseConfigurationList = getDatabaseConfigurations();
			MigrationCallState state = new MigrationCallState();
			state.getStateEntries().put(CONFIG_ENTRY, databaseConfigurationList);
			return state;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	@Override
	public void exportTo(ZipOutputStream zos, MigrationCallState state) throws Exception {
		// The list must have been stored under CONFIG_ENTRY by collectExportData.
		List<DatabaseConfiguration> databaseConfigurationList = (List<DatabaseConfiguration>) state.getStateEntries().get(CONFIG_ENTRY);
		for (DatabaseConfiguration dc : databaseConfigurationList) {
			if (dc.isEmbedded()) {
				File file = dc.getH2DatabaseFile();
				String tid = dc.getTid();
				String path = getTargetPath(tid);
				// Outside multitenancy, license-allocation columns are cleared in what gets
				// exported; in multitenancy mode the file is zipped unchanged.
				if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
					// Scrub a *copy* of the H2 file so the live database on disk is left untouched.
					File scrubDir = Files.createTempDirectory("db-export-scrub").toFile();
					try {
						File scrubbedCopy = createScrubbedDatabaseCopy(dc, scrubDir);
						// The entry is named after the live file, because import looks it up by
						// that same name.
						ZipUtils.addFileToZip(zos, scrubbedCopy, path, file.getName(), null, false);
					} finally {
						FileUtils.deleteDirectory(scrubDir);
					}
				} else {
					ZipUtils.addFileToZip(zos, file, path, null, null, false);
				}
			} else {
				String tid = dc.getTid();
				String pathInZip = getTargetPath(tid);

				// external dbs need to have csv "backed up" into some path prior to being possible for us to export it into a zip stream & file
				String path = "externaldbdump";
				File folder = new File(path);
				if (!folder.exists()) {
					folder.mkdir();
				} else {
					// Leftover files from an earlier run are removed, so only this tenant's dump
					// ends up in the zip.
					FileUtils.cleanDirectory(folder);
				}
				try {
					externalDatabaseService.exportDatabase(path, tid);
					File filesDir = new File(path);
					if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
						// Scrub the *dumped* CSV in place rather than the live external database;
						// the zip only ever contains the cleaned file.
						int scrubbedRows = scrubExternalDumpLicenseAllocationData(filesDir);
						alerter.l7info("services.migration.database.allocation.excluded", new Object[]{scrubbedRows});
					}

					if (filesDir.exists() && filesDir.isDirectory() && filesDir.canRead()) {
						Collection<File> files = FileUtils.listFiles(filesDir, null, true);
						if (!files.isEmpty()) {
							ZipUtils.addFilesToZip(zos, files, pathInZip, null, true, false);
						}
					}
				} finally {
					// The dump folder is deleted even when the export or zipping fails.
					FileUtils.deleteDirectory(folder);
				}
			}
		}
	}

	@Override
	public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException {
		// The bundle's multitenancy flag must match the current mode in both directions.
		boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
		if (isMtEnabled) {
			if (!metadata.getMtEnabled()) throw new ExportBundleInvalidException(Lang.toKey("services.migration.database.invalid.not.mt"));
		} else {
			if (metadata.getMtEnabled()) throw new ExportBundleInvalidException(Lang.toKey("services.migration.database.invalid.mt"));
		}

		// Only the master configuration's connection and permissions are checked.
		DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
		if (!dc.isEmbedded()) {
			Pair<Boolean, I18nKey> result = externalDatabaseService.checkDatabaseConnectionAndPermissions(dc);
			if (!result.getOne()) {
				throw new ExportBundleInvalidException(result.getTwo());
			}
		}
	}

	public void validateImportTargets(ExportBundleMetadata metadata) throws ExportBundleInvalidException {
		DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
		// Embedded targets need no tenant-name check.
		if (dc.isEmbedded()) {
			return;
		}
		try {
			externalDatabaseService.validateImportTargets(metadata.getTenantsPresent());
		} catch (ExternalDatabaseServiceException e) {
			throw new ExportBundleInvalidException(Lang.toKey("services.migration.database.invalid.tenant.name"), e);
		}
	}

	@Override
	public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
		// The master tenant "0" is imported first, so a failure on it can stop the loop before any
		// other tenant is touched.
		List<String> tenants = orderTenantsMasterFirst(metadata.getTenantsPresent());
		Map<String, Throwable> failed = new LinkedHashMap<>();
		try (ExternalDatabaseService.ImportLease ignored = externalDatabaseService.acquireImportLock()) {
			for (String tid : tenants) {
				try {
					importTenant(zipFile, tid, metadata);
				} catch (RuntimeException e) {
					// importTenant wraps each error, so the wrapper's cause is recorded here and
					// the aggregated exception carries the original error.
					failed.put(tid, e.getCause() == null ? e : e.getCause());
					// A master failure ends the loop, so later tenants are never attempted. The
					// failure list then names only the attempted tenants, while the total still
					// counts all of them.
					if (MultitenancyInfoService.isMasterTenant(tid)) {
						break;
					}
				}
			}
		}
		// Other tenants' databases are only closed when the master tenant did not fail.
		if (!failed.containsKey("0")) {
			databaseControlService.closeAllDatabaseExcept(tenants);
		}
		if (!failed.isEmpty()) {
			// The first recorded failure becomes the cause. Because the master runs first, this is
			// the master's error whenever it failed.
			throw new BundleImportTenantFailureException(failed.keySet(), tenants.size(), failed.values().iterator().next());
		}
	}

	/**
	 * Drops nulls and duplicates, keeps first-seen order, then moves "0" to the front. A null
	 * input gives an empty list. For example, [a, 0, a, null, b] becomes [0, a, b].
	 */
	List<String> orderTenantsMasterFirst(List<String> tenantsPresent) {
		List<String> ordered = new ArrayList<>();
		if (tenantsPresent != null) {
			for (String tid : tenantsPresent) {
				if (tid != null && !ordered.contains(tid)) {
					ordered.add(tid);
				}
			}
		}
		int masterIndex = ordered.indexOf("0");
		// An index of 0 is already first. An index of -1 means there is no master, and the order
		// is kept.
		if (masterIndex > 0) {
			ordered.add(0, ordered.remove(masterIndex));
		}
		return ordered;
	}

	/**
	 * Replaces one tenant's database with the bundle's copy, then runs the schema scripts and the
	 * license scrub. Any failure is rethrown as a single-tenant exception, after restoring the
	 * previous embedded file where possible.
	 */
	private void importTenant(ZipFile zipFile, String tid, ExportBundleMetadata metadata) {
		File installedDatabase = null;
		File replacedDatabaseBackup = null;
		try {
			DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
			CommonConstants.DATABASE_TYPE databaseType = dc.isEmbedded() ? CommonConstants.DATABASE_TYPE.INTERNAL : CommonConstants.DATABASE_TYPE.POSTGRESQL;
			DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(databaseType);
			// The database is closed before its file or contents are replaced.
			databaseControlService.closeDatabase(tid);
			if (dc.isEmbedded()) {
				File currentDb = dc.getH2DatabaseFile();
				String fileName = currentDb.getName();
				ZipEntry entry = getEntry(zipFile, tid, fileName);
				// The extracted file is staged beside the live file, in the same directory, and
				// only moved into place once it has been checked.
				File stagedDb = new File(currentDb.getParentFile(), fileName + IMPORT_STAGING_SUFFIX);
				File backupDb = new File(currentDb.getParentFile(), fileName + IMPORT_BACKUP_SUFFIX);
				try {
					ZipUtils.extractFile(zipFile, entry, stagedDb);
					// A missing or empty extraction is rejected before the live file is moved
					// aside.
					if (!stagedDb.isFile() || stagedDb.length() == 0) {
						throw new IOException("Imported database file is empty: " + stagedDb.getName());
					}
					// A leftover backup means an earlier import did not finish and may be the only
					// copy of the previous database, so it is never overwritten.
					if (backupDb.exists()) {
						throw new IOException("An unfinished database import is still parked as " + backupDb.getName() +
								". Restore or remove it before importing again.");
					}
					if (currentDb.isFile()) {
						FileUtils.moveFile(currentDb, backupDb);
						// This is set only after the move succeeds, so the undo restores only a
						// file that was actually parked.
						replacedDatabaseBackup = backupDb;
					}
					// This is set before the move, so a failure during or after it still triggers
					// the undo.
					installedDatabase = currentDb;
					FileUtils.moveFile(stagedDb, currentDb);
				} finally {
					// The staged file is removed on every path; after a successful move it no
					// longer exists.
					FileUtils.deleteQuietly(stagedDb);
				}
			} else {
				// external dbs are imported from a dump folder extracted from the bundle
				String path = "externaldbdump";
				File folder = new File(path);
				if (!folder.exists()) {
					folder.mkdir();
				} else {
					FileUtils.cleanDirectory(folder);
				}
				try {
					String migrationDb = getTargetPath(tid);
					ZipUtils.extractDirectory(zipFile, migrationDb, folder);
					externalDatabaseService.importDatabase(path, tid);
				} finally {
					FileUtils.deleteDirectory(folder);
				}
			}
			dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid)); // reload config after the import
			RunScriptsRequest request = new RunScriptsRequest()
					.setDc(dc)
					.setTrackUpdateChangesets(true)
					.setConfigPath("config/updater.hibernate.cfg.xml")
					.setEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
					.setCurrentBuild(VersionService.getProductVersion().getBuild())
					.setInitialDbSchemaPath("database-migration/db-initial-3.0.0.xml")
					.setChangelogDbSchemaPath("database-migration/db-changelog-master.xml");
			databaseManagementService.runLiquibaseScripts(request);
			scrubImportedLicenseAllocationData(dc);
			// Only the master tenant switches the session factory.
			if (MultitenancyInfoService.isMasterTenant(tid)) {
				integration.switchSessionFactory();
			}
			// The parked previous database is discarded only after every step has succeeded; on
			// failure it is restored instead.
			FileUtils.deleteQuietly(replacedDatabaseBackup);
		} catch (Exception e) {
			alerter.error(e);
			// Failures during the undo or the close are attached as suppressed exceptions, so the
			// original error is what gets thrown.
			undoEmbeddedReplacement(installedDatabase, replacedDatabaseBackup, e);
			try {
				databaseControlService.closeDatabase(tid);
			} catch (Exception closeFailure) {
				e.addSuppressed(closeFailure);
			}
			// The total is 1 because this exception covers one tenant; importFrom unwraps its
			// cause.
			throw new BundleImportTenantFailureException(Collections.singletonList(tid), 1, e);
		}
	}

	/**
	 * Does nothing when the failure came before the live path was touched, or for external
	 * databases. Otherwise it deletes whatever sits at the live path and moves the parked copy
	 * back. With no parked copy, the tenant ends up with no database file.
	 */
	private void undoEmbeddedReplacement(File installed, File backup, Exception failure) {
		if (installed == null) {
			return;
		}
		try {
			if (backup != null && !backup.isFile()) {
				failure.addSuppressed(new IOException("Cannot restore " + installed.getName() + ": the parked copy " +
						backup.getName() + " is missing. The tenant is left without a database."));
			}
			if (installed.isFile()) {
				FileUtils.forceDelete(installed);
			}
			if (backup != null && backup.isFile()) {
				FileUtils.moveFile(backup, installed);
			}
		} catch (Exception undoFailure) {
			failure.addSuppressed(undoFailure);
		}
	}

	/**
	 * Copies {@code dc}'s H2 database file into {@code scrubDir} and clears the MSP
	 * license-allocation columns in the copy, leaving the live database untouched.
	 *
	 * @param dc       the live database configuration; used to locate the source H2 file.
	 * @param scrubDir scratch directory the caller is responsible for cleaning up after use.
	 * @return the scrubbed H2 file inside {@code scrubDir}.
	 */
	private File createScrubbedDatabaseCopy(DatabaseConfiguration dc, File scrubDir) throws Exception {
		File source = dc.getH2DatabaseFile();
		File copy = new File(scrubDir, source.getName());
		FileUtils.copyFile(source, copy);

		// The JDBC URL for the copy uses its path without the .h2.db extension.
		String extensionlessCopyPath = copy.getAbsolutePath().substring(0, copy.getAbsolutePath().length() - ".h2.db".length());
		// The live database path inside the URL is swapped for the copy's, so the scrub connects
		// to the copy.
		String copyUrl = dc.getUrl().replace(dc.getDatabasePath(), extensionlessCopyPath);

		int scrubbedRows = scrubLicenseAllocationData(copyUrl, dc.getUser(), dc.getPassword());
		alerter.l7info("services.migration.database.allocation.excluded", new Object[]{scrubbedRows});
		return copy;
	}

	/**
	 * Finds the MSPs CSV in an external database dump folder and scrubs it in place.
	 * Returns the number of rows written, or 0 when the dump contains no such file.
	 */
	private int scrubExternalDumpLicenseAllocationData(File folder) throws IOException {
		File mspDump = findFileIgnoreCase(folder, MSP_EXTERNAL_DUMP_FILE);
		if (mspDump == null) {
			return 0; // no MSPs file in the dump
		}
		return scrubLicenseAllocationCsv(mspDump);
	}

	private static File findFileIgnoreCase(File folder, String fileName) {
		if (folder == null || !folder.exists() || !folder.isDirectory()) {
			return null;
		}
		for (File file : FileUtils.listFiles(folder, null, true)) {
			if (file.getName().equalsIgnoreCase(fileName)) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Reads {@code csvFile}, blanks out the values in any column whose header matches a known
	 * license-allocation field, and writes the result back to the same path. Returns the number
	 * of data rows written. The output is written to a temp file first, so the input is never
	 * read while it is being overwritten.
	 */
	static int scrubLicenseAllocationCsv(File csvFile) throws IOException {
		// Step 1: write rows to a temp file (moved into place at the end).
		File tempFile = File.createTempFile(csvFile.getName(), ".tmp", csvFile.getParentFile());
		try {
			int scrubbedRows;
			try (Reader reader = Files.newBufferedReader(csvFile.toPath(), StandardCharsets.UTF_8);
				 CSVParser parser = CSVFormat.RFC4180.builder().setHeader().setSkipHeaderRecord(true).build().parse(reader)) {
				List<String> headers = new ArrayList<>(parser.getHeaderMap().keySet());
				Set<String> scrubbedHeaders = resolveLicenseAllocationHeaders(headers);
				// When returning here, the finally block deletes the unused temp file.
				if (headers.isEmpty() || scrubbedHeaders.isEmpty()) {
					return 0; // nothing to do — leave the original file untouched
				}
				// The output keeps the source header order and casing. Matching columns become
				// empty strings; all other values are copied unchanged.
				CSVFormat outputFormat = CSVFormat.RFC4180.builder().setHeader(headers.toArray(new String[0])).build();
				scrubbedRows = 0;
				try (Writer writer = Files.newBufferedWriter(tempFile.toPath(), StandardCharsets.UTF_8);
					 CSVPrinter printer = new CSVPrinter(writer, outputFormat)) {
					for (CSVRecord record : parser) {
						List<String> values = new ArrayList<>(headers.size());
						for (String header : headers) {
							values.add(scrubbedHeaders.contains(header) ? "" : record.get(header));
						}
						printer.printRecord(values);
						// Every data row is counted, not only rows whose values changed.
						scrubbedRows++;
					}
				}
			}
			// Step 2: replace the original file with the scrubbed one.
			Files.move(tempFile.toPath(), csvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return scrubbedRows;
		} finally {
			FileUtils.deleteQuietly(tempFile);
		}
	}

	/**
	 * Returns the subset of {@code headers} that match a known license-allocation column,
	 * compared case-insensitively. Preserves the original casing from the source file.
	 */
	private static Set<String> resolveLicenseAllocationHeaders(List<String> headers) {
		Set<String> result = new HashSet<>();
		for (String header : headers) {
			if (LICENSE_ALLOCATION_COLUMN_LOOKUP.contains(header.toLowerCase(Locale.ROOT))) {
				result.add(header);
			}
		}
		return result;
	}

	/**
	 * After the bundle's database has been imported and migrations have run, clears the MSP
	 * license-allocation columns in the imported MSPs table. No-op in multitenancy mode.
	 */
	private void scrubImportedLicenseAllocationData(DatabaseConfiguration dc) throws SQLException {
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			return;
		}
		int scrubbedRows = scrubLicenseAllocationData(dc.getUrl(), dc.getUser(), dc.getPassword());
		alerter.l7info("services.migration.database.allocation.excluded.import", new Object[]{scrubbedRows});
	}

	/**
	 * Opens a fresh connection to {@code url} and sets the MSP license-allocation columns to NULL
	 * on every row in the MSPs table. Returns the number of rows updated, or 0 when the MSPs
	 * table does not exist. The {@code Connection}+{@code Statement} are closed via the
	 * try-with-resources.
	 */
	static int scrubLicenseAllocationData(String url, String user, String password) throws SQLException {
		try (Connection connection = DriverManager.getConnection(url, user, password);
			 Statement statement = connection.createStatement()) {
			// Skip silently when the MSPs table does not exist.
			try (ResultSet rs = statement.executeQuery(MSP_TABLE_EXISTS_SQL)) {
				// A missing table yields 0, and no update is issued.
				if (!rs.next() || rs.getInt(1) == 0) {
					return 0;
				}
			}
			// The update has no WHERE clause, so the count is every row in MSPs.
			return statement.executeUpdate(SCRUB_LICENSE_ALLOCATION_SQL);
		}
	}

	private List<DatabaseConfiguration> getDatabaseConfigurations() {
		// A master in multitenancy mode covers every tenant; any other tenant covers only itself.
		// Outside multitenancy, only "0" is covered.
		boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
		boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
		List<DatabaseConfiguration> databaseConfigurationList = new ArrayList<>();

		if (isMtEnabled) {
			if (isMasterTenant) {
				Map<String, TenantInfo> allTenants = multitenancyInfoService.getTenantsWithMaster();
				for (TenantInfo ti : allTenants.values()) {
					databaseConfigurationList.add(databaseManagementService.getConfigurationFor(ti.getIdentifier(), ti.isMasterTenant()));
				}
			} else {
				databaseConfigurationList.add(databaseManagementService.getConfigurationFor(MultitenancyInfoService.getTenantIdentifier(), false));
			}
		} else {
			databaseConfigurationList.add(databaseManagementService.getConfigurationFor("0", true));
		}
		return databaseConfigurationList;
	}

	@Override
	public String getModuleName() {
		return "database-settings";
	}

	/**
	 * The folder of a tenant's database in the bundle: the module's folder, then the tenant id.
	 */
	private String getTargetPath(String tid) {
		return getModuleName() + "/" + tid;
	}

	/**
	 * The bundle entry of the tenant's database file; a bundle without it cannot be imported.
	 */
	private ZipEntry getEntry(ZipFile zipFile, String tid, String fileName) throws IOException {
		ZipEntry entry = zipFile.getEntry(getTargetPath(tid) + "/" + fileName);
		if (entry == null) {
			throw new IOException("The bundle holds no database file " + fileName + " for tenant " + tid);
		}
		return entry;
	}
}
