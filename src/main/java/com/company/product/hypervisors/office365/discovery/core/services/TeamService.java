/*
 * Stores and looks up Team records found through Microsoft Graph, each keyed by its Graph guid
 * together with the discovery item it was found under, using the GenericResolver. Every public
 * method wraps any Throwable in Office365DiscoveryServiceException. discover matches a Graph team
 * to a local Team and takes an exclusive lock, on the entity or on a guid-and-item string. It then
 * fills in members, name, URL and timestamps, saves inside a write block and releases the lock in
 * its finally block.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TeamService {

	@Autowired
	@Qualifier(value = "AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	@Qualifier(value = "AlerterDump")
	private Alerter alerterDump;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private LockService lockService;

	/**
	 * Owner shared by every lock this service takes, on either an entity or a guid string.
	 */
	private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 Teams service");

	public List<Team> getByDiscoveryItem(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Team.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public List<Team> getByTypeGroup(Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Team.class, Restriction.NAME_ASC_CI, "office365TypeGroup", typeGroup);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Passes the whole list as the value for the guid attribute, with no sort order.
	 */
	public List<Team> getByGuids(final List<String> guidList) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Team.class, null, "guid", guidList);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public int getTeamCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			return gr.getInstanceCount(Team.class, null, "discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * The condition is set on the caller's object before saving, so if the save fails the
	 * in-memory team already carries the new condition.
	 */
	public void setCondition(final Team team, final Hierarchical.CONDITION condition)
			throws Office365DiscoveryServiceException {
		try {
			team.setCondition(condition);
			gr.save(team);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Returns null when the Graph team has no id or matches more than one local record. Returns
	 * the local team without changes when the lock is refused; that team may be a new, unsaved
	 * one.
	 */
	public Team discover(final DiscoverTeamRequest request) throws Office365DiscoveryServiceException {
		LockResult lock = null;
		try {
			Office365DiscoveryItem di = request.getDi();
			com.microsoft.graph.models.Team team = request.getTeam();
			String displayName = team.getDisplayName();
			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName,
					Office365Utils.getClassName(team));
			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump",
						Office365Utils.getClassName(team),
						ReflectionToStringBuilder.toString(team, ToStringRecursiveStyle.getInstance()));
			}

			if (team.getId() == null || team.getId().isEmpty()) {
				alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(team));
				return null;
			}

			// Looks for matches by both discovery item and guid, so the same Graph team under two
			// different items gives two separate records.
			List<Team> candidates = gr.getMultipleByAttribute(Team.class, null, "discoveryItem", di, "guid",
					team.getId());
			// Duplicates stop the run before any lock is taken, so the finally block has nothing
			// to release.
			if (candidates.size() > 1) {
				alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(team),
						team.getId());
				return null;
			}
			// A new Team has a null id, which sends the code to the string-lock branch below.
			final Team localTeam = candidates.size() == 1 ? candidates.get(0) : new Team();
			// lock on the teamworks object if present or create a lock on the guid and DI
			if (localTeam.getId() != null) {
				lock = lockService.lock(LockRequest.exclusive(localTeam, DEFAULT_LOCK_OWNER, true,
						LockingConstants.LOCK_REASON.DISCOVER));
			} else {
				// we have no workflow object but we need to lock
				String lockUuid = createLockUuid(di, team);
				LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER,
						LockingConstants.LOCK_REASON.DISCOVER);
				lock = lockService.lock(lockRequest);
				// Between the first lookup and getting the guid lock, another caller may have
				// saved the record. If it now exists, the lock is released and nulled so the
				// finally block does not unlock it twice. discover then runs again and this time
				// locks the saved entity.
				if (!lock.notGranted() && !gr.getMultipleByAttribute(Team.class, null, "discoveryItem", di, "guid",
						team.getId()).isEmpty()) {
					lockService.unlock(lock);
					lock = null;
					return discover(request);
				}
			}

			// Reached on both lock branches. The warning names the activity holding the lock,
			// which is found through the resolver.
			if (lock.notGranted()) {
				alerter.l7warn("office365.services.discovery.item.cannot.lock", displayName,
						Office365Utils.getClassName(team), Office365Utils.getClassName(team),
						LockUtils.getBlockingActivity(lock, gr));
				return localTeam;
			}

			if (localTeam.getId() == null) {
				// Only a new record gets its guid and added time, so an existing team keeps its
				// first added timestamp while updated changes on every run.
				localTeam.setGuid(team.getId()).setAdded(request.getTimestamp());
			}
			localTeam.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());

			// Members are looked up through the request's Graph service while the lock is held,
			// using its mailbox type map, user cache and parallelism setting.
			List<String> members = request.getExchangeGraphService().getMembersOfTeam(team.getId(),
					request.getMailboxTypeMap(), request.getUserCache(), request.getMemberLookupParallelism());
			localTeam.setMembers(members);
			// the mapped object must have hierarchical properties set
			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
			localTeam.setCondition(condition);

			localTeam.setName(team.getDisplayName()).setWebUrl(team.getWebUrl())
					.setUpdated(request.getTimestamp());

			// The save and the closing log run together inside the resolver's write block.
			gr.write(() -> {
				gr.save(localTeam);
				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName,
						Office365Utils.getClassName(team), localTeam.toString());
			});

			return localTeam;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		} finally {
			// Runs on every exit, including returns and exceptions, but only when a lock result is
			// still held.
			if(lock != null) {
				lockService.unlock(lock);
			}
		}

	}

	/**
	 * Looks up a team by guid alone, across all discovery items, and returns the id of its
	 * discovery item, or null when no team has that guid.
	 */
	public Long detectSourceAccount(String itemGuid) throws Office365DiscoveryServiceException {
		try {
			Team item = gr.getSingleByAttribute(Team.class, null, "guid",
					itemGuid);
			return item != null ? item.getDiscoveryItem().getId() : null;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * For a Graph team id "abc" and discovery item id 7 this gives "abc_7", so the same team under
	 * another item gets a different lock.
	 */
	private String createLockUuid(Office365DiscoveryItem di, com.microsoft.graph.models.Team team) {
		return team.getId() + "_" + di.getId();
	}

	public Team getByGuid(final String guid) throws Office365DiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(Team.class, null, "guid", guid);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * A null id returns null without a query. A missing team, or a team with no discovery item,
	 * also gives null.
	 */
	public Long detectSourceAccountByTeamId(Long teamId) throws Office365DiscoveryServiceException {
		try {
			if (teamId == null) {
				return null;
			}
			Team item = gr.get(Team.class, teamId);
		return (item != null && item.getDiscoveryItem() != null) ? item.getDiscoveryItem().getId() : null;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

}
