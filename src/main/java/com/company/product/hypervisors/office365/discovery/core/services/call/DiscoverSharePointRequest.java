package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * One site, as Graph reports it, to store under a type group of a discovery item. The top-level
 * and parent sites are null for a root site.
 */
@Data
public class DiscoverSharePointRequest {
    private final Site site;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final ExchangeGraphService exchangeGraphService;
    private final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap;
    private final SharePoint topLevelSite;
    private final SharePoint parentSite;
    private final List<String> allLicenceCountingUsers;
    private final Map<String, String> mailboxTypeMap;
    private final DateTime timestamp;
    private final boolean optimizeDiscoveryTime;
    private final Office365Constants.OWNER_TYPE ownerType;
}
