package com.company.product.services.multitenancy.core.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;

/**
 * Whether a tenant can be removed, begun behind the licence check (saving a job is licensed): the product runs without multi-tenancy,
 * so the local tenant is the one whose database is the master's ("0"); it is removable while it has no job and not removable, with the
 * job as the blocking item that the facade shows, once a job is saved.
 */
class TenantReferenceJobTest {

    @Test
    void aTenantWithAJobIsNotRemovable() throws Exception {
        ApplicationContext context = RunningProduct.context();
        MultitenancyService multitenancy = context.getBean(MultitenancyService.class);
        JobService jobService = context.getBean(JobService.class);
        GenericResolver gr = context.getBean(GenericResolver.class);
        Tenant tenant = new Tenant().setUuid("0").setType(Tenant.TYPE.LOCAL_TENANT);
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                OperationCheckResponse free = multitenancy.canRemove(tenant);
                assertTrue(free.isCanProceed() && free.getBlockingItems().isEmpty());
                JobDto dto = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.VMWARE).setName("Tenant job")
                    .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]);
                Long jobId = jobService.saveJob(new SaveJobRequest().setDto(dto)).getJobId();
                try {
                    OperationCheckResponse blocked = multitenancy.canRemove(tenant);
                    assertFalse(blocked.isCanProceed());
                    assertEquals(List.of(jobId), blocked.getBlockingItems().stream().map(item -> item.getId()).toList());
                    OperationCheckResponseDto shown = context.getBean(DtoHelperService.class).create(blocked.getBlockingItems(), null);
                    assertFalse(shown.isCanProceed());
                    assertEquals("Tenant job", shown.getBlockingItems()[0].getName());
                } finally {
                    gr.write(() -> jobService.remove(gr.get(Job.class, jobId), false));
                }
                return null;
            }
        }.runAsMasterSystem();
    }

    /**
     * A remote tenant is made as the wizard's save makes it (create, then discover with no local items) and is enabled to wait for its
     * director; a user of the built-in remote-tenant role passes the MSP's check for it; once removed, the tenant is gone, and with it a
     * role of its own, from the master's role list (the router's, as the administrator) and from the user, who is kept.
     */
    @Test
    void aRemoteTenantIsCreatedPairedAndRemoved() throws Exception {
        ApplicationContext context = RunningProduct.context();
        MultitenancyService multitenancy = context.getBean(MultitenancyService.class);
        GenericResolver gr = context.getBean(GenericResolver.class);
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Tenant tenant = multitenancy.create(new CreateTenantRequest().setName("Remote customer").setEmail("it@remote.example").setAddress("")
                    .setAllocateLicenseRetentionValue(24).setLabels(List.of()).setRemoteTenant(true));
                multitenancy.discover(new DiscoverTenantRequest().setRemoteTenant(true).setTenant(tenant).setInventory(new TenantInventoryDto())
                    .setTransporters(List.of()).setRepositories(List.of()).setCreationLockUuid(multitenancy.lockTenantForCreation(tenant)));
                tenant = multitenancy.getTenantByUuid(tenant.getUuid());
                assertTrue(tenant.getStateInfo().getEnabled());
                Role role = gr.getSingleByAttribute(Role.class, null, "type", Role.TYPE.REMOTE_TENANT);
                User user = new User("remote salt").setLogin("remote-director").setType(User.TYPE.NORMAL).setState(User.STATE.ENABLED)
                    .setDeleted(false).setFirstLogin(false).setLoggedInCount(0).setRole(role).setTenant(tenant).setTwoFaInfo(new TwoFaInfo().setEnabled(false))
                    .updatePassword("Director-1");
                gr.write(() -> gr.save(user));
                CheckUserAuthenticationResponse paired = multitenancy.checkUserAuthentication(new CheckUserAuthenticationRequest()
                    .setUsername("remote-director").setPassword("Director-1").setSourceHost("127.0.0.1").setAllowFirstPairing(true));
                assertTrue(paired.isOK(), paired.getResult() + " " + paired.getReason());
                Role own = new Role().setName("Remote own role").setTenantType(Role.TENANT_TYPE.NORMAL).setTenant(tenant);
                gr.write(() -> gr.save(user.setRole(gr.save(own))));
                HttpClient admin = RunningProduct.admin();
                String list = "[{\"filter\":{\"start\":0,\"count\":0,\"criteria\":[]}}]";
                assertTrue(RunningProduct.call(admin, "RoleManagement", "listRoles", list).contains("Remote own role"));
                multitenancy.remove(new RemoveTenantRequest(tenant, true, true));
                assertNull(multitenancy.getTenantByUuid(tenant.getUuid()));
                String roles = RunningProduct.call(admin, "RoleManagement", "listRoles", list);
                assertTrue(roles.contains("\"rpc\"") && !roles.contains("Remote own role"), roles);
                assertNull(gr.getSingleByAttribute(User.class, null, "login", "remote-director").getRole());
                return null;
            }
        }.runAsMasterSystem();
    }
}
