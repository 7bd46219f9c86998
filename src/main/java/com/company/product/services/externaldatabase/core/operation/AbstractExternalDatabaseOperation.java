/*
 * Shared base for external database switch and migration operations, injected with the services
 * they need. Switch progress is kept per tenant in a static TenantLocal read under one static
 * lock, and once a state exists callers get a copy of it. Helpers stop all activities with a
 * bounded wait, stop tenants with retries, roll back to a previous database configuration and
 * session factory, build a PostgreSQL JDBC URL and prepare the dump folder.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.backup.core.BackupRepositoryEventHandlingService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.utils.Utils;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AbstractExternalDatabaseOperation {
	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter alerter;
	@Autowired
	protected TaskExecutorService taskExecutorService;
	@Autowired
	protected DatabaseManagementService databaseManagementService;
	@Autowired
	protected LicensingService licensingService;
	@Autowired
	protected LicenseService licenseService;
	@Autowired
	protected SelfBackupService selfBackupService;
	@Autowired
	protected IntegrationLocatorService integrationLocatorService;
	@Autowired
	protected MultitenancyInfoService multitenancyInfoService;
	@Autowired
	protected MultitenancyService multitenancyService;
	@Autowired
	protected OperationService operationService;
	@Autowired
	protected ActivityService activityService;
	@Autowired
	protected ExternalDatabaseService externalDatabaseService;
	@Autowired
	protected TenantService tenantService;
	@Autowired
	protected BackupRepositoryEventHandlingService backupRepositoryEventHandlingService;
	@Autowired
	protected GenericResolver gr;
	/**
	 * Static, so every instance and subclass serializes state access on the same monitor.
	 */
	protected static final Object LOCK = new Object();

	/**
	 * Static and tenant-local: one switch state per tenant, shared by all operation instances.
	 */
	protected static TenantLocal<SwitchDatabaseState> stateHolder = new TenantLocal<SwitchDatabaseState>();
	protected static final int PRE_ACTION_SWITCH_DATABASE_DELAY = 15;
	/**
	 * Compared against differences of System.currentTimeMillis, so the value is in milliseconds.
	 */
	private static final long TIMEOUT_WAIT_ACTIVITIES_STOPPED = 300_000L; // 5 minutes
	private static final int TENANT_STOP_ATTEMPTS = 3;
	private static final long TENANT_STOP_RETRY_DELAY = 10_000L; // 10 seconds
	/**
	 * Upper bound for waiting on the master repository to re-attach after a
	 * switch / rollback.
	 */
	private static final long TIMEOUT_WAIT_REPOSITORIES_REATTACHED = 600L;
	/**
	 * Delay between retry attempts on tenants that did not stop.
	 */
	long tenantStopRetryDelay = TENANT_STOP_RETRY_DELAY;

	public SwitchDatabaseState getSwitchDatabaseState() {
		synchronized (LOCK) {
			SwitchDatabaseState state = stateHolder.get();
			// On first access for a tenant an ABSENT state is stored and that stored instance
			// itself is returned; later calls build a new object from its four fields.
			if(state == null) {
				state =  new SwitchDatabaseState().setState(SwitchDatabaseState.STATE.ABSENT);
				stateHolder.set(state);
				return state;
			}

			//Return a copy, not the stored instance.
			return new SwitchDatabaseState()
					.setType(state.getType())
					.setState(state.getState())
					.setFailureReason(state.getFailureReason())
					.setProgressListener(state.getProgressListener());
		}
	}

	/**
	 * Stops all running activities and waits for them to stop.
	 * @return true if all activities are stopped, false otherwise
	 */
	protected boolean stopAllActivities() {
		// Starts false so an exception before the first count makes the method report failure.
		boolean isStoppedAll = false;

		try {
			//Stopping all activities
			activityService.sendStopSignalToAllActivities(ActivityConstants.STOP_REASON.SWITCH, Lang.toKey("services.externaldatabase.activity.stop.reason"));

			// Checking once before the loop lets the method return without sleeping when nothing
			// was running.
			isStoppedAll = activityService.countActivitiesRunning() == 0;

			long start = System.currentTimeMillis();
			// Polls once per second; elapsed time is tested before sleeping, so the last count can
			// land about a second after the 300,000 ms limit.
			while (!isStoppedAll && (System.currentTimeMillis() - start) <= TIMEOUT_WAIT_ACTIVITIES_STOPPED) {
				Thread.sleep(1000);
				isStoppedAll = activityService.countActivitiesRunning() == 0;
			}
		} catch (Throwable t) {
			// Any Throwable, including an interrupted sleep, is reported to the alerter, and the
			// last observed result is returned instead of propagating.
			alerter.error(t);
		}

		return isStoppedAll;
	}

	/**
	 * Waits for the master repository to re-attach after a switch / rollback
	 * reconfigure. Bounded by {@link #TIMEOUT_WAIT_REPOSITORIES_REATTACHED}.
	 *
	 * @throws InterruptedException when the caller's thread is interrupted
	 */
	protected void awaitRepositoriesReattached() throws InterruptedException {
		backupRepositoryEventHandlingService.awaitMasterRepositoryReattach(TIMEOUT_WAIT_REPOSITORIES_REATTACHED);
	}

	/**
	 * Writes the given database settings back and switches the session
	 * factory to the matching database type. Does nothing when {@code dc} is null.
	 * @throws DatabaseManagementServiceException
	 */
	protected void restoreDatabaseSettings(DatabaseConfiguration dc) throws DatabaseManagementServiceException {
		if(dc == null) {
			return;
		}

		// The old driver, dialect, URL, path and credentials are written before the session
		// factory is switched below.
		databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(dc.getDriverClass(), dc.getDialect(), dc.getUrl(), dc.getDatabasePath(), dc.getUser(), dc.getPassword()));
		// Embedded configurations map to INTERNAL and all others to POSTGRESQL; for example a
		// restored non-embedded configuration selects the PostgreSQL integration.
		CommonConstants.DATABASE_TYPE databaseType = CommonConstants.DATABASE_TYPE.INTERNAL;
		if(!dc.isEmbedded()) {
			databaseType = CommonConstants.DATABASE_TYPE.POSTGRESQL;
		}
		DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(databaseType);
		integration.switchSessionFactory();
	}

	/**
	 * Rolls back a failed switch. With doTenants, running tenants are stopped first; if any
	 * remain, the enabled tenants are restarted and an exception naming them is thrown before any
	 * settings change. Otherwise the master is turned off if switchMasterOn, the old settings and
	 * session factory are restored, and the master is turned on.
	 */
	protected void restoreOldDatabase(DatabaseConfiguration dc, boolean switchMasterOn, boolean doTenants, Exception ex) throws ExternalDatabaseServiceException, MultitenancyServiceException, DatabaseManagementServiceException { //TODO: A melhorar
		if(doTenants) {
			List<String> startedTenants = stopTenantsStartedOnTarget();
			if(!startedTenants.isEmpty()) {
				//Tenants are still running on the rolled-back target — abort the rollback and surface a recoverable exception captured with the original cause.
				multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
				// Remaining tenant names are quoted and comma-joined, e.g. tenants a and b appear
				// as "a", "b" next to the description of ex.
				ExternalDatabaseServiceException errTenantsStartedInRollback = new ExternalDatabaseServiceException(
						Lang.get(
								"services.externaldatabase.rollback.tenants.running",
								Utils.getDescription(ex),
								startedTenants.stream().map(n -> "\"" + n + "\"").collect(Collectors.joining(", "))
								)
						);

				// The original failure is attached as suppressed, so it stays visible in the stack
				// trace of the new exception.
				errTenantsStartedInRollback.addSuppressed(ex);
				throw errTenantsStartedInRollback;
			}
		}

		// The master is turned off only when the caller says it is on; it is set on again in every
		// path that reaches the end.
		if(switchMasterOn) {
			//reverts the master switch to off
			multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
		}
		//return the old settings to the properties.
		restoreDatabaseSettings(dc);
		//STarts the app again
		multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
	}

	/**
	 * Stops running local tenants, retrying up to
	 * {@link #TENANT_STOP_ATTEMPTS} times with {@link #tenantStopRetryDelay}
	 * between attempts.
	 *
	 * @return names of tenants that remained running after the last attempt.
	 */
	private List<String> stopTenantsStartedOnTarget() throws MultitenancyServiceException {
		List<String> remainingTenants = multitenancyService.stopRunningLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
		// With 3 attempts the stop is called at most three times with two waits between calls,
		// about 20 seconds of sleep at the default delay; an empty list ends the loop early.
		for (int attempt = 1; attempt < TENANT_STOP_ATTEMPTS && !remainingTenants.isEmpty(); attempt++) {
			Utils.sleepPeacefully(tenantStopRetryDelay);
			remainingTenants = multitenancyService.stopRunningLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
		}

		return remainingTenants;
	}

	/**
	 * String.valueOf keeps MessageFormat from formatting the port as a number, e.g. 5432 would
	 * otherwise become 5,432; a null port gives the text null.
	 */
	protected String buildDatabaseUrl(CommonConstants.DATABASE_TYPE databaseType, String databaseHostName, Integer databasePort, String databaseName) {
		switch(databaseType) {
			case POSTGRESQL:
				return MessageFormat.format("jdbc:postgresql://{0}:{1}/{2}?useUnicode=true&amp;characterEncoding=UTF-8",
						new Object[]{
								databaseHostName,
								String.valueOf(databasePort),
								databaseName
						}
				);
			// Only POSTGRESQL has a URL template here; any other type throws.
			default:
				throw new RuntimeException("Not supported!");
		}
	}

	/**
	 * The relative path resolves against the process working directory; a missing folder is
	 * created, and an existing one is emptied but kept.
	 */
	protected void clearDumpFolder() throws IOException {
		File dumpFolder = new File("externaldbdump");
		if(!dumpFolder.exists()) {
			dumpFolder.mkdir();
		} else {
			FileUtils.cleanDirectory(dumpFolder);
		}
	}
}
