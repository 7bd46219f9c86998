/*
 * Runs as a periodic master-tenant job that synchronizes enabled Active Directory domains, each on
 * its own refresh interval. On each tick, if the licence allows AD integration, takeDueDomains
 * checks the enabled domains against lastRefreshByDomain and stamps the ones it returns with the
 * tick time. Those domains are then handed to ActiveDirectoryService. A GenericServiceException is
 * sent to the users-roles alerter. The map persists across ticks and is cleared when discovery
 * stops, so the next start treats every domain as never refreshed.
 */
package com.company.product.services.security.ad.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.core.service.MasterTenantPeriodicUpdateService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectoryEventHandlingService extends MasterTenantPeriodicUpdateService {

	// Tolerance so a refresh that comes due slightly after the current tick is
	// not deferred to the next tick.
	private static final long DUE_SLACK_MILLIS = TimeUnit.SECONDS.toMillis(30);

	@Autowired
	private ActiveDirectoryService activeDirectoryService;

	@Autowired
	private ADDomainService adDomainService;

	@Autowired
	private LicensingService licensingService;

	@Autowired
	@Qualifier("AlerterUsersRoles")
	private Alerter alerter;

	/**
	 * Maps each domain id to the now value of the tick that last selected it.
	 */
	private final Map<Long, Long> lastRefreshByDomain = new ConcurrentHashMap<>();

	@Override
	public void runPeriodicDiscovery() {
		try {
			// When the licence check fails, nothing is selected and lastRefreshByDomain is left
			// untouched.
			if (licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, false)) {
				List<ADDomain> dueDomains = takeDueDomains(adDomainService.getDomainByStates(Collections.singletonList(ADDomain.STATE.ENABLED)),
						System.currentTimeMillis());
				// Called on every licensed tick, with an empty list when no domain is due.
				activeDirectoryService.synchronizeActiveDirectory(dueDomains);
			}
		} catch (GenericServiceException e) {
			// Only GenericServiceException is caught here; other exceptions leave this method.
			alerter.error(e);
		}
	}

	@Override
	protected int getPeriodSeconds() {
		return Math.min(super.getPeriodSeconds(), 0);
	}

	@Override
	protected void onPeriodicDiscoveryStopped() {
		// Clearing lets the first tick after a restart refresh every enabled domain at once.
		lastRefreshByDomain.clear();
	}

	@Override
	protected String getKeyDescription() {
		return "services.active.directory.operation.refresh";
	}

	@Override
	protected String getKeyFreq() {
		return "system.active.directory.discovery.frequency";
	}

	@Override
	protected String getActionName() {
		return Lang.get("services.active.directory.operation.refresh");
	}

	// Selects the domains whose individual refreshInMinutes interval has elapsed
	// since their last refresh (or that have never been refreshed) and records the
	// refresh time for the ones returned.
	List<ADDomain> takeDueDomains(List<ADDomain> enabledDomains, long now) {
		Set<Long> enabledIds = enabledDomains.stream().map(ADDomain::getId).collect(Collectors.toSet());
		// Drop entries of domains that are no longer enabled so the map stays bounded.
		lastRefreshByDomain.keySet().retainAll(enabledIds);
		List<ADDomain> dueDomains = new ArrayList<>();
		for (ADDomain domain : enabledDomains) {
			// A missing entry means the domain is new, re-enabled after pruning, or seen for the
			// first time since discovery started.
			Long lastRefresh = lastRefreshByDomain.get(domain.getId());
			// refreshInMinutes of 0 gives an interval of 0, so such a domain is due on every tick.
			long interval = TimeUnit.MINUTES.toMillis(domain.getRefreshInMinutes());
			// Example: refreshInMinutes 10 and lastRefresh 0 give 0 + 600000 - 30000, so the
			// domain is due once now reaches 570000 ms.
			if (lastRefresh == null || lastRefresh + interval - DUE_SLACK_MILLIS <= now) {
				// The time is stamped before synchronizeActiveDirectory runs, so a domain counts
				// as refreshed even if that call then throws.
				lastRefreshByDomain.put(domain.getId(), now);
				dueDomains.add(domain);
			}
		}
		return dueDomains;
	}

}
