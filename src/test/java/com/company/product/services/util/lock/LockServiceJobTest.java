package com.company.product.services.util.lock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.lock.LockService.LOCK_TYPE;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * Locks of the running product, taken and released as its services do.
 */
class LockServiceJobTest {

    @Test
    void aTimedLockWaitingForAnotherEditorGetsTheJobOnceItIsReleased() throws Exception {
        ApplicationContext context = RunningProduct.context();
        LockService locks = context.getBean(LockService.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        long jobId = System.nanoTime();
        LockResult[] held = new LockResult[2];
        runAs.runAs(() -> held[0] = locks.lock(ResourceConstants.TYPE.JOB, jobId, LockOwner.create("editor A"), LOCK_REASON.EDIT), BasicAccountInfo.createMasterSystem());
        Thread second = new Thread(() -> runAs.runAsNoException(() -> held[1] = locks.replaceTimedLock(null, ResourceConstants.TYPE.JOB, jobId,
            LOCK_TYPE.EXCLUSIVE, LockOwner.create("editor B"), LOCK_REASON.EDIT), BasicAccountInfo.createMasterSystem()));
        second.start();
        Thread.sleep(500);
        runAs.runAs(() -> locks.unlock(held[0]), BasicAccountInfo.createMasterSystem());
        second.join();
        assertTrue(held[0].granted() && held[1].granted(), String.valueOf(held[1]));
        runAs.runAs(() -> locks.unlock(held[1]), BasicAccountInfo.createMasterSystem());
    }
}
