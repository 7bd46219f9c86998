package com.company.product.services.multitenancy.discovery;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.database.DatabaseControlService;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoriesResponse;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoryTenantsRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.discovery.call.DiscoverResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Creates, refreshes and removes what a tenant consists of on the master side: its database (for a
 * local tenant), its folder with the logo, and what the wizard assigns to it (inventory,
 * transporters, repositories). The locks that the wizard handed over are released when the
 * discovery ends.
 */
@Service
public class TenantDiscoveryService {

    /**
     * The folder of the tenants' files; each tenant has a folder named by its uuid.
     */
    static final String TENANTS_FOLDER = "userdata/tenants";

    private static final String LOGO_FOLDER = "logo";

    private final Gson gson = new Gson();

    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    private DatabaseControlService databaseControlService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;

    @Autowired
    private TenantRepositoryDiscoverService tenantRepositoryDiscoverService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LockService lockService;

    /**
     * Creates the database of a new local tenant with the current schema: an embedded one in the
     * tenant's folder, or a new database on the external server.
     */
    public void createEmptyTenant(Tenant tenant) throws TenantDiscoveryServiceException {
        try {
            String tid = tenant.getUuid();
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, false);
            if (dc.isEmbedded()) {
                FileUtils.forceMkdir(getTenantFolder(tid));
            } else {
                externalDatabaseService.createEmptyDatabase(dc);
            }
            databaseManagementService.runLiquibaseScripts(new RunScriptsRequest()
                    .setDc(dc)
                    .setTrackUpdateChangesets(false)
                    .setConfigPath("config/updater.hibernate.cfg.xml")
                    .setEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
                    .setCurrentBuild(VersionService.getProductVersion().getBuild())
                    .setInitialDbSchemaPath("database-migration/db-initial-3.0.0.xml")
                    .setChangelogDbSchemaPath("database-migration/db-changelog-master.xml"));
            alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.database.created", tenant.getName());
        } catch (Throwable t) {
            throw new TenantDiscoveryServiceException(t);
        }
    }

    /**
     * Moves the uploaded logo into the tenant's folder; returns its path there.
     */
    public String applyTenantLogo(Tenant tenant, File tempLogo) throws TenantDiscoveryServiceException {
        try {
            File logoFolder = new File(getTenantFolder(tenant.getUuid()), LOGO_FOLDER);
            FileUtils.forceMkdir(logoFolder);
            FileUtils.cleanDirectory(logoFolder);
            String extension = FilenameUtils.getExtension(tempLogo.getName());
            File logo = new File(logoFolder, extension.isEmpty() ? "logo" : "logo." + extension);
            FileUtils.copyFile(tempLogo, logo);
            FileUtils.deleteQuietly(tempLogo);
            return logo.getPath();
        } catch (Throwable t) {
            throw new TenantDiscoveryServiceException(t);
        }
    }

    /**
     * Applies what the wizard assigned to the tenant. The response tells whether the tenant
     * database exists and whether anything could not be assigned; a failure ends with
     * OTHER_ERROR and its reason instead of an exception.
     */
    public DiscoverResponse discover(DiscoverTenantRequest request, Tenant tenant, boolean isNew, ProgressListener pl) {
        DiscoverResponse response = new DiscoverResponse();
        try {
            report(pl, 5);
            if (!request.isRemoteTenant()) {
                boolean databaseExists = databaseControlService.isDatabaseExists(tenant.getUuid());
                response.setDatabaseCreated(databaseExists);
                if (isNew && !databaseExists) {
                    return response.setResult(DiscoverResponse.RESULT.CANNOT_CREATE_DB)
                            .setReason(Lang.get("services.mt.tenant.database.not.created", tenant.getName()));
                }
            } else {
                // A remote tenant has no database here: its director keeps its inventory, transporters and repositories.
                report(pl, 100);
                return response;
            }

            if (request.getInventory() != null && request.getInventory().getNodes() != null) {
                saveAssignedInventory(tenant, request.getInventory().getNodes());
                // A new tenant gets its copy of the inventory when it is enabled.
                if (!isNew) {
                    updateInventories(tenant, request.getInventory().getNodes(), response);
                }
            }
            report(pl, 40);

            if (request.getTransporters() != null) {
                AssignTransportersResponse transporters = tenantTransporterDiscoverService.assignTransporters(
                        new AssignTransporterTenantRequest().setTenant(tenant).setTransporters(request.getTransporters()));
                for (AssignTransportersPerTypeResponse perType : transporters.getResponses().values()) {
                    if (perType != null && perType.isHasCriticalError()) {
                        response.setHasProblemAssigning(true);
                    }
                }
            }
            report(pl, 70);

            if (request.getRepositories() != null) {
                AssignRepositoriesResponse repositories = tenantRepositoryDiscoverService.assignRepositories(
                        new AssignRepositoryTenantsRequest().setTenant(tenant).setRepositories(request.getRepositories()));
                if (repositories != null && repositories.hasError()) {
                    response.setHasProblemAssigning(true);
                }
            }
            report(pl, 100);
            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(tenant), "services.mt.tenant.discovery.failed", tenant.getName(), Utils.getDescription(t));
            alerter.error(t);
            return response.setResult(DiscoverResponse.RESULT.OTHER_ERROR).setReason(Utils.getDescription(t));
        } finally {
            releaseLocks(request);
        }
    }

    /**
     * Removes the tenant, what links it to the master's items, and closes its database; with
     * destroy, its folder (and so an embedded database and the logo) goes as well.
     */
    public void remove(Tenant tenant, boolean destroy) throws TenantDiscoveryServiceException {
        try {
            tenantRepositoryDiscoverService.removeReference(tenant);
            if (!tenant.isRemoteTenant()) {
                databaseControlService.closeDatabase(tenant.getUuid());
            }
            if (destroy) {
                File folder = getTenantFolder(tenant.getUuid());
                if (folder.exists()) {
                    FileUtils.deleteDirectory(folder);
                }
            }
            // The tenant's users and AD groups, which its removal marked deleted, stay without it; so
            // does its remote info, by which its director learns that it was deleted. Its roles go
            // (a role without a tenant is the master's), and whoever held one holds none.
            gr.getMultipleByAttribute(User.class, null, "tenant", tenant).forEach(user -> gr.save(user.setTenant(null)));
            gr.getMultipleByAttribute(ADGroup.class, null, "tenant", tenant).forEach(group -> gr.save(group.setTenant(null)));
            for (Role role : gr.getMultipleByAttribute(Role.class, null, "tenant", tenant)) {
                gr.getMultipleByAttribute(User.class, null, "role", role).forEach(user -> gr.save(user.setRole(null)));
                gr.getMultipleByAttribute(ADGroup.class, null, "role", role).forEach(group -> gr.save(group.setRole(null)));
                gr.remove(role);
            }
            gr.remove(gr.reattach(tenant).setRemoteTenantInfo(null));
            alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.removed.files", tenant.getName(), destroy);
        } catch (Throwable t) {
            throw new TenantDiscoveryServiceException(t);
        }
    }

    private void saveAssignedInventory(Tenant tenant, Map<?, ?> nodes) {
        Tenant attached = gr.reattach(tenant);
        TenantInventoryReference reference = attached.getTenantInventoryReference();
        if (reference == null) {
            reference = new TenantInventoryReference().setAdded(DatetimeUtils.getCurrentDatetime());
            attached.setTenantInventoryReference(reference);
        }
        reference.setJsonInventories(gson.toJson(nodes))
                .setJsonInventoriesTemp(null)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        gr.save(reference);
        gr.save(attached);
    }

    private void updateInventories(Tenant tenant, Map<?, ?> nodes, DiscoverResponse response) {
        for (Object key : nodes.keySet()) {
            CommonConstants.HvType hvType;
            try {
                hvType = CommonConstants.HvType.valueOf(String.valueOf(key));
            } catch (IllegalArgumentException e) {
                continue;
            }
            HypervisorTenantDiscoveryIntegration integration = integrationLocatorService
                    .getIntegrations(HypervisorTenantDiscoveryIntegration.class).get(hvType);
            if (integration == null) {
                continue;
            }
            try {
                integration.updateInventories(tenant);
            } catch (Throwable t) {
                alerter.error(t);
                response.setHasProblemAssigning(true);
            }
        }
    }

    private void releaseLocks(DiscoverTenantRequest request) {
        try {
            if (request.getLockRepository() != null) {
                lockService.unlock(request.getLockRepository());
            }
            if (request.getCreationLockUuid() != null) {
                lockService.unlock(request.getCreationLockUuid());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private static void report(ProgressListener pl, int progress) {
        if (pl != null) {
            pl.report(progress);
        }
    }

    static File getTenantFolder(String tid) throws IOException {
        if (tid == null || tid.isEmpty() || tid.contains("..") || tid.contains("/") || tid.contains("\\")) {
            throw new IOException("invalid tenant id: " + tid);
        }
        return new File(TENANTS_FOLDER, tid);
    }
}
