/*
 * Imports a database dump while holding an import lease from ExternalDatabaseService. A dump with
 * a "0" subfolder is treated as multitenant: "0"/db is imported as the master and every other
 * subdirectory's "db" as the tenant named by that folder. Only the master tenant may run such an
 * import. Otherwise the root folder is imported into the current tenant. Before importing, the
 * master and all enabled tenants (or only the current tenant) are disabled. After a successful
 * import they are re-enabled. On failure the targets that failed stay disabled and the others are
 * restored on a best-effort basis, unless the master itself failed.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.api.services.externaldatabase.ExternalDatabaseManagementException;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportDatabaseDumpOperation {
	
	@Autowired
	private ExternalDatabaseService externalDatabaseService;
	
	@Autowired
	private MultitenancyService multitenancyService;
	
	@Autowired
	private MultitenancyInfoService multitenancyInfoService;
	
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	
	public void run(File rootFolder) throws ExternalDatabaseManagementException {
		// Starts as an immutable empty list. If the failure comes before any tenant is disabled,
		// restoreTenants iterates nothing and never calls remove on it.
		List<String> quiescedTenants = Collections.emptyList();
		//Targets whose import failed
		Set<String> damagedTargets = new HashSet<>();
		// These flags tell the catch block how far the run got, and so what it has to undo.
		boolean masterReplaced = false;
		boolean masterQuiesced = false;
		// The lease is held for the whole run and released by try-with-resources even when an
		// exception is thrown. The variable itself is never read.
		try(@SuppressWarnings("unused") ExternalDatabaseService.ImportLease importLease = externalDatabaseService.acquireImportLock()) {
			try {
				String tenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
				
				File masterTenantFolder = new File(rootFolder, "0");
				boolean multitenantImport = masterTenantFolder.exists();
				if(multitenantImport && !MultitenancyInfoService.isMasterTenant()) {
					throw new ExternalDatabaseManagementException(Lang.get("services.externaldatabase.import.multitenant.not.master"));
				}
				
				List<File> tenantFolders = new ArrayList<>();
				if(multitenantImport) {
					// listFiles returns null when the root cannot be read as a directory, so a
					// null result is reported instead of importing nothing.
					File[] folders = rootFolder.listFiles(File::isDirectory);
					if(folders == null) {
						throw new ExternalDatabaseManagementException(Lang.get("services.externaldatabase.import.folder.unreadable", rootFolder.getAbsolutePath()));
					}
					
					for(File folder : folders) {
						if(!"0".equals(folder.getName())) {
							tenantFolders.add(folder);
						}
					}
					//All tenant targets are validated before any import starts
					externalDatabaseService.validateImportTargets(tenantFolders.stream().map(File::getName).toList());
				}
				
				if(MultitenancyInfoService.isMasterTenant()) {
					// quiesceTenantsForImport rolls back its own partial work before throwing, so
					// on failure quiescedTenants stays empty. masterQuiesced is set before the
					// master is disabled, so a failure in that call still makes the catch block
					// try to re-enable it.
					quiescedTenants = quiesceTenantsForImport();
					masterQuiesced = true;
					multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.IMPORT);
				} else {
					//The tenant is only re-enabled afterwards if it was enabled before the import
					boolean wasEnabled = MultitenancyInfoService.isEnabled(tenantIdentifier);
					SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest()
						.setEnable(false)
						.setFailOnError(true)
						.setReason(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT)
					 .setTargetTenantUuids(CollectionUtils.arl(tenantIdentifier));
					multitenancyService.setEnabledState(setEnabledRequest);
					// If the tenant was already disabled the list stays empty, so the import does
					// not enable it.
					quiescedTenants = wasEnabled ? new ArrayList<>(CollectionUtils.arl(tenantIdentifier)) : new ArrayList<>();
				}
				
				// Computed before the imports run, so the catch block also picks the right restore
				// list.
				masterReplaced = replacesMaster(multitenantImport, tenantIdentifier);
				if(multitenantImport) {
					//A failing target is recorded as damaged and stops the import
					try { externalDatabaseService.importDatabase(new File(masterTenantFolder, "db").getAbsolutePath(), "0"); }
					catch(Throwable t) { damagedTargets.add("0"); throw t; }
					// Tenants are imported in directory-listing order. After the first failure the
					// remaining folders are neither imported nor added to damagedTargets.
					for(File folder : tenantFolders) {
						try { externalDatabaseService.importDatabase(new File(folder, "db").getAbsolutePath(), folder.getName()); }
						catch(Throwable t) { damagedTargets.add(folder.getName()); throw t; }
					}
				} else {
					// A single-tenant dump is read from the root folder itself, with no "db"
					// subfolder.
					try { externalDatabaseService.importDatabase(rootFolder.getAbsolutePath(), tenantIdentifier); }
					catch(Throwable t) { damagedTargets.add(tenantIdentifier); throw t; }
				}
				
				if(masterQuiesced) {
					multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.IMPORT);
					// Cleared so that, if restoreTenants throws below, the catch block does not
					// re-enable the master a second time.
					masterQuiesced = false;
				}
				// In strict mode a restore failure is thrown after every tenant has been tried.
				// The catch block then retries the restore non-strictly and wraps the failure.
				restoreTenants(tenantsToRestore(masterReplaced, quiescedTenants), damagedTargets, true);
				
			} catch(Throwable t) {
				// "0" only reaches damagedTargets when the master import itself threw.
				if(damagedTargets.contains("0")) {
					//Master import failed: no tenant is re-enabled
					alerter.l7warn("services.externaldatabase.import.master.failed.tenants.disabled");
				} else {
					//Master re-enabled before the tenants are restored
					restoreMasterTenantQuietly(masterQuiesced);
					try {
						//Damaged targets stay disabled
						multitenancyService.markTenantsDisabled(damagedTargets, MultitenancyConstants.STATE_CHANGE_REASON.IMPORT);
					}
					catch(Exception quarantineFailure) { alerter.error(quarantineFailure); }
					restoreTenantsQuietly(masterReplaced, quiescedTenants, damagedTargets);
				}
				// An ExternalDatabaseManagementException is rethrown unchanged, and any other
				// failure is wrapped in one.
				throw (t instanceof ExternalDatabaseManagementException edme) ? edme : new ExternalDatabaseManagementException(t);
			}
		}
	}
	
	/**
	 * Failures are only logged, so the original import failure is the one that propagates.
	 */
	private void restoreMasterTenantQuietly(boolean masterQuiesced) {
		if(masterQuiesced) {
			try { multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.IMPORT); }
			catch(Exception e) { alerter.error(e); }
		}
	}
	
	/**
	 * Re-enables each listed tenant that is not damaged, and modifies the list in place, so
	 * callers must pass a mutable list. Unknown tenants, already enabled ones and successfully
	 * enabled ones are removed, while damaged and failed tenants remain. Example: list [A,B,C],
	 * damaged {B}, A succeeds and C fails, which leaves [B,C]. With strict set, C's failure is
	 * thrown once the loop has finished.
	 */
	void restoreTenants(List<String> quiescedTenants, Set<String> damagedTargets, boolean strict) throws MultitenancyServiceException {
		MultitenancyServiceException firstFailure = null;
		//Tenants that are no longer known are dropped instead of re-enabled
		Set<String> knownTenants = knownTenantUuids(strict);
		
		for(Iterator<String> it = quiescedTenants.iterator(); it.hasNext(); ) {
			String tid = it.next();
			if(damagedTargets.contains(tid)) continue;
			// A null set means the known-tenant lookup failed in non-strict mode, so no tenant is
			// filtered out.
			if(knownTenants != null && !knownTenants.contains(tid)) {
				it.remove();
				continue;
			}
			//Tenants already enabled need no restore
			if(MultitenancyInfoService.isEnabled(tid)) { it.remove(); continue; }
			try {
				multitenancyService.setEnabledState(new SetEnabledStateRequest()
					.setEnable(true)
					.setReason(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT)
					.setFailOnError(strict)
					.setTargetTenantUuids(CollectionUtils.arl(tid)));
				it.remove();
			} catch(Exception e) {
				alerter.error(e);
				// Only the first failure is kept, so later tenants are still tried before anything
				// is thrown.
				if(strict && firstFailure == null) firstFailure = (e instanceof MultitenancyServiceException mse) ? mse : new MultitenancyServiceException(e);
			}
		}
		
		if(firstFailure != null) throw firstFailure;
	}
	
	/**
	 * True for any multitenant dump, since it always contains "0", or when the single target is
	 * the master.
	 */
	boolean replacesMaster(boolean multitenantImport, String tenantIdentifier) {
		return multitenantImport || MultitenancyInfoService.isMasterTenant(tenantIdentifier);
	}
	
	/**
	 * Once the master database has been replaced, the list taken before the import is not used.
	 * Instead the service supplies the tenants to enable for the EXPORT state-change reason.
	 */
	List<String> tenantsToRestore(boolean masterReplaced, List<String> quiescedTenants) throws MultitenancyServiceException {
		return masterReplaced
			? multitenancyService.getTenantUuidsToEnable(MultitenancyConstants.STATE_CHANGE_REASON.EXPORT)
			: quiescedTenants;
	}
	
	//null: the list could not be fetched and every requested tenant must be assumed alive
	private Set<String> knownTenantUuids(boolean strict) throws MultitenancyServiceException {
		try {
			return multitenancyService.getKnownTenantUuids();
		} catch(Exception e) {
			alerter.error(e);
			// Strict callers get the lookup failure as a MultitenancyServiceException, and
			// non-strict callers get null.
			if(strict) throw (e instanceof MultitenancyServiceException mse) ? mse : new MultitenancyServiceException(e);
			return null;
		}
	}
	
	/**
	 * Disables each enabled local and remote tenant one at a time with failOnError set, and
	 * returns the tenants it disabled. On the first failure the tenants disabled so far are
	 * re-enabled non-strictly and the original exception is rethrown.
	 */
	private List<String> quiesceTenantsForImport() throws Exception {
		List<String> quiesced = new ArrayList<>();
		
		for(String tid : multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet()) {
			try {
				multitenancyService.setEnabledState(new SetEnabledStateRequest()
					.setEnable(false)
					.setFailOnError(true)
					.setReason(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT)
					.setTargetTenantUuids(CollectionUtils.arl(tid)));
				quiesced.add(tid);
			} catch(Exception e) {
				//Roll back the quiesce of the tenants already disabled
				try { restoreTenants(quiesced, Collections.emptySet(), false); }
				catch(Exception restoreFailure) { alerter.error(restoreFailure); }
				throw e;
			}
		}
		
		return quiesced;
	}
	
	/**
	 * Runs only on the failure path and is non-strict, so every tenant is tried and no restore
	 * error hides the original failure.
	 */
	private void restoreTenantsQuietly(boolean masterReplaced, List<String> quiescedTenants, Set<String> damagedTargets) {
		try { restoreTenants(tenantsToRestore(masterReplaced, quiescedTenants), damagedTargets, false); }
		catch(Exception e) { alerter.error(e); }
	}
}
