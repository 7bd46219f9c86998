package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.microsoft.graph.models.Channel;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * A channel, as Graph reports it, to store under a stored team of a discovery item.
 */
@Data
public class DiscoverTeamChannelRequest {
    private final Channel channel;
    private final Team team;
    private final Office365DiscoveryItem di;
    private final ExchangeGraphService exchangeGraphService;
    private final DateTime timestamp;
}
