package com.company.product.services.support.core.operations;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang3.EnumUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates, removes, cancels and dismisses support bundles; the bundle files are in the
 * "support-data" storage folder.
 */
@Component
public class ManageSupportBundleOperation extends AbstractSupportBundleOperation {

    static final String SUPPORT_DATA_FOLDER = "support-data";

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Saves a new queued bundle with the settings of the request.
     */
    public SupportBundle create(CreateSupportBundleRequest request) throws SupportServiceException {
        try {
            DateTime added = DatetimeUtils.getCurrentDatetime();
            SupportBundle sb = new SupportBundle()
                    .setUuid(UUID.randomUUID().toString())
                    .setName(supportService.generateSupportBundleFileName(added))
                    .setState(SupportBundle.STATE.QUEUED)
                    .setDismissState(SupportBundle.DISMISS_STATE.NEW)
                    .setDescription(request.getDescription())
                    .setBackEmail(request.getBackEmail())
                    .setTarget(request.getTarget() == null ? SupportBundle.TARGET.NONE : request.getTarget())
                    .setTargetEmail(request.getTargetEmail())
                    .setApiClientInfo(request.getApiClientInfo())
                    .setAdded(added)
                    .setSent(false)
                    .setErrors(new ArrayList<>())
                    .setDatabaseCollectionTarget(EnumUtils.getEnum(SupportBundle.DATABASE_COLLECTION_TARGET.class,
                            request.getDatabaseCollectionTarget().name()))
                    .setLogCollectionTarget(EnumUtils.getEnum(SupportBundle.LOG_COLLECTION_TARGET.class,
                            request.getLogCollectionTarget().name()))
                    .setSubsystemCollectionTarget(EnumUtils.getEnum(SupportBundle.SUBSYSTEM_COLLECTION_TARGET.class,
                            request.getSubsystemCollectionTarget().name()))
                    .setRepositoryMetadataCollectionTarget(EnumUtils.getEnum(SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.class,
                            request.getRepositoryMetadataCollectionTarget().name()))
                    .setSystemInfoCollectionTarget(EnumUtils.getEnum(SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.class,
                            request.getSystemInfoCollectionTarget().name()))
                    .setCollectSupportOption(request.getCollectSupportOption())
                    .setStartDate(request.getStartDate())
                    .setEndDate(request.getEndDate());
            gr.write(() -> gr.save(sb));
            alerter.l7info("services.support.bundle.created", sb.getName());
            return sb;
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    /**
     * Removes the bundle and its file, unless another action holds it.
     */
    public void remove(RemoveSupportBundleRequest request) throws SupportServiceException {
        LockResult lock = null;
        try {
            SupportBundle sb = gr.reattach(request.getSupportBundle());
            if (sb == null) {
                return;
            }
            lock = lockExclusively(sb, toLockOwner("remove"), LockingConstants.LOCK_REASON.DELETE);
            if (sb.getFilename() != null) {
                File file = new File(storageFolderService.getFolder(SUPPORT_DATA_FOLDER), sb.getFilename());
                if (file.exists() && !file.delete()) {
                    alerter.l7warn("services.support.bundle.file.not.removed", file.getAbsolutePath());
                }
            }
            gr.write(() -> gr.remove(gr.reattach(sb)));
            alerter.l7info("services.support.bundle.removed", sb.getName());
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Stops the making or sending of the bundle; a bundle that is not in progress is cancelled at
     * once.
     */
    public void cancel(SupportBundle sb) throws SupportServiceException {
        try {
            SupportBundle attached = gr.reattach(sb);
            Operation operation = operationService.getUnique(InventoryTypeService.toVid(attached));
            if (operation != null) {
                supportBundleService.updateState(attached, SupportBundle.STATE.CANCELLING);
                operation.stop();
            } else {
                cancelSupportBundle(attached);
            }
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    public void dismiss(SupportBundle sb) throws SupportServiceException {
        try {
            supportBundleService.updateDismissState(sb, SupportBundle.DISMISS_STATE.DISMISSED);
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }
}
