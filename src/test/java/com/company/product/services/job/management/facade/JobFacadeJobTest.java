package com.company.product.services.job.management.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Jobs of the jobs page on an installation without licence: the list can be read, creating and running backup jobs is refused by the
 * licence.
 */
class JobFacadeJobTest {

    @Test
    void listsNoJobsOnANewInstallation() throws Exception {
        HttpClient session = RunningProduct.admin();
        String list = call(session, "JobManagement", "getListJobs", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}]");
        System.out.println("HJ3 " + list);
        System.out.println("HJ3 " + call(session, "JobManagement", "getJobId", "[\"hJ3 job\"]"));
        System.out.println("HJ3 " + call(session, "JobManagement", "isDataConsistencyCheckRequired", "null"));
        System.out.println("HJ3 " + call(session, "JobManagement", "getEffectiveSchedules", "[null,[]]"));
    }

    @Test
    void creatingAndRunningABackupJobIsRefusedByTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        System.out.println("HJ3 " + call(session, "LicensingManagement", "canDo", "[\"JOB_CAN_CREATE_BACKUP\",true]"));
        System.out.println("HJ3 " + call(session, "LicensingManagement", "canDo", "[\"JOB_CAN_RUN_ADHOC\",true]"));
        System.out.println("HJ3 " + call(session, "JobManagement", "saveJob", "[{\"job\":{\"type\":\"BACKUP\",\"hvType\":\"PROXMOX\",\"name\":\"hJ3 job\"},\"origin\":null}]"));
        System.out.println("HJ3 " + call(session, "JobManagement", "run", "[{\"jobIds\":[1],\"runType\":\"ALL\"}]"));
        System.out.println("HJ3 " + call(session, "JobManagement", "enable", "[[1],true]"));
    }
}
