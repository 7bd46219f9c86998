/*
 * Contract that each supported database type implements, so shared code can probe a server over a
 * JDBC connection, validate database names, create a database, move data through a dump folder,
 * and switch or migrate the application's active database. Probing and permission checks return
 * booleans, while failures of the connection-level steps surface as SQLException. Import is split
 * into separate prepare, import, commit and cleanup calls that each take the connection.
 */
package com.company.product.services.externaldatabase.core.integration;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseTypeServiceIntegration {

	/**
	 * Builds a JDBC URL for this type from a bare hostname.
	 */
	String getDefaultDatabaseUrl(String hostname);

	boolean checkSupportedVersion(Connection connection) throws SQLException;

	boolean canCreateDatabase(Connection connection, String username) throws SQLException;

	boolean checkUserPermissions(Connection connection, String username) throws SQLException;

	boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException;

	void updateProductAlive(Connection connection) throws SQLException;

	void createNewDatabase(Connection connection, String databaseName) throws SQLException;

	/**
	 * The multitenancy flag lets an implementation apply a stricter length limit when tenant
	 * suffixes must still fit into the name.
	 */
	void validateConfiguredDatabaseName(String encodedDatabaseName, boolean multitenancyEnabled) throws SQLException;

	/**
	 * Validates a physical (post-encoding) database name.
	 */
	void validatePhysicalDatabaseName(String encodedDatabaseName) throws SQLException;

	boolean hasUserRelations(Connection connection) throws SQLException;

	/**
	 * Takes both the open connection and the database to dump, so the dump source need not be the
	 * connection's own database.
	 */
	void exportDatabaseToDumpFolder(Connection connection, String database) throws SQLException, IOException;

	void prepareImportDatabase(Connection connection, String databaseName) throws SQLException;

	void importDatabaseFromDumpFolder(Connection connection, String database) throws SQLException;

	/**
	 * Receives both the imported database and the target name, so an implementation can move the
	 * imported data under its final name.
	 */
	void commitImportDatabase(Connection connection, String database, String databaseName) throws SQLException;

	void cleanupImportDatabase(Connection connection, String databaseName) throws SQLException;

	////////////////////////
    // Switch Database methods
    ////////////////////////
    public void saveDatabaseSettings(String url, String database, String user, String password) throws ExternalDatabaseServiceException;

	/**
	 * Reports progress of the current or last switch, independent of any connection.
	 */
	SwitchDatabaseState getSwitchDatabaseState();

	void switchDatabase(SwitchDatabaseRequest request) throws ExternalDatabaseServiceException;

	void migrateDatabase(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException;

	/**
	 * Takes no arguments, so the implementation decides which session factory becomes active.
	 */
	void switchSessionFactory();
}
