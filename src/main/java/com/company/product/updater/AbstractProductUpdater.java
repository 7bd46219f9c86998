package com.company.product.updater;

import com.company.product.services.i18n.Lang;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.RunScriptsRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Brings the product's database up to this version before the server starts: checks that the
 * database can be reached, is not used by another server and fits this product, runs the Liquibase
 * change logs (after cleaning the database up, when the version changed), runs the update steps
 * the version change crosses and records the product configuration. Any refusal or failure stops
 * the start.
 */
public abstract class AbstractProductUpdater {

    static final String UPDATE_STEPS_PACKAGE = "com.company.product.updater.updates";
    static final String PRODUCT_VERSION_QUERY = "select VALUE from SETTINGS where NAME = 'system.product.version'";

    protected final DatabaseManagementService databaseManagementService;

    protected AbstractProductUpdater(DatabaseManagementService databaseManagementService) {
        this.databaseManagementService = databaseManagementService;
    }

    protected abstract boolean isMasterTenant(String tid);

    protected abstract UpdaterInitialInfo getInitialInfo();

    protected abstract void setProductUpdated(boolean updated, String previousVersion);

    protected abstract boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException;

    protected abstract boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException;

    protected abstract boolean checkCompatibleDatabase() throws DatabaseManagementServiceException;

    protected abstract void saveProductConfiguration() throws DatabaseManagementServiceException;

    protected abstract void cleanupDatabase(String tid) throws DatabaseManagementServiceException;

    protected abstract void updateDatabaseConfigurationIfNeeded();

    public void checkAndUpdate() {
        updateDatabaseConfigurationIfNeeded();
        UpdaterInitialInfo info = getInitialInfo();
        String currentVersion = info.getProductVersion().getVersion();
        try {
            if (!isDatabaseConnectionValid()) {
                fail("updater.update.db.connection.failed");
            }
            if (!checkDatabaseBeingUsed()) {
                fail("updater.update.db.used");
            }
            if (!checkCompatibleDatabase()) {
                fail("updater.update.db.not.compatible");
            }

            String tid = info.getMasterTenantId();
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, isMasterTenant(tid));
            String previousVersion = readProductVersion(dc);
            boolean updated = previousVersion != null && DatabaseManagementService.compareVersions(previousVersion, currentVersion) < 0;

            List<Class<? extends AbstractUpdateStep>> steps = updated ? findUpdateSteps(previousVersion, currentVersion) : new ArrayList<>();
            ProductUpdateState.start(1 + steps.size());
            try {
                if (updated) {
                    cleanupDatabase(tid);
                }
                logl7("updater.update.db.scripts", new Object[]{dc.getUrl()});
                databaseManagementService.runLiquibaseScripts(new RunScriptsRequest()
                    .setDc(dc)
                    .setTrackUpdateChangesets(updated)
                    .setConfigPath(info.getHibernateConfigPath())
                    .setEmptyCheckQuery(info.getEmptyDatabaseCheckQuery())
                    .setCurrentBuild(info.getProductVersion().getBuild())
                    .setInitialDbSchemaPath(info.getInitialChangelogPath())
                    .setChangelogDbSchemaPath(info.getChangelogPath()));
                ProductUpdateState.updatePerformed();

                for (Class<? extends AbstractUpdateStep> step : steps) {
                    UpdateStepDefinition definition = step.getAnnotation(UpdateStepDefinition.class);
                    logl7("updater.update.step", new Object[]{definition.from(), definition.to(), definition.description()});
                    step.getDeclaredConstructor().newInstance().doUpdate(databaseManagementService);
                    ProductUpdateState.updatePerformed();
                }

                saveProductConfiguration();
                setProductUpdated(updated, previousVersion);
            } finally {
                ProductUpdateState.finish();
            }
            logl7("updater.update.done", new Object[]{currentVersion});
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String readProductVersion(DatabaseConfiguration dc) throws DatabaseManagementServiceException {
        final String[] version = new String[1];
        databaseManagementService.runCustomUpdate(dc, null, getInitialInfo().getHibernateConfigPath(), connection -> {
            if (databaseManagementService.checkDatabaseEmpty(connection, getInitialInfo().getEmptyDatabaseCheckQuery())) {
                return;
            }
            try (java.sql.PreparedStatement statement = connection.prepareStatement(PRODUCT_VERSION_QUERY);
                 java.sql.ResultSet rs = statement.executeQuery()) {
                version[0] = rs.next() ? rs.getString(1) : null;
            }
        });
        return version[0];
    }

    /**
     * The update steps whose target version lies after the previous version and up to the current
     * one, in the order of their target versions.
     */
    @SuppressWarnings("unchecked")
    private List<Class<? extends AbstractUpdateStep>> findUpdateSteps(String previousVersion, String currentVersion) throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(UpdateStepDefinition.class));
        List<Class<? extends AbstractUpdateStep>> steps = new ArrayList<>();
        for (BeanDefinition definition : scanner.findCandidateComponents(UPDATE_STEPS_PACKAGE)) {
            Class<?> type = ClassUtils.forName(definition.getBeanClassName(), getClass().getClassLoader());
            UpdateStepDefinition step = type.getAnnotation(UpdateStepDefinition.class);
            if (AbstractUpdateStep.class.isAssignableFrom(type)
                && DatabaseManagementService.compareVersions(step.to(), previousVersion) > 0
                && DatabaseManagementService.compareVersions(step.to(), currentVersion) <= 0) {
                steps.add((Class<? extends AbstractUpdateStep>) type);
            }
        }
        steps.sort(Comparator.comparing(type -> type.getAnnotation(UpdateStepDefinition.class).to(), DatabaseManagementService::compareVersions));
        return steps;
    }

    protected void log(String message) {
        System.out.println("[Updater] " + message);
    }

    protected void logl7(String key, Object[] arguments) {
        log(Lang.get(key, arguments));
    }

    /**
     * Reports why the start is refused; the caller then refuses it.
     */
    protected void faill7(String key, Object[] arguments) {
        System.err.println("[Updater] " + Lang.get(key, arguments));
    }

    private void fail(String key) {
        faill7(key, new Object[0]);
        throw new IllegalStateException(Lang.get(key));
    }
}
