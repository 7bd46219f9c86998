/*
 * Builds the set of URL paths that the web layer uses for one tenant. A master tenant gets paths
 * directly under "/c", while any other tenant gets "/t/<tid>/c". The create factory fills every
 * field once, and the getters only read them, so an instance does not change after create. The
 * entry point and BMR point also depend on whether the product runs in multitenant mode, but the
 * API path does not.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.version.VersionService;

public class HttpEndpointInfo {
    private String rootMain;
    private String rootTenant;

    private String entryPoint;

    private String router;
    private String mainView;
    private String loginView;

    private String jobEditorView;
    private String configurationView;
    private String mtView;
    private String tenantEditorView;
    private String activitiesView;
    private String calendarView;
    private String globalSearchView;

    private String autoUpdatingView;
    private String monitoringView;
    private String overviewView;
    private String bmrView;
    private String bmrPoint;
    private String bmrCreateBootableMediaView;

    private String setupRtrServiceView;
    private String ransomwareExclusionView;
    private String ransomwareScanView;

    private String api;

    private Boolean mtMode;


    private HttpEndpointInfo() {

    }

    /**
     * For tid "7", not the master tenant, in multitenant mode: api is "/t/7/c/api", entryPoint is
     * "/t/7/c/main" and bmrPoint is "/t/7/c/bmr".
     */
    public static HttpEndpointInfo create(String tid) {
        HttpEndpointInfo he = new HttpEndpointInfo();
        // Read once here and used below by the entryPoint and bmrPoint expressions.
        he.mtMode = VersionService.isMultitenantMode();

        he.rootMain = "/c";
        he.rootTenant = "/t";

        he.router = "/router";

        he.loginView = "/login";
        he.mainView = "/main";
        he.jobEditorView = "/jobEditor";
        he.tenantEditorView = "/tenantEditor";
        he.configurationView = "/configuration";
        he.mtView = "/mt";
        he.activitiesView = "/activities";
        he.calendarView = "/calendar";
        he.globalSearchView = "/globalsearch";

        he.autoUpdatingView = "/autoUpdating";
        he.monitoringView = "/monitoring";
        he.overviewView = "/overview";
        he.bmrView = "/bmr";
        he.bmrCreateBootableMediaView = "/bmrCreateBootableMedia";

        he.setupRtrServiceView = "/setupRtrService";
        he.ransomwareExclusionView = "/ransomwareExclusion";
        he.ransomwareScanView = "/ransomwareScan";

        // Depends only on whether tid is the master tenant, not on mtMode, so a non-master tid
        // gets a tenant-prefixed API path even outside multitenant mode.
        he.api = MultitenancyInfoService.isMasterTenant(tid) ? (he.rootMain + "/api") : (he.rootTenant + "/" + tid + he.rootMain + "/api");

        // In multitenant mode the master tenant lands on the multitenancy view "/c/mt" rather than
        // "/c/main". Outside that mode every tenant gets "/c/main".
        he.entryPoint = he.mtMode ? (MultitenancyInfoService.isMasterTenant(tid) ? (he.rootMain + he.mtView) : (he.rootTenant + "/" + tid + he.rootMain + he.mainView)) : he.rootMain + he.mainView;
        he.bmrPoint = he.mtMode ? (MultitenancyInfoService.isMasterTenant(tid) ? (he.rootMain + he.bmrView) : (he.rootTenant + "/" + tid + he.rootMain + he.bmrView)) : he.rootMain + he.bmrView;

        return he;
    }

    public String getApi() {
        return api;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    /**
     * Never tenant-prefixed: every tenant is sent to "/c/login".
     */
    public String getLoginPoint() {
        return rootMain + loginView;
    }

    public String getBmrPoint() {
        return bmrPoint;
    }
}
