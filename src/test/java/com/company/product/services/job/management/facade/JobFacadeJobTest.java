package com.company.product.services.job.management.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Jobs of the jobs page on an installation without licence: the list can be read, creating a backup job is refused by the licence.
 */
class JobFacadeJobTest {

    @Test
    void listsNoJobsOnANewInstallation() throws Exception {
        HttpClient session = RunningProduct.admin();
        String list = call(session, "JobManagement", "getListJobs", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}]");
        assertTrue(list.contains("\"children\":[]") && list.contains("\"totalCount\":0"), list);
        assertTrue(call(session, "JobManagement", "getJobId", "[\"hJ3 job\"]").contains("\"ids\":[]"));
        assertTrue(call(session, "JobManagement", "isDataConsistencyCheckRequired", "null").contains("\"result\":false"));
    }

    @Test
    void creatingABackupJobIsRefusedByTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "LicensingManagement", "canDo", "[\"JOB_CAN_CREATE_BACKUP\",false]").contains("\"result\":false"));
        String saved = call(session, "JobManagement", "saveJob", "[{\"job\":{\"type\":\"BACKUP\",\"hvType\":\"PROXMOX\",\"name\":\"hJ3 job\"}}]");
        assertTrue(saved.contains("\"type\":\"exception\"") && saved.contains("Access Denied"), saved);
        assertTrue(call(session, "JobManagement", "getJobId", "[\"hJ3 job\"]").contains("\"ids\":[]"));
    }
}
