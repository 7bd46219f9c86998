/*
 * Spring service that plugs the embedded H2 database type into the database-type contract. The
 * three capability checks always report true, and both name validations do nothing. Switch state
 * and switch requests are handed to a shared switch operation, and migration to an
 * H2-to-PostgreSQL migration operation. switchSessionFactory repoints the shared transaction
 * manager and dynamic session factory at the H2 session factory. The remaining connection-level,
 * dump-folder and settings methods throw a RuntimeException.
 */
package com.company.product.services.externaldatabase.core.integration.h2;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.externaldatabase.core.operation.MigrateH2ToPostgreSQLOperation;
import com.company.product.services.externaldatabase.core.operation.SwitchDatabaseOperation;
import com.company.product.utils.hibernate.date.DynamicSessionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionManager;

@Service
public class H2ServiceIntegration implements DatabaseTypeServiceIntegration {
	/**
	 * Application-wide session factory; switchSessionFactory casts it to DynamicSessionFactory, so
	 * the bean under this qualifier must be of that type or the cast fails.
	 */
	@Autowired
	@Qualifier("sessionFactory")
	protected SessionFactory sessionFactory;
	/**
	 * Cast to HibernateTransactionManager in switchSessionFactory, so it must be a Hibernate
	 * transaction manager.
	 */
	@Autowired
	@Qualifier("transactionManager")
	protected TransactionManager transactionManager;
	/**
	 * The session factory that both shared beans are pointed at when H2 becomes active.
	 */
	@Autowired
	@Qualifier("h2SessionFactory")
	protected SessionFactory h2SessionFactory;

	@Autowired
	private MigrateH2ToPostgreSQLOperation migrateH2ToPostgreSQLOperation;
	@Autowired
	private SwitchDatabaseOperation switchDatabaseOperation;

	@Override
	public String getDefaultDatabaseUrl(String hostname) {
		throw new RuntimeException("Not supported!");
	}

	/**
	 * No version query is made; any H2 connection passes.
	 */
	@Override
	public boolean checkSupportedVersion(Connection connection) throws SQLException {
		return true;
	}

	@Override
	public boolean canCreateDatabase(Connection connection, String username) throws SQLException {
		return true;
	}

	@Override
	public boolean checkUserPermissions(Connection connection, String username) throws SQLException {
		return true;
	}

	@Override
	public boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void updateProductAlive(Connection connection) throws SQLException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void createNewDatabase(Connection connection, String databaseName) throws SQLException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void validateConfiguredDatabaseName(String encodedDatabaseName, boolean multitenancyEnabled) throws SQLException {
		// No-op for H2.
	}

	@Override
	public void validatePhysicalDatabaseName(String encodedDatabaseName) throws SQLException {
		// No-op for H2.
	}

	@Override
	public boolean hasUserRelations(Connection connection) throws SQLException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void exportDatabaseToDumpFolder(Connection connection, String database) throws SQLException, IOException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void prepareImportDatabase(Connection connection, String databaseName) throws SQLException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void importDatabaseFromDumpFolder(Connection connection, String database) throws SQLException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void commitImportDatabase(Connection connection, String database, String databaseName) throws SQLException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void cleanupImportDatabase(Connection connection, String databaseName) throws SQLException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void saveDatabaseSettings(String url, String database, String user, String password) throws ExternalDatabaseServiceException {
		throw new RuntimeException("Not supported!");
	}

	/**
	 * No switch logic lives here; state and switch runs both go through the same injected
	 * operation.
	 */
	@Override
	public SwitchDatabaseState getSwitchDatabaseState() {
		return switchDatabaseOperation.getSwitchDatabaseState();
	}

	@Override
	public void switchDatabase(SwitchDatabaseRequest switchRequest) throws ExternalDatabaseServiceException {
		switchDatabaseOperation.run(switchRequest);
	}

	@Override
	public void migrateDatabase(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException {
		// Migration away from H2 is always delegated to the same operation, whatever the request
		// contains.
		migrateH2ToPostgreSQLOperation.run(request);
	}

	/**
	 * Both the transaction manager and the dynamic factory's target are changed, so new
	 * transactions and sessions open against the same H2 factory.
	 */
	@Override
	public void switchSessionFactory() {
		((HibernateTransactionManager) transactionManager).setSessionFactory(h2SessionFactory);
		((DynamicSessionFactory) sessionFactory).setTargetSessionFactory(h2SessionFactory);
	}
}
