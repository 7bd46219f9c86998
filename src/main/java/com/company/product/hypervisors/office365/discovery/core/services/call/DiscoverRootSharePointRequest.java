package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.progress.StopListener;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * A root site (site collection), as Graph reports it, to store with its whole sub-site tree. The
 * response of the site listing carries the SharePoint Online clients used to read site members; it
 * may be null. A null stop listener never stops the discovery.
 */
@Data
public class DiscoverRootSharePointRequest {
    private final Office365DiscoveryItem di;
    private final Office365TypeGroup typeGroup;
    private final Site rootSite;
    private final GetSharePointsResponse getSharePointsResponse;
    private final ExchangeGraphService exchangeGraphService;
    private final DateTime timestamp;
    private final boolean optimizeDiscoveryTime;
    private final List<String> allLicenceCountingUsers;
    private final Office365Constants.OWNER_TYPE ownerType;
    private final Map<String, String> mailboxTypeMap;
    private final StopListener stopListener;
}
