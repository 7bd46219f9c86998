/*
 * Discovers SharePoint sites from Microsoft Graph and persists each one as a SharePoint record
 * through the GenericResolver, then answers queries and counts over those records.
 * discoverRootSite runs discover on the root site, then walks its sub sites depth-first through
 * discoverSharePointSubSites, which calls discover for each site and recurses into the children of
 * sites that come back NORMAL. Every record links to its root through topLevelSite and to its
 * direct parent through parentSite; root records keep both null. discover reuses the record
 * matched by discovery item and guid or creates one, and updates it only while holding an
 * exclusive lock. Every public method except discoverRootSite wraps any Throwable in
 * Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverRootSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverSharePointRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.progress.StopListener;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Site;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SharePointService {
	
	/**
	 * Receives the discovery progress, warning and error messages for sites.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	/**
	 * Used only in debug mode, to dump the full reflective state of each Graph site before it is
	 * discovered.
	 */
	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;
	
	/**
	 * Persistence used for every lookup, count, sum and save of SharePoint records.
	 */
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private LockService lockService;
	
	/**
	 * Single owner shared by every lock this service takes, whether it locks an existing record or
	 * a key for a site not yet stored.
	 */
	private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 SharePoint service");
	
	/**
	 * Discovers an entire SharePoint site collection into the configured {@link GenericResolver}.
	 * 
	 * @return the discovered SharePoint site or {@code null} if the SharePoint site could not be discovered or the discovery was stopped
	 * @throws ExchangeGraphServiceException if an unexpected error occurs during exchangeGraphService interaction (which could be logged)
	 * @throws Office365DiscoveryServiceException if an unexpected error occurs during SharePoint discovery (which could be logged)
	 */
	public SharePoint discoverRootSite(DiscoverRootSharePointRequest request) throws ExchangeGraphServiceException, Office365DiscoveryServiceException {
		final Office365DiscoveryItem di = request.getDi();
		final Office365TypeGroup typeGroup = request.getTypeGroup();
		Site rootSite = request.getRootSite();
		
		// The response is optional; when it is absent, an empty map is used in its place.
		var getSharePointsResponse = request.getGetSharePointsResponse();
		var hasGetSharePointsResponse = getSharePointsResponse != null;
		
		ExchangeGraphService exchangeGraphService = request.getExchangeGraphService();
		
		// One map instance is passed to the root request and to every sub site request of this
		// run.
		Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap = hasGetSharePointsResponse ? getSharePointsResponse.getDomainSharePointOnlineServiceMap() : new HashMap<>();
		// The two nulls are topLevelSite and parentSite, so the root is saved without them; the
		// top-level queries and counts below select roots by exactly that null.
		var discoverSharePointRequest = new DiscoverSharePointRequest(
			rootSite, 
			typeGroup, 
			di, 
			exchangeGraphService, 
			domainSharePointOnlineServiceMap,
			null,
			null,
			request.getAllLicenceCountingUsers(),
			request.getMailboxTypeMap(),
			request.getTimestamp(),
			request.isOptimizeDiscoveryTime(),
			request.getOwnerType()
		);
		// discover returns null when the site has no usable name, has no id, matches duplicate
		// records, or is a new site found deleted or missing.
		SharePoint sharePoint = discover(discoverSharePointRequest);
		// With neither a name nor a display name, the warning falls back to the site's web URL.
		if (sharePoint == null) {
			if (rootSite.getDisplayName() == null && rootSite.getName() == null) {
				alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.no.sharepoint.site", rootSite.getWebUrl(), request.getOwnerType().getValue());
			}
			else {
				// The name is preferred here, while discover itself prefers the display name.
				alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.no.sharepoint.site", rootSite.getName() == null ? rootSite.getDisplayName() : rootSite.getName(), request.getOwnerType().getValue());
			}
			return sharePoint;
		}
		// Any non-NORMAL record stops the walk before sub sites. This includes a new site whose
		// lock was not granted, since it still carries the default NOT_FOUND condition.
		if (!sharePoint.getCondition().isNormal()) {
			alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.inaccessible.sharepoint.site", rootSite.getName());
			return sharePoint;
		}
		// obtain the sub sites and discover them
		StopListener sl = request.getStopListener() == null ? null : request.getStopListener()::isStopped;
		List<Site> subSites = exchangeGraphService.getSubSitesByParentId(rootSite.getId(), sl);
		// Null or empty means a leaf root, which is returned as already saved.
		if (CollectionUtils.isEmpty(subSites)) {
			return sharePoint;
		}
		// For the first level, the root is passed both as the top-level site and as the parent
		// site.
		discoverSharePointSubSites(
				di,
				subSites,
				sharePoint, 
				sharePoint, 
				request.getAllLicenceCountingUsers(),
				request.getMailboxTypeMap(),
                exchangeGraphService, 
                domainSharePointOnlineServiceMap, 
                typeGroup, 
                request.getTimestamp(),
                request.isOptimizeDiscoveryTime(),
                request.getOwnerType(),
                request.getStopListener()
        );
		// A stop during the walk yields null, although the root and any sub sites reached so far
		// have already been saved.
		if (request.getStopListener() != null && request.getStopListener().isStopped()) {
			return null;
		}
		
		return sharePoint;
	}
	
	/**
	 * Get the members of a site.
	 */
	private List<String> getMembers(final Site site, final Office365DiscoveryItem di, final ExchangeGraphService exchangeGraphService, final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap, final List<String> allLicenseCountingUsers, final Map<String, String> mailboxTypeMap, final List<String> membersOfParentSite, final boolean skipPreflightAccessCheck) throws ExchangeGraphServiceException, SharePointOnlineServiceException {
		// Certificate details are loaded only for certificate authentication; otherwise the host
		// info carries a null certificate next to the client secret.
		CertificateInfo certificateInfo = di.getAuthType().isCertificate() ? Office365Utils.getCertificateInfo(gr, di.getClientCertificateVid()) : null;
		final ExchangeGraphHostInfo exchangeGraphHostInfo = new ExchangeGraphHostInfo(
				di.getTenantId(), 
				di.getClientId(), 
				di.getClientSecret(),
				certificateInfo);
		
		// The parent's member list and the pre-flight skip flag are passed through unchanged for
		// the Graph service to use.
		return exchangeGraphService.collectMembersOfSite(
				site, 
				di.getUsername(), 
				di.getPassword(), 
				exchangeGraphHostInfo, 
				domainSharePointOnlineServiceMap, 
				allLicenseCountingUsers,
				mailboxTypeMap,
				membersOfParentSite,
				skipPreflightAccessCheck);
	}
	
	/**
	 * Discover SharePoint sub sites recursively.
	 */
	private void discoverSharePointSubSites(
			final Office365DiscoveryItem di,
			final List<Site> sites,
			final SharePoint topLevelSite,
			final SharePoint parentSite,
			final List<String> allLicenceCountingUsers,
			final Map<String, String> mailboxTypeMap,
			final ExchangeGraphService exchangeGraphService,						
			final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap,
			final Office365TypeGroup typeGroup,
			final DateTime timestamp,
			final boolean optimizeDiscoveryTime,
			final Office365Constants.OWNER_TYPE ownerType,
			com.company.product.services.core.progress.StopListener stopListener) 
					throws Office365DiscoveryServiceException {
		// Every Throwable is wrapped, including one from a nested call. A failure deep in the tree
		// therefore arrives wrapped once per level and ends the whole walk, not just one branch.
		try {
			for (Site site : sites) {
				// Checked before each sibling, so a stop leaves the remaining siblings and their
				// subtrees undiscovered.
				if (stopListener != null && stopListener.isStopped()) {
					break;
				}
				// topLevelSite stays the root at every depth, while parentSite is the record of
				// the immediate parent.
				var discoverSharePointRequest = new DiscoverSharePointRequest(
						site,
						typeGroup,
						di,
						exchangeGraphService,
						domainSharePointOnlineServiceMap,
						topLevelSite,
						parentSite,
						allLicenceCountingUsers,
						mailboxTypeMap,
						timestamp,
						optimizeDiscoveryTime,
						ownerType);
				SharePoint subSite = discover(discoverSharePointRequest);
				// A null result and a NOT_FOUND record are both reported as a missing site below.
				if (subSite != null && !subSite.getCondition().isNotFound()) {
	                // Inaccessible sites are kept but their children are not listed or discovered.
	                if (!subSite.getCondition().isNormal()) {
	                    alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.inaccessible.sharepoint.site", site.getName());
	                } else {
						StopListener sl = stopListener == null ? null : stopListener::isStopped;
						// Recursion depth follows the depth of the site tree; each child list is
						// fetched only for a NORMAL parent.
						List<Site> subSites = exchangeGraphService.getSubSitesByParentId(site.getId(), sl);
						if (!CollectionUtils.isEmpty(subSites)) {
							discoverSharePointSubSites(di, subSites, topLevelSite, subSite, allLicenceCountingUsers, mailboxTypeMap, exchangeGraphService, domainSharePointOnlineServiceMap,
									typeGroup, timestamp, optimizeDiscoveryTime, ownerType, stopListener);
						}
						else if (stopListener != null && stopListener.isStopped()) {
							break;
						}
	                }
				}
				else {
					// Same message choice as for the root: web URL when both names are null,
					// otherwise the name before the display name.
					if (site.getName() == null && site.getDisplayName() == null) {
						alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.no.sharepoint.site", site.getWebUrl(), ownerType.getValue());
					}
					else {
						alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.no.sharepoint.site", site.getName() == null ? site.getDisplayName() : site.getName(), ownerType.getValue());
					}
				}
			}
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Get all SharePoint items belonging to a discovery item.
	 * 
	 * @param di discovery item
	 * @return the found SharePoint sites
	 */
	public List<SharePoint> getByDiscoveryItem(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			// Returns roots and sub sites alike, ordered by name case-insensitively.
			return gr.getMultipleByAttribute(SharePoint.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Get all top level SharePoint items belonging to a discovery item.
	 * 
	 * @param di discovery item
	 * @return the found SharePoint sites
	 */
	public List<SharePoint> getTopLevelByDiscoveryItem(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			// A null topLevelSite selects root sites only, because only discoverRootSite saves
			// records without one.
			return gr.getMultipleByAttribute(SharePoint.class, Restriction.NAME_ASC_CI, "discoveryItem", di, "topLevelSite", null);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Get all SharePoint items belonging to a group.
	 * 
	 * @param typeGroup type group
	 * @return the found SharePoint sites
	 */
	public List<SharePoint> getByTypeGroup(final Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(SharePoint.class, Restriction.NAME_ASC_CI, "office365TypeGroup", typeGroup);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Get all top level SharePoint items belonging to a group.
	 * 
	 * @param typeGroup type group
	 * @return the found SharePoint sites
	 */
	public List<SharePoint> getTopLevelByTypeGroup(final Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(SharePoint.class, Restriction.NAME_ASC_CI, "office365TypeGroup", typeGroup, "topLevelSite", null);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Get the Top Level SP count.
	 * 
	 * @param typeGroup type group
	 * @return the SP count
	 */
	public int getTopLevelCountByTypeGroup(final Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
		try {
			// Counts the same roots that getTopLevelByTypeGroup returns, with no ordering
			// restriction.
			return gr.getInstanceCount(SharePoint.class, null, "office365TypeGroup", typeGroup, "topLevelSite", null);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Get sub items of a top level site.
	 * 
	 * @param topLevelSite the top level site
	 * @return the found SharePoint sites
	 * @throws Office365DiscoveryServiceException discovery service failure
	 */
	public List<SharePoint> getByTopLevelSite(final SharePoint topLevelSite) throws Office365DiscoveryServiceException {
		try {
			// Returns all descendants at any depth, since each sub site stores the root as its
			// topLevelSite; the root itself is not included.
			return gr.getMultipleByAttribute(SharePoint.class, Restriction.NAME_ASC_CI, "topLevelSite", topLevelSite);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Get all items having a certain parent site.
	 * 
	 * @param parentSite parent site
	 * @return the found SharePoint sites
	 * @throws Office365DiscoveryServiceException discovery service failure
	 */
	public List<SharePoint> getByParentSite(final SharePoint parentSite) throws Office365DiscoveryServiceException {
		try {
			// Returns direct children only, since parentSite holds the immediate parent.
			return gr.getMultipleByAttribute(SharePoint.class, Restriction.NAME_ASC_CI, "parentSite", parentSite);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Count all SharePoint specifically belonging to this discovery item.
	 * 
	 * @param di discovery item
	 * @return the number of found SharePoint sites
	 * @throws Office365DiscoveryServiceException if a discovery service failure occurs 
	 */
	public int getSharePointCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			// Counts roots and sub sites together for the discovery item.
			return gr.getInstanceCount(SharePoint.class, null, "discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Count the top level SharePoints.
	 * 
	 * @param di discovery item
	 * @return the number of found Top Level SharePoints
	 * @throws Office365DiscoveryServiceException if a discovery service failure occurs
	 */
	public int getTopLevelSharePointCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			// Counts only records without a topLevelSite, which are the roots.
			return gr.getInstanceCount(SharePoint.class, null, "discoveryItem", di, "topLevelSite", null);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Get the total size of all SharePoint files added to this discovery item.
	 * 
	 * @param di the discovery item
	 * @return the aggregated file size
	 * @throws Office365DiscoveryServiceException if a discovery service failure occurs
	 */
	public long getSharePointsSize(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			// Sums the size attribute; discover gives new records a size of 0 when none is set.
			return gr.getSum(SharePoint.class, null, "size", "discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	/**
	 * Switch the condition of a SharePoint site without affecting any other attribute. Saves the updated SharePoint information in the configured {@link GenericResolver} instance
	 * 
	 * @param sharePoint {@link SharePoint} 
	 * @param condition the new condition
	 */
	public void setCondition(final SharePoint sharePoint, final Hierarchical.CONDITION condition) throws Office365DiscoveryServiceException {
		try {
			// The in-memory record keeps the new condition even if the save fails.
			sharePoint.setCondition(condition);
			gr.save(sharePoint);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Discover a {@link SharePoint} site and insert it into the configured {@link GenericResolver}.
	 * 
     * @param request request
	 * @throws Office365DiscoveryServiceException when an unexpected error occurred (which could be logged)
	 */
	public SharePoint discover(final DiscoverSharePointRequest request) throws Office365DiscoveryServiceException {
		// Declared outside the try so that the finally block can release whatever lock was taken.
		LockResult lock = null;
		try {
			
			
			final Office365DiscoveryItem di = request.getDi();
			var exchangeGraphService = request.getExchangeGraphService();
			final Site site = request.getSite();
			// Falls back to the name when the display name is null or empty; the site is skipped
			// with an info message only when that fallback is also null.
			final String displayName = !StringUtils.isEmpty(site.getDisplayName()) ? site.getDisplayName() : site.getName();
			if (displayName == null) {
			    alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.sharepoint.site.no.name", site.getWebUrl());
			    return null;
			}
			
			// Both are null when discovering a root site.
			final SharePoint topLevelSite = request.getTopLevelSite();
			final SharePoint parentSite = request.getParentSite();
			
			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(site));
			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", Office365Utils.getClassName(site), ReflectionToStringBuilder.toString(site, ToStringRecursiveStyle.getInstance()));
			}
			// Null here means no id or duplicate records, so nothing is locked or saved.
			List<SharePoint> candidates = getExistingSharePoints(di, site);
			if (candidates == null) {
				return null;
			}
			// At most one candidate remains; with none, an unsaved record without an id is used.
			SharePoint sharePoint = candidates.stream().findFirst().orElse(new SharePoint()); 
			
			// New records start as NOT_FOUND with size 0. That default condition is what a caller
			// sees if the lock is then refused.
			if (Objects.isNull(sharePoint.getCondition())) {
				sharePoint.setCondition(Hierarchical.CONDITION.NOT_FOUND);
			}
			if (Objects.isNull(sharePoint.getSize())) {
				sharePoint.setSize(0L);
			}
			
			// An existing record is locked by its entity.
			if (sharePoint.getId() != null) {
				lock = lockService.lock(LockRequest.exclusive(sharePoint, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
			}
			else {
				// A new site has no entity yet, so the lock key combines the site id and the
				// discovery item id. This serializes concurrent first discoveries of the same site
				// for the same item.
				String lockUuid = createLockUuid(di, site);
				LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
				lock = lockService.lock(lockRequest); 
				// After the key lock is granted, the lookup is repeated. If another run saved the
				// record in the meantime, the lock is released and nulled so the finally block
				// does not release it again, and the recursive call then locks the stored record
				// by entity.
				if (!lock.notGranted() && !gr.getMultipleByAttribute(SharePoint.class, null,
						"discoveryItem", di, "guid", site.getId()).isEmpty()) {
					lockService.unlock(lock);
					lock = null;
					return discover(request);
				}
			}
			// When the lock is refused, the record is returned unchanged and nothing is saved.
			if (lock.notGranted()) {
				alerter.l7warn("office365.services.discovery.item.cannot.lock", displayName, Office365Utils.getClassName(site), Office365Utils.getClassName(site), LockUtils.getBlockingActivity(lock, gr));
				return sharePoint;
			}			
			
			// The guid and the added timestamp are set only on first creation; later runs keep
			// them.
			if (sharePoint.getId() == null) {
				sharePoint.setGuid(site.getId())
					.setAdded(request.getTimestamp());
			}
			// These links are overwritten on every run with the values from the current request.
			sharePoint.setDiscoveryItem(request.getDi())
				.setOffice365TypeGroup(request.getTypeGroup())
				.setParentSite(parentSite)
				.setTopLevelSite(topLevelSite)
				.setOwnerType(request.getOwnerType());
			
			// Starts as NORMAL and is lowered only by the existence check or by a failed member
			// collection below.
			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
			// In optimized mode, an existence check by guid replaces member collection. A missing
			// new site yields null without saving, while a missing existing site is marked
			// NOT_FOUND.
			if (request.isOptimizeDiscoveryTime() && !exchangeGraphService.isSharePointSiteExist(sharePoint.getGuid())) {
				// site is maybe deleted
				if (sharePoint.getId() == null) {
					return null;
				} else {
					condition = Hierarchical.CONDITION.NOT_FOUND;
				}
			}

			// siteId and guid both come from the Graph site id. The drive id is null when the site
			// has no drive.
			sharePoint
				.setName(displayName)
				.setSiteId(site.getId())
				.setSiteUrl(site.getSharepointIds().getSiteUrl())
				.setWebId(site.getSharepointIds().getWebId())
				.setDriveId(site.getDrive() != null ? site.getDrive().getId() : null);

			// if site is already discovered and is accessible then do not check again the
			// accessibility of site, it is used to skip unnecessary pre-flight calls on customer's
			// tenant
			boolean skipPreflightAccessCheck = shouldSkipPreflightAccessCheck(sharePoint);

			// Members are collected only in full mode while the condition is still NORMAL;
			// otherwise the stored member list is left as it was.
			if (!request.isOptimizeDiscoveryTime() && condition.isNormal()) {
				try {
					final List<String> allLicenceCountingUsers = request.getAllLicenceCountingUsers();
					// The parent's stored members are passed along; for a root there is no parent
					// and null is sent.
					final List<String> members = getMembers(site, di, exchangeGraphService,
							request.getDomainSharePointOnlineServiceMap(), allLicenceCountingUsers,						
							request.getMailboxTypeMap(),
							parentSite != null ? parentSite.getMembers() : null,
							skipPreflightAccessCheck);
					sharePoint.setMembers(members);
				} catch (Throwable t) {
					// A not-found error anywhere in the cause chain drops a new site (null,
					// nothing saved) and marks an existing one NOT_FOUND.
					if (isSiteNotFoundException(t)) {
						if (sharePoint.getId() == null) {
							return null;
						} else {
							condition = Hierarchical.CONDITION.NOT_FOUND;
						}
					} else {
						// Access denied on a new site is rethrown and then wrapped by the outer
						// catch, so nothing is saved. Inside a sub site walk, this ends the walk.
						if (SharePointUtils.isAccessDeniedException(t) && sharePoint.getId() == null) {
							throw new ExchangeGraphServiceException(t);
						}
						alerter.error(t);
						// Both paths log the error first; the warning then tells a lack of free
						// space apart from any other failure.
						if (SharePointUtils.isNoFreeSpaceException(t)) {
						    alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.no.free.space.sharepoint.site", site.getName());
						}
						else {
						    alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.unexpected.error", site.getName()); 
						}
						condition = Hierarchical.CONDITION.INACCESSIBLE;
						
						// if it's a connection exception and the site already exists (from a previous discovery)
						// and it was last updated less than 60 minutes ago, retain the last condition
						if (Office365Utils.isConnectionException(t) && sharePoint.getId() != null && 
						    sharePoint.getUpdated() != null && sharePoint.getUpdated().plusMinutes(60).isAfterNow()) {
						    // getUpdated still holds the previous run's timestamp here, because it
						    // is replaced only further down. For example, a record updated 30
						    // minutes earlier keeps its old condition, while one updated 90
						    // minutes earlier becomes INACCESSIBLE.
						    condition = sharePoint.getCondition();
						    alerter.l7warn("office365.services.discovery.connection.reset.ignore", condition);
						}
					}
				}
			}
			// Every site discovered in one run receives the same request timestamp.
			sharePoint.setUpdated(request.getTimestamp())
				.setCondition(condition);
			
			// The save and the end-of-item message run together inside the resolver's write block.
			gr.write(() -> {
				gr.save(sharePoint);
				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName, Office365Utils.getClassName(site), sharePoint.toString());
			});
			return sharePoint;
		} catch (Throwable t) {
			// Every failure leaves as Office365DiscoveryServiceException, including the
			// ExchangeGraphServiceException raised for access denied.
			throw new Office365DiscoveryServiceException(t);
		} finally {
			// Runs for every return path, including the early returns after a lock was taken, so
			// no lock outlives the call.
			if (lock != null) {
				lockService.unlock(lock);
			}
		}
	}

	/**
	 * Returns null when the site id is null or empty or when more than one record matches; an
	 * empty list means the site is new.
	 */
	private List<SharePoint> getExistingSharePoints(Office365DiscoveryItem di, Site sharePointSite) {
		if (sharePointSite.getId() == null || sharePointSite.getId().isEmpty()) {
			alerter.l7warn("office365.services.discovery.item.no.id", sharePointSite.getName(), Office365Utils.getClassName(sharePointSite));
			return null;
		}
		
		List<SharePoint> candidates = gr.getMultipleByAttribute(SharePoint.class, null,
				"discoveryItem", di, "guid", sharePointSite.getId());
		if (candidates.size() > 1) {
			alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(sharePointSite), sharePointSite.getId());
			return null;
		}
		return candidates;
	}

	/**
	 * For example, site id "abc" and discovery item id 7 give the key "abc_7".
	 */
	private String createLockUuid(Office365DiscoveryItem di, Site sharePointSite) {
		return sharePointSite.getId() + "_" + di.getId();
	}

	
	/**
	 * True only for a record that is already stored and still has its previous run's NORMAL
	 * condition. A new record has no id and always gets the pre-flight check.
	 */
	static boolean shouldSkipPreflightAccessCheck(
			SharePoint sharePoint
	) {
		return sharePoint != null &&
				sharePoint.getId() != null &&
				sharePoint.getCondition() != null &&
				sharePoint.getCondition().isNormal();
	}

	/**
	 * Walks the cause chain until it finds a not-found error or reaches null; a self-referencing
	 * cause ends the walk so it cannot loop.
	 */
	private static boolean isSiteNotFoundException(Throwable t) {
		Throwable c = t;
		while (c != null) {
			if (SharePointUtils.isNotFoundException(c)) {
				return true;
			} else if (c.getCause() == c) {
				break;
			}
			c = c.getCause();
		}
		return false;
	}

	/**
	 * Looks up the record by guid across all discovery items and returns the owning item's id, or
	 * null when no record matches.
	 */
	public Long detectSourceAccount(String itemGuid) throws Office365DiscoveryServiceException {
		try {
			SharePoint item = gr.getSingleByAttribute(SharePoint.class, null, "guid", itemGuid);
			return item != null ? item.getDiscoveryItem().getId() : null;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Looks up the single record whose stored Graph site id matches.
	 */
	public SharePoint getBySiteId(final String siteId) throws Office365DiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(SharePoint.class, null, "siteId", siteId);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public Long detectSourceAccountBySharePointId(final Long sharePointId) throws Office365DiscoveryServiceException {
		try {
			// A null id returns null without querying.
			if (sharePointId == null) {
				return null;
			}
			SharePoint sharePoint = gr.get(SharePoint.class, sharePointId);
			// Null when the record is missing or has no discovery item.
			return sharePoint != null && sharePoint.getDiscoveryItem() != null ? sharePoint.getDiscoveryItem().getId() : null;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}
}
