/*
 * Sets up and controls tenant databases by delegating to the datasource provider, the database
 * management service and the database-type integrations. The Hibernate dialect from the user-data
 * settings picks which integration switches its session factory. Existence checks read the
 * configuration the management service returns for a tenant, and enabling happens only when that
 * configuration reports an existing database. Failures come back as
 * DatabaseControlServiceException, except in closeAllDatabaseExcept, which does no wrapping.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.constants.CommonConstants;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;

import java.sql.SQLException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatabaseControlService {

    @Autowired
    private ApplicationDatasourceProvider applicationDatasourceProvider;
    @Autowired
    private DatabaseManagementService databaseManagementService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    public void setupSessionFactoryByDialect() throws DatabaseControlServiceException {
        String dialect = UserdataSettingsServiceImpl.getDatabaseDialect();
        // Only the PostgreSQL 8.2 and H2 dialect names are matched exactly, so any other dialect
        // string, such as a newer PostgreSQL dialect, ends in the unsupported-dialect exception.
        switch (dialect) {
            case "org.hibernate.dialect.PostgreSQL82Dialect":
                // The integrations are looked up by database type, so H2 maps to the INTERNAL
                // entry rather than an H2 key.
                DatabaseTypeServiceIntegration postgresqlIntegration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(CommonConstants.DATABASE_TYPE.POSTGRESQL);
                postgresqlIntegration.switchSessionFactory();
                break;
            case "org.hibernate.dialect.H2Dialect":
                DatabaseTypeServiceIntegration h2Integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(CommonConstants.DATABASE_TYPE.INTERNAL);
                h2Integration.switchSessionFactory();
                break;
            default:
                throw new DatabaseControlServiceException("unsupported hibernate dialect");
        }
    }

    public void enableDatabaseIfExists(final String tid) throws DatabaseControlServiceException {
        try {
            // Remote tenants are refused before any configuration lookup.
            if (MultitenancyInfoService.isRemoteTenant(tid)) {
                throw new DatabaseControlServiceException("local database is not supported for remote tenants");
            }
            // The master-tenant flag tells the management service which configuration variant to
            // build for this tid.
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            if (!dc.isDatabaseExists()) {
                throw new DatabaseControlServiceException(Lang.get("service.db.enable.not.exist"));
            } else {
                applicationDatasourceProvider.enableDatasource(tid);
            }
        } catch (Throwable t) {
            throw new DatabaseControlServiceException(t);
        }
    }

    public boolean isDatabaseExists(final String tid) throws DatabaseControlServiceException {
        try {
            return databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid)).isDatabaseExists();
        } catch (Throwable t) {
            throw new DatabaseControlServiceException(t);
        }
    }

    /**
     * Only SQLException is wrapped here; unchecked exceptions from the provider pass through
     * unchanged.
     */
    public void denyDatabaseAccess(String tid) throws DatabaseControlServiceException {
        try {
            applicationDatasourceProvider.denyDatasource(tid);
        } catch (SQLException e) {
            throw new DatabaseControlServiceException(e);
        }
    }

    public void closeDatabase(String tid) throws DatabaseControlServiceException {
        try {
            applicationDatasourceProvider.closeDatasource(tid);
        } catch (SQLException e) {
            throw new DatabaseControlServiceException(e);
        }
    }

    /**
     * Tenants named in tidList keep their datasource info and all others are removed.
     */
    public void closeAllDatabaseExcept(final Collection<String> tidList) {
        applicationDatasourceProvider.deleteAllTenantInfoExcept(tidList);
    }

}
