/*
 * Maps Microsoft Graph channels onto locally stored TeamChannel records tied to a Team, and offers
 * lookup, removal and condition updates for those records through the GenericResolver. The
 * discover method is the write path. It checks the Graph channel, finds or creates the local
 * record by team and channel id, copies the Graph fields, marks the record NORMAL and saves it
 * inside a resolver write block. Every public method wraps any Throwable, Errors included, in
 * Office365DiscoveryServiceException, so callers see only that one checked type.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamChannelRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ChannelMembershipType;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TeamChannelService {

	/**
	 * Receives the start, warning and end messages of each discovery; alerterDump below gets only
	 * the full reflective dump, and only in debug mode.
	 */
	@Autowired
	@Qualifier(value = "AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	@Qualifier(value = "AlerterDump")
	private Alerter alerterDump;

	@Autowired
	private GenericResolver gr;

	/**
	 * Returns every channel stored for the given team, ordered by the NAME_ASC_CI restriction.
	 */
	public List<TeamChannel> getByTeam(Team team) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(TeamChannel.class, Restriction.NAME_ASC_CI, "team", team);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public void removeByTeam(Team team) throws Office365DiscoveryServiceException {
		try {
			gr.removeByAttribute(TeamChannel.class, null, "team", team);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}

	}

	/**
	 * Same removal as removeByTeam, but the team attribute is given a whole list of teams in one
	 * resolver call.
	 */
	public void removeByTeams(final List<Team> teams) throws Office365DiscoveryServiceException {
		try {
			gr.removeByAttribute(TeamChannel.class, null, "team", teams);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}

	}

	/**
	 * The in-memory channel is changed before saving, so if the save fails the caller's object
	 * still carries the new condition.
	 */
	public void setCondition(final TeamChannel channel, final Hierarchical.CONDITION condition)
			throws Office365DiscoveryServiceException {
		try {
			channel.setCondition(condition);
			gr.save(channel);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public TeamChannel discover(final DiscoverTeamChannelRequest request) throws Office365DiscoveryServiceException {
		try {
			Office365DiscoveryItem di = request.getDi();
			Channel channel = request.getChannel();
			Team team = request.getTeam();
			String displayName = channel.getDisplayName();
			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName,
					Office365Utils.getClassName(channel));
			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump",
						Office365Utils.getClassName(channel),
						ReflectionToStringBuilder.toString(channel, ToStringRecursiveStyle.getInstance()));
			}

			// A channel without an id cannot be matched to a stored record, so it is skipped with
			// null instead of being saved under an empty guid.
			if (channel.getId() == null || channel.getId().isEmpty()) {
				alerter.l7warn("office365.services.discovery.item.no.id", displayName,
						Office365Utils.getClassName(channel));
				return null;
			}

			// Only Standard channels are stored; any other membership type, and a null type,
			// returns null. This check also means the name() call further down never meets a null
			// type.
			if (channel.getMembershipType() != ChannelMembershipType.Standard) {
				alerter.l7warn("office365.services.discovery.team.channel.type.invalid", displayName);
				return null;
			}

			// The lookup is scoped to the team, so the same Graph channel id under another team
			// gives a separate record.
			List<TeamChannel> candidates = gr.getMultipleByAttribute(TeamChannel.class, null, "team", team, "guid",
					channel.getId());
			if (candidates.size() > 1) {
				alerter.l7warn("office365.services.discovery.item.duplicates",
						Office365Utils.getPluralClassName(channel), channel.getId());
				return null;
			}

			// A brand-new record, or a stored one with no id, gets its guid, team and added
			// timestamp here. An existing record keeps its first added time, while updated below
			// moves forward on each run.
			final TeamChannel localChannel = candidates.size() == 1 ? candidates.get(0) : new TeamChannel();
			if (localChannel.getId() == null) {
				localChannel.setGuid(channel.getId()).setTeam(team).setAdded(request.getTimestamp());
			}
			// the mapped object must have hierarchical properties set
			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
			localChannel.setCondition(condition);

			localChannel.setName(channel.getDisplayName()).setWebUrl(channel.getWebUrl())
					.setDescription(channel.getDescription()).setMembershipType(channel.getMembershipType().name())
					.setIsFavoriteByDefault(channel.getIsFavoriteByDefault()).setUpdated(request.getTimestamp());

			// The save and the end log run inside one resolver write block.
			gr.write(() -> {
				gr.save(localChannel);
				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName,
						Office365Utils.getClassName(channel), localChannel.toString());
			});

			return localChannel;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}

	}

}
