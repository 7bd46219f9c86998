package com.company.product.services.multitenancy.database;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.database.exception.DatabaseAccessNotPossibleForDisabledTenantException;
import com.company.product.services.multitenancy.database.exception.InvalidTenantIdentifierException;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.Utils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("applicationDatasourceProvider")
public class ApplicationDatasourceProvider extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl {
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationDatasourceProvider.class);

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    private BeanFactory beanFactory;

    private final TenantLocal<HikariDataSource> datasources = new TenantLocal<>();
    private final Set<String> disabledTenants = new HashSet<>();
    // reserved views of the pools in datasources, keyed by tenant
    private final Map<String,WebReservedDataSource> datasourceViews = new HashMap<>(20);
    // per PostgreSQL server (URL base) pool-size budgets
    private final Map<String,PgServerPoolBudget> serverBudgets = new HashMap<>(2);


    public void enableDatasource(String tid) {
        synchronized (datasources) {
            disabledTenants.remove(tid);
        }
    }

    public void denyDatasource(String tid) throws SQLException {
        synchronized (datasources) {
            if (!datasourceViews.containsKey(tid)) {
                disabledTenants.add(tid);
                return;
            }
        }

        closeDatasource(tid);
    }

    public void deleteAllTenantInfoExcept(Collection<String> tidList) {
        synchronized (datasources) {
            Set<String> validTenants = new HashSet<>(tidList);

            Map<String,HikariDataSource> datasourcesCopy = datasources.getCopy();
            for (String tid : datasourcesCopy.keySet()) {
                if (!validTenants.contains(tid)) {
                    try {
                        // adds tid to disabledTenants, which is removed again below
                        closeDatasource(tid);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            for (Iterator<String> iterator = disabledTenants.iterator(); iterator.hasNext();) {
                String tid = iterator.next();
                if (!validTenants.contains(tid)) {
                    iterator.remove();
                }
            }
        }
    }

    public void closeDatasource(String tid) throws SQLException {
        try {
            boolean wasDestroyed = false;

            synchronized(datasources) {
                HikariDataSource ds = datasources.get(tid);
                if (ds != null) {
                    ds.close();
                    wasDestroyed = true;
                }

                DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));

                if (dc.isEmbedded()) {
                    executeH2DatabaseShutdown(dc);
                }

                datasources.remove(tid);
                disabledTenants.add(tid);
                datasourceViews.remove(tid);

                // return the tenant's pool share of its PostgreSQL server to the budget
                for (PgServerPoolBudget budget : serverBudgets.values()) {
                    budget.release(tid);
                }

                SessionFactory sessionFactory = (SessionFactory) beanFactory.getBean("sessionFactory");
                sessionFactory.getStatistics().clear();
                sessionFactory.getCache().evictAllRegions();
            }

            if (wasDestroyed) {
                Utils.sleepPeacefully(2_000L);
            }
        } catch (Throwable t) {
            throw new SQLException(t);
        }
    }

    @Override
    protected DataSource selectAnyDataSource() {
        return selectDataSource("0");
    }

    /**
     * Reserved view of the CURRENT tenant's datasource, or null if none is registered.
     */
    public WebReservedDataSource getCurrentTenantDatasourceView() {
        synchronized (datasources) {
            return datasourceViews.get(MultitenancyInfoService.getTenantIdentifier());
        }
    }

    @Override
    protected DataSource selectDataSource(String tid) {
        if (tid == null || tid.isEmpty()) {
            throw new InvalidTenantIdentifierException("cannot create datasource - invalid tenant identifier");
        }

        // fast path - reuse an existing datasource
        synchronized (datasources) {
            WebReservedDataSource view = datasourceViews.get(tid);
            if (view != null) {
                return view;
            }
            if (disabledTenants.contains(tid)) {
                throw new DatabaseAccessNotPossibleForDisabledTenantException("database access is impossible for disabled tenant \"" + tid + "\"");
            }
        }

        // create the datasource OUTSIDE the registry monitor, so a slow pool creation does not block
        // access to other tenants' datasources. A race may create a redundant pool, which is then discarded.
        CreatedDatasource created = createDataSource(tid);

        synchronized (datasources) {
            WebReservedDataSource view = datasourceViews.get(tid);
            if (view != null) {
                // lost a creation race - another thread registered a pool meanwhile: discard ours
                closeQuietly(created.dataSource);
                return view;
            }
            if (disabledTenants.contains(tid)) {
                // denied while creating: refuse like the fast path, discard the pool
                closeQuietly(created.dataSource);
                if (created.budget != null) {
                    created.budget.releaseReservation(tid);
                }
                throw new DatabaseAccessNotPossibleForDisabledTenantException("database access is impossible for disabled tenant \"" + tid + "\"");
            }

            // register the pool and attach it to its server budget
            datasources.set(tid, created.dataSource);
            datasourceViews.put(tid, created.view);
            if (created.budget != null) {
                created.budget.attach(tid, created.dataSource, created.view);
            }
            return created.view;
        }
    }

    private void closeQuietly(HikariDataSource ds) {
        try {
            ds.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void executeH2DatabaseShutdown(DatabaseConfiguration dc) {
        try {
            Connection conn = null;
            Statement statement = null;
            try {
                conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
                statement = conn.createStatement();
                statement.execute("SHUTDOWN");
            } finally {
                if (statement != null) {
                    try { statement.close(); } catch (Throwable t) { t.printStackTrace(); }
                }

                if (conn != null) {
                    try { conn.close(); } catch (Throwable t) { t.printStackTrace(); }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A freshly built tenant pool not yet registered in the datasources maps.
     */
    private static class CreatedDatasource {
        private final HikariDataSource dataSource;
        private final WebReservedDataSource view;
        private final PgServerPoolBudget budget;

        private CreatedDatasource(HikariDataSource dataSource, WebReservedDataSource view, PgServerPoolBudget budget) {
            this.dataSource = dataSource;
            this.view = view;
            this.budget = budget;
        }
    }

    /**
     * Create a tenant connection pool WITHOUT registering it anywhere - registration is the caller's job.
     */
    private CreatedDatasource createDataSource(String tid) {
        PgServerPoolBudget budget = null;
        boolean created = false;
        try {
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));

            // for PostgreSQL the pool size is a share of the server's connection budget (max_connections)
            int maxPoolSize = MultitenancyConstants.DB_POOL_MAX_SIZE;
            boolean postgres = dc.getDriverClass() != null && dc.getDriverClass().contains("postgresql");
            if (postgres) {
                budget = getServerBudget(dc);
                // reserves this tenant's share of the server budget
                maxPoolSize = budget.reserveShare(tid);
            }

            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(dc.getUrl());
            config.setDriverClassName(dc.getDriverClass());
            config.setUsername(dc.getUser());
            config.setPassword(dc.getPassword());

            config.setMinimumIdle(Math.min(MultitenancyConstants.DB_POOL_MIN_SIZE, maxPoolSize));
            config.setMaximumPoolSize(maxPoolSize);

            config.setIdleTimeout(3_600_000L);
            config.setConnectionTimeout(MultitenancyConstants.DB_CONNECTION_CHECKOUT_TIMEOUT);
            config.addDataSourceProperty("cachePrepStmts", "false");
            config.setRegisterMbeans(true);

            config.setConnectionTestQuery("SELECT 1;");

            HikariDataSource ds = new HikariDataSource(config);
            WebReservedDataSource view = new WebReservedDataSource(ds);

            created = true;
            LOG.info("tenant \"{}\" database pool created: maximumPoolSize={}, minimumIdle={}, jobSideLimit={}",
                    tid, maxPoolSize, Math.min(MultitenancyConstants.DB_POOL_MIN_SIZE, maxPoolSize), view.getJobSideLimit());

            return new CreatedDatasource(ds, view, budget);
        } catch (Exception e) {
            e.printStackTrace();
            throw new HibernateException("cannot create datasource for tenant \"" + tid + "\": " + Utils.getDescription(e));
        } finally {
            // undo the reservation if the budget was taken but the pool never came into existence
            if (!created && budget != null) {
                budget.releaseReservation(tid);
            }
        }
    }

    /**
     * Pool-size budget of the PostgreSQL server hosting the tenant's database.
     * The server is identified by its URL base (scheme://host:port).
     */
    private PgServerPoolBudget getServerBudget(DatabaseConfiguration dc) {
        String serverKey = serverKeyOf(dc.getUrl());
        synchronized (datasources) {
            PgServerPoolBudget budget = serverBudgets.get(serverKey);
            if (budget != null) {
                return budget;
            }
        }

        // probe OUTSIDE the registry monitor: this is a connection attempt, and holding
        // the datasources monitor during it would block all datasource access for its duration
        int pgMaxConnections = probePgMaxConnections(dc);

        synchronized (datasources) {
            return serverBudgets.computeIfAbsent(serverKey, key ->
                    new PgServerPoolBudget(key, pgMaxConnections));
        }
    }

    /**
     * Detect the PostgreSQL server's max_connections by a short probe connection - 100 is the
     * fallback should the probe fail.
     */
    private int probePgMaxConnections(DatabaseConfiguration dc) {
        Properties props = new Properties();
        if (dc.getUser() != null) {
            props.setProperty("user", dc.getUser());
        }
        if (dc.getPassword() != null) {
            props.setProperty("password", dc.getPassword());
        }
        // keep the probe short on an unreachable host - better fall back to the default budget than stall
        props.setProperty("connectTimeout", String.valueOf(MultitenancyConstants.DB_POOL_PG_PROBE_TIMEOUT));
        props.setProperty("socketTimeout", String.valueOf(MultitenancyConstants.DB_POOL_PG_PROBE_TIMEOUT));
        props.setProperty("loginTimeout", String.valueOf(MultitenancyConstants.DB_POOL_PG_PROBE_TIMEOUT));
        try (Connection connection = DriverManager.getConnection(dc.getUrl(), props);
             Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery("SHOW max_connections")) {
                if (resultSet.next()) {
                    return Integer.parseInt(resultSet.getString(1).trim());
                }
            }
            LOG.warn("PostgreSQL max_connections probe returned no rows, falling back to {}", MultitenancyConstants.DB_POOL_PG_FALLBACK_MAX_CONNECTIONS);
            return MultitenancyConstants.DB_POOL_PG_FALLBACK_MAX_CONNECTIONS;
        } catch (Throwable t) {
            LOG.warn("cannot detect PostgreSQL max_connections, falling back to {}: {}",
                    MultitenancyConstants.DB_POOL_PG_FALLBACK_MAX_CONNECTIONS, Utils.getDescription(t));
            return MultitenancyConstants.DB_POOL_PG_FALLBACK_MAX_CONNECTIONS;
        }
    }

    /**
     * Server budget key: the JDBC URL base (scheme://host:port), i.e. everything up to the last
     * path segment. For 'jdbc:postgresql://host:5432/db1' that is 'jdbc:postgresql://host:5432'.
     */
    private String serverKeyOf(String url) {
        int paramsAt = url.indexOf('?');
        String base = paramsAt > 0 ? url.substring(0, paramsAt) : url;
        int lastSlash = base.lastIndexOf('/');
        return lastSlash > "jdbc:postgresql://".length() ? base.substring(0, lastSlash) : base;
    }
}
