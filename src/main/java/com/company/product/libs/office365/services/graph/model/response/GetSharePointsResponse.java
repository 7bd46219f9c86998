package com.company.product.libs.office365.services.graph.model.response;

import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The root SharePoint sites found in a tenant, with a SharePoint Online client for each site domain
 * (the tenant's SharePoint host names) to read site members with.
 */
@Getter
public class GetSharePointsResponse {

    private final List<Site> sites;

    private final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap;

    public GetSharePointsResponse(List<Site> sites, Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap) {
        this.sites = sites;
        this.domainSharePointOnlineServiceMap = domainSharePointOnlineServiceMap;
    }
}
