/*
 * Bundles everything needed to discover one Microsoft Graph team into one value: the team, a
 * mailbox type map, a user cache, the type group, the discovery item, the Graph service, a
 * timestamp and a parallelism count. Every field is final, so Lombok's @Data yields getters,
 * equals, hashCode and toString but no setters. A shorter constructor fills in an empty user
 * cache.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;

import java.util.Collections;
import java.util.Map;

import lombok.Data;

import org.joda.time.DateTime;

@Data
public class DiscoverTeamRequest {
    private final Team team;
    private final Map<String, String> mailboxTypeMap;
    /**
     * Map of User objects keyed by String; it is left empty when the shorter constructor is used.
     */
    private final Map<String, User> userCache;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final ExchangeGraphService exchangeGraphService;
    private final DateTime timestamp;
    /**
     * Kept as given; no range check is done here, so zero or negative values pass through
     * unchanged.
     */
    private final int memberLookupParallelism;

    public DiscoverTeamRequest(final Team team,
                               final Map<String, String> mailboxTypeMap,
                               final Map<String, User> userCache,
                               final Office365TypeGroup typeGroup,
                               final Office365DiscoveryItem di,
                               final ExchangeGraphService exchangeGraphService,
                               final DateTime timestamp,
                               final int memberLookupParallelism) {
        this.team = team;
        this.mailboxTypeMap = mailboxTypeMap;
        this.userCache = userCache;
        this.typeGroup = typeGroup;
        this.di = di;
        this.exchangeGraphService = exchangeGraphService;
        this.timestamp = timestamp;
        this.memberLookupParallelism = memberLookupParallelism;
    }

    /**
     * Convenience form for callers without a user cache; it delegates to the full constructor.
     */
    public DiscoverTeamRequest(final Team team,
                               final Map<String, String> mailboxTypeMap,
                               final Office365TypeGroup typeGroup,
                               final Office365DiscoveryItem di,
                               final ExchangeGraphService exchangeGraphService,
                               final DateTime timestamp,
                               final int memberLookupParallelism) {
        // Collections.emptyMap() is immutable, so anything that later calls put on userCache for a
        // request built this way gets UnsupportedOperationException.
        this(team, mailboxTypeMap, Collections.emptyMap(), typeGroup, di, exchangeGraphService, timestamp, memberLookupParallelism);
    }
}
