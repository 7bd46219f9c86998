/*
 * Keeps a process-wide cache of tenant state and answers tenant questions either from that cache
 * or from fresh Tenant reads done as the master system. The cache holds the master tenant, tenants
 * by identifier and the identifiers of remote tenants, all shared through static fields and
 * guarded by LOCK. initialize seeds the cache from the database, and updateTenantInfo then keeps
 * it current one tenant at a time. The current request's identifier comes from TenantIdHolder.
 * When multitenant mode is off, most lookups fall back to the master tenant under identifier "0".
 */
package com.company.product.services.multitenancy.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.exceptions.FatalMultitenancyException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.version.VersionService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MultitenancyInfoService {

	@Autowired
	GenericResolver gr;

	@Autowired
	private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

	/**
	 * Replaced whole by updateTenantInfo whenever it receives a master TenantInfo; identifier "0"
	 * always maps here rather than to the tenants map.
	 */
	private static TenantInfo masterTenant = TenantInfo.createMasterTenant(false);

	/**
	 * Starts as an immutable empty map, and put on it throws UnsupportedOperationException, so
	 * initialize must run before updateTenantInfo adds an enabled tenant.
	 */
	private static Map<String, TenantInfo> tenants = Collections.<String, TenantInfo> emptyMap();
	/**
	 * Kept in step with tenants by initialize and updateTenantInfo; isRemoteTenant answers only
	 * from this set.
	 */
	private static final Set<String> remoteTenants = new HashSet<String>();

	/**
	 * Guards tenants, remoteTenants and every write of masterTenant.
	 */
	private static final Object LOCK = new Object();

	public MultitenancyInfoService() {
	}

	public void initialize() {
		// Both database reads run outside LOCK; only the merge into the cache below holds it.
		Map<String, TenantInfo> currentLocalTenants = getTenantsInternal(false, false, Tenant.TYPE.LOCAL_TENANT);
		Map<String, TenantInfo> currentRemoteTenants = getTenantsInternal(false, false, Tenant.TYPE.REMOTE_TENANT);

		synchronized (LOCK) {
			// The empty placeholder is swapped for a real map only once, sized for both reads;
			// later calls merge into the existing map, so cached entries missing from a new read
			// stay.
			if (tenants.isEmpty()) {
				tenants = new LinkedHashMap<String, TenantInfo>(currentLocalTenants.size() + currentRemoteTenants.size());
			}

			for (TenantInfo ti : currentLocalTenants.values()) {
				// Entries with the same identifier are overwritten, so if an identifier appears in
				// both reads the remote entry written second wins.
				tenants.put(ti.getIdentifier(), new TenantInfo(ti, false));
			}
			for (TenantInfo ti : currentRemoteTenants.values()) {
				tenants.put(ti.getIdentifier(), new TenantInfo(ti, false));
				remoteTenants.add(ti.getIdentifier());
			}
		}
	}

	/*
	 * Tenant Pre-check
	 */
	/**
	 * Check if multi-tenancy is enabled.
	 */
	public static boolean isMultitenancyModeEnabled() {
		return VersionService.isMultitenantMode();
	}

	/**
	 * Master info replaces masterTenant; a disabled tenant is dropped from the cache (and from
	 * remoteTenants if remote); an enabled one is stored and, if remote, recorded as remote.
	 */
	public static void updateTenantInfo(TenantInfo ti) {
		synchronized (LOCK) {
			if (ti.isMasterTenant()) {
				masterTenant = ti;
			} else if (!ti.isEnabled()) {
				tenants.remove(ti.getIdentifier());
				if (ti.isRemoteTenant()) {
					remoteTenants.remove(ti.getIdentifier());
				}
			} else {
				tenants.put(ti.getIdentifier(), ti);
				if (ti.isRemoteTenant()) {
					remoteTenants.add(ti.getIdentifier());
				}
			}
		}
	}

	public static boolean isEnabled(String tid) {
		synchronized (LOCK) {
			// "0" is the master tenant, which lives outside the tenants map.
			if ("0".equals(tid)) {
				return masterTenant.isEnabled();
			}

			TenantInfo tenant = tenants.get(tid);

			// An identifier the cache does not hold counts as disabled.
			return tenant != null && tenant.isEnabled();
		}
	}

	public static boolean isMasterTenantEnabled() {
		synchronized (LOCK) {
			return masterTenant.isEnabled();
		}
	}

	public Map<String, AllocationInfo> getTenantAllocationInfo() {
		// Reads every tenant sorted by name as the master system; the result map is a HashMap
		// keyed by UUID, so that order is not kept.
		Collection<Tenant> tenants = new RunAsClosure() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				return (T) gr.getAllSortedByNameInNew(Tenant.class);
			}
		}.runAsMasterSystemNoException();

		Map<String, AllocationInfo> allocationInfoPerTenant = new HashMap<String, AllocationInfo>(tenants.size());
		for (Tenant tenant : tenants) {
			// Remote tenants report the desired allocation, local tenants the current one.
			if (!isTenantAllocationIncluded(tenant)) {
				continue;
			}
			AllocationInfo allocationInfo = tenant.isRemoteTenant() ? getDesiredTenantAllocationInfo(tenant)
					: getCurrentTenantAllocationInfo(tenant);
			allocationInfoPerTenant.put(tenant.getUuid(), allocationInfo);
		}
		return allocationInfoPerTenant;
	}

	public static AllocationInfo getCurrentTenantAllocationInfo(Tenant tenant) {
		// Copies the eleven current allocation values in the order AllocationInfo's constructor
		// takes them.
		return new AllocationInfo(tenant.getLicenseAllocationInfo().getAllocated(),
				tenant.getLicenseAllocationInfo().getAllocatedProtectedVms(), tenant.getLicenseAllocationInfo()
						.getAllocatedEc2Instances(), tenant.getLicenseAllocationInfo().getAllocatedPhysicalServers(), tenant
						.getLicenseAllocationInfo().getAllocatedPhysicalWorkstations(), tenant.getLicenseAllocationInfo()
						.getAllocatedOffice365Users(), tenant.getLicenseAllocationInfo().getAllocatedOracleDatabases(), tenant
						.getLicenseAllocationInfo().getAllocatedTotalNasSize(), tenant.getLicenseAllocationInfo()
						.getAllocatedForRtr(), tenant.getLicenseAllocationInfo().getAllocatedProtectedVmsForRtr(), tenant
						.getLicenseAllocationInfo().getAllocatedTotalNasSizeSubscription());
	}

	public static AllocationInfo getDesiredTenantAllocationInfo(Tenant tenant) {
		// Same order as getCurrentTenantAllocationInfo, using each value's Desired counterpart;
		// the two methods must stay aligned argument by argument.
		return new AllocationInfo(tenant.getLicenseAllocationInfo().getAllocatedDesired(),
				tenant.getLicenseAllocationInfo().getAllocatedProtectedVmsDesired(), tenant.getLicenseAllocationInfo()
						.getAllocatedEc2InstancesDesired(), tenant.getLicenseAllocationInfo().getAllocatedPhysicalServersDesired(),
				tenant.getLicenseAllocationInfo().getAllocatedPhysicalWorkstationsDesired(), tenant.getLicenseAllocationInfo()
						.getAllocatedOffice365UsersDesired(), tenant.getLicenseAllocationInfo().getAllocatedOracleDatabasesDesired(),
				tenant.getLicenseAllocationInfo().getAllocatedTotalNasSizeDesired(), tenant.getLicenseAllocationInfo()
						.getAllocatedForRtrDesired(), tenant.getLicenseAllocationInfo().getAllocatedProtectedVmsForRtrDesired(),
				tenant.getLicenseAllocationInfo().getAllocatedTotalNasSizeSubscriptionDesired());
	}

	private boolean isTenantAllocationConsumed(Tenant tenant) {
		// Local tenants always count toward allocation; remote ones only when desired allocation
		// is enabled and remote license allocation is permitted.
		if (!tenant.isRemoteTenant()) {
			return true;
		}
		return isRemoteTenantDesiredAllocationConsumed(tenant);
	}

	public static boolean isRemoteTenantDesiredAllocationConsumed(Tenant tenant) {
		if (!isRemoteTenantDesiredAllocationEnabled(tenant)) {
			return false;
		}

		return tenant.isRemoteLicenseAllocationPermitted();
	}

	public static boolean isRemoteTenantDesiredAllocationEnabled(Tenant tenant) {
		if (tenant == null) {
			return false;
		}

		Boolean allocateLicenseToRemoteDesired = tenant.getAllocateLicenseToRemoteDesired();

		// The desired flag wins whenever it is set, otherwise the current flag decides; null in
		// both gives false. Example: desired FALSE with current TRUE gives false, desired null
		// with current TRUE gives true.
		return allocateLicenseToRemoteDesired != null ? Boolean.TRUE.equals(allocateLicenseToRemoteDesired) : Boolean.TRUE.equals(tenant
				.getAllocateLicenseToRemote());
	}

	boolean isTenantAllocationIncluded(Tenant tenant) {
		if (tenant == null) {
			return false;
		}
		// Local tenants must be enabled, with missing state info counting as disabled; remote
		// tenants skip this check and go straight to the consumption rule.
		if (!tenant.isRemoteTenant() && (tenant.getStateInfo() == null || !Boolean.TRUE.equals(tenant.getStateInfo().getEnabled()))) {
			return false;
		}

		return isTenantAllocationConsumed(tenant);
	}

	public Map<String, TenantInfo> getTenants() {
		return getTenantsInternal(false, false, Tenant.TYPE.LOCAL_TENANT);
	}

	public Map<String, TenantInfo> getRemoteTenants() {
		return getTenantsInternal(false, false, Tenant.TYPE.REMOTE_TENANT);
	}

	public Set<String> getRemoteTenantUuidsInNew() throws Exception {
		// Outside multitenant mode there are no remote tenants, so an empty set is returned
		// without a read.
		if (!VersionService.isMultitenantMode()) {
			return Collections.emptySet();
		}
		Collection<Tenant> tenants = new RunAsClosure() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {

					@Override
					public <R> R execute() {
						return (R) gr.getMultipleByAttribute(Tenant.class, Restriction.NAME_ASC_CI, "type",
								new Tenant.TYPE[] {Tenant.TYPE.REMOTE_TENANT});
					}
				});
			}
		}.runAsMasterSystem();
		// Unlike the NoException variants, errors from runAsMasterSystem propagate, and a null
		// read is turned into an IllegalStateException.
		if (tenants == null) {
			throw new IllegalStateException("Master remote tenant lookup returned no result");
		}

		Set<String> uuids = new HashSet<String>();
		for (Tenant tenant : tenants) {
			uuids.add(tenant.getUuid());
		}
		return uuids;
	}

	public Map<String, TenantInfo> getEnabledLocalTenants() {
		return getTenantsInternal(true, false, Tenant.TYPE.LOCAL_TENANT);
	}

	public Set<String> getEnabledLocalTenantUuidsForLicensing() {
		if (!VersionService.isMultitenantMode()) {
			// Outside multitenant mode the master identifier "0" is the only tenant to license.
			return Collections.singleton("0");
		}

		try {
			Set<String> enabled = new RunAsClosure() {

				@SuppressWarnings("unchecked")
				@Override
				public <T> T execute() throws Exception {
					return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {

						@Override
						public <R> R execute() {
							Collection<Tenant> localTenants = gr.getMultipleByAttribute(Tenant.class, Restriction.NAME_ASC_CI,
									"type", new Tenant.TYPE[] {Tenant.TYPE.LOCAL_TENANT});
							if (localTenants == null) {
								throw new IllegalStateException("Master tenant lookup returned no result");
							}

							Set<String> result = new HashSet<String>();
							for (Tenant tenant : localTenants) {
								// Only tenants whose state is explicitly enabled are counted; a
								// null enabled flag counts as disabled.
								if (Boolean.TRUE.equals(tenant.getStateInfo().getEnabled())) {
									result.add(tenant.getUuid());
								}
							}
							return (R) result;
						}
					});
				}
			}.runAsMasterSystem();
			if (enabled == null) {
				throw new IllegalStateException("Master tenant lookup returned no result");
			}
			return enabled;
		} catch (Exception e) {
			// Every failure, including the null-result checks above, reaches callers as
			// FatalMultitenancyException.
			throw new FatalMultitenancyException("Cannot read local tenants for license accounting", e);
		}
	}

	public Map<String, TenantInfo> getEnabledRemoteTenants() {
		return getTenantsInternal(true, false, Tenant.TYPE.REMOTE_TENANT);
	}

	public Map<String, TenantInfo> getEnabledLocalAndRemoteTenants() {
		return getTenantsInternal(true, false, Tenant.TYPE.LOCAL_TENANT, Tenant.TYPE.REMOTE_TENANT);
	}

	public Map<String, TenantInfo> getEnabledLocalTenantsWithMaster() {
		return getTenantsInternal(true, true, Tenant.TYPE.LOCAL_TENANT);
	}

	public Map<String, TenantInfo> getTenantsWithMaster() {
		return getTenantsInternal(false, true, Tenant.TYPE.LOCAL_TENANT);
	}

	public static String getTenantIdentifier() {
		// Throws when the holder has no identifier or an empty one; use
		// getTenantIdentifierEvenIfEmpty to read without that check.
		String tid = getTenantIdentifierEvenIfEmpty();
		if (tid == null || tid.isEmpty()) {
			throw new FatalMultitenancyException("no valid tenant identifier found");
		}

		return tid;
	}

	public static void setTenantIdentifier(String tid) {
		if (tid == null || tid.isEmpty()) {
			throw new FatalMultitenancyException("no valid tenant identifier found");
		}
		setTenantIdentifierEvenIfEmpty(tid);
	}

	public static String getTenantIdentifierEvenIfEmpty() {
		return TenantIdHolder.getTenantId();
	}

	public static void setTenantIdentifierEvenIfEmpty(@N String tid) {
		TenantIdHolder.setTenantId(tid);
	}

	public static boolean isMasterTenant() {
		// Throws through getTenantIdentifier when no current identifier is set.
		return isMasterTenant(getTenantIdentifier());
	}

	public static boolean isMasterTenant(String tid) {
		return "0".equals(tid);
	}

	public static boolean isRemoteTenant() {
		return isRemoteTenant(getTenantIdentifier());
	}

	public static boolean isRemoteTenant(String tid) {
		// Reflects only what initialize and updateTenantInfo recorded; no database read is made.
		synchronized (LOCK) {
			return remoteTenants.contains(tid);
		}
	}

	public boolean isRemoteTenantConnected(String tid) {
		return remoteTenantConnectionInfoService.isConnected(tid);
	}

	public TenantInfo getTenantInfo() {
		// Outside multitenant mode every caller gets the master tenant; inside it, the current
		// identifier must be set or getTenantIdentifier throws.
		if (VersionService.isMultitenantMode()) {
			String tid = getTenantIdentifier();

			return getTenantInfoInternal(tid);
		} else {
			return masterTenant;
		}
	}

	public TenantInfo getTenantInfo(String tid) {
		if (VersionService.isMultitenantMode()) {
			return getTenantInfoInternal(tid);
		} else {
			return masterTenant;
		}
	}

	public boolean isAccessible(final String tid) {

		// Unlike isEnabled, this reads the tenant record fresh instead of using the cache, and
		// decides by the state's isInaccessible flag.
		if (VersionService.isMultitenantMode()) {
			if ("0".equals(tid)) {
				return masterTenant.isEnabled();
			}

			Tenant tenant = new RunAsClosure() {

				@SuppressWarnings("unchecked")
				@Override
				public <T> T execute() throws Exception {
					return (T) gr.getByUuidInNew(Tenant.class, tid);
				}
			}.runAsMasterSystemNoException();

			// An identifier that no tenant has is not accessible, as in isEnabled.
			return tenant != null && !tenant.getStateInfo().getState().isInaccessible();
		} else {
			return masterTenant.isEnabled();
		}
	}

	private TenantInfo getTenantInfoInternal(final String tid) {
		// Returns the cached master object itself, not a copy as getTenantsInternal makes.
		if ("0".equals(tid)) {
			return masterTenant;
		}

		Tenant tenant = new RunAsClosure() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				return (T) gr.getByUuidInNew(Tenant.class, tid);
			}
		}.runAsMasterSystemNoException();

		// A missing record yields null rather than an exception.
		return tenant != null ? new TenantInfo(tenant) : null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, TenantInfo> getTenantsInternal(final boolean enabledOnly, boolean includeMaster, final Tenant.TYPE... tenantTypes) {
		Map<String, TenantInfo> tenantInfoMap = new LinkedHashMap<String, TenantInfo>(10);

		if (VersionService.isMultitenantMode()) {
			if (includeMaster) {
				tenantInfoMap.put("0", new TenantInfo(masterTenant));
			}
			Collection<Tenant> tenants = new RunAsClosure() {

				@SuppressWarnings("unchecked")
				@Override
				public <T> T execute() throws Exception {
					return (T) gr.getMultipleByAttribute(Tenant.class, Restriction.NAME_ASC_CI, "type", tenantTypes);
				}
			}.runAsMasterSystemNoException();

			if (tenants != null) {
				for (Tenant tenant : tenants) {
					// With enabledOnly, missing state info or a non-TRUE enabled flag skips the
					// tenant.
					if (enabledOnly && (tenant.getStateInfo() == null || !Boolean.TRUE.equals(tenant.getStateInfo().getEnabled()))) {
						continue;
					}
					tenantInfoMap.put(tenant.getUuid(), getTenantInfo(tenant));
				}
			}
		} else {
			if (Arrays.asList(tenantTypes).contains(Tenant.TYPE.LOCAL_TENANT)) {
				tenantInfoMap.put("0", new TenantInfo(masterTenant));
			}
		}

		return tenantInfoMap;
	}

	private static TenantInfo getTenantInfo(Tenant tenant) {
		boolean enabled;
		// Missing state info is treated as disabled, matching the filters elsewhere in this class.
		if (tenant.getStateInfo() != null) {
			enabled = Boolean.TRUE.equals(tenant.getStateInfo().getEnabled());
		} else {
			enabled = false;
		}
		return new TenantInfo(tenant.getName(), tenant.getId(), tenant.getUuid(), enabled, tenant.isRemoteTenant());
	}

	public Tenant getCurrentLocalTenant() {
		return getLocalTenant(getTenantIdentifier());
	}

	public Tenant getLocalTenant(String tid) {
		// Returns null outside multitenant mode and for identifier "0"; callers must handle null.
		if (!VersionService.isMultitenantMode() || "0".equals(tid)) {
			return null;
		}

		return new RunAsClosure() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				return (T) gr.getByUuidInNew(Tenant.class, tid);
			}
		}.runAsMasterSystemNoException();
	}

	/**
	 * Uses the numeric tenant ids, not UUIDs; the filter is needed because initialize also caches
	 * tenants that are disabled.
	 */
	public static Set<Long> getActualEnabledTenantIds() {
		synchronized (LOCK) {
			Set<Long> actualEnabledTenantIds = new HashSet<Long>();
			for (TenantInfo ti : tenants.values()) {
				if (ti.isEnabled()) {
					actualEnabledTenantIds.add(ti.getTenantId());
				}
			}

			return actualEnabledTenantIds;
		}
	}
}
