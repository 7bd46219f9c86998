package com.company.product.services.util.volatiles;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.lang.reflect.Method;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * The periodic cleanup of volatile objects (run here at once) drops the obsolete records of objects that no longer exist.
 */
class VolatileObjectServiceJobTest {

    private static final String PROCESSING_TYPE = "system.volatile.object.processing.type";

    @Test
    void cleanupDropsTheRecordOfASavepointThatIsGone() throws Exception {
        assertFalse(isLeftByCleanup(ResourceConstants.TYPE.SAVEPOINT, CommonConstants.VO_PROCESSING_TYPE.DEFAULT.name()));
    }

    @Test
    void cleanupRunsWithTheDefaultsWhenTheProcessingTypeIsNoType() throws Exception {
        assertFalse(isLeftByCleanup(ResourceConstants.TYPE.BACKUP_OBJECT, "NO_SUCH_TYPE"));
    }

    /**
     * Stores an obsolete record of an object of the type that does not exist, runs the cleanup with the processing type, and answers
     * whether the record is left.
     */
    private static boolean isLeftByCleanup(ResourceConstants.TYPE type, String processingType) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        SettingsService settings = context.getBean(SettingsService.class);
        Method cleanup = VolatileObjectService.class.getDeclaredMethod("processVolatileObjects");
        cleanup.setAccessible(true);
        VolatileObject vo = new VolatileObject().setName("gone " + type).setHvType(CommonConstants.HvType.NONE).setObjectType(type.name())
            .setObjectId(String.valueOf(Long.MAX_VALUE)).setObjectTypeId(type.getTypeName()).setData("").setFailureCount(0)
            .setState(VolatileObject.STATE.OBSOLETE).setAdded(DateTime.now());
        try {
            BackupJobRun.runAs(() -> {
                gr.saveInNew(vo);
                settings.setValue(PROCESSING_TYPE, processingType);
                cleanup.invoke(context.getBean(VolatileObjectService.class));
            });
        } finally {
            BackupJobRun.runAs(() -> settings.setValue(PROCESSING_TYPE, CommonConstants.VO_PROCESSING_TYPE.DEFAULT.name()));
        }
        boolean[] left = {true};
        BackupJobRun.runAs(() -> gr.read(() -> left[0] = gr.exists(VolatileObject.class, vo.getId())));
        return left[0];
    }
}
