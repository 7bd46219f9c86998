package com.company.product.services.indexing.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the file indexes of recovery points. The index files of a recovery point are kept in the
 * indexing folder under its repository, backup and recovery point: REPOSITORY/BACKUP/SAVEPOINT.
 */
@Service
public class FileIndexingService {

    /**
     * The storage folder of the file indexes.
     */
    static final String INDEXING_FOLDER = "file-indexing-data";

    /**
     * The subfolder of the indexes still being collected.
     */
    static final String TEMP_FOLDER = "temp";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * A session that writes an index being collected into the temporary folder of the indexes.
     */
    public FileSystemIndexWriterSession createWriterSession() throws StorageFolderServiceException {
        return new FileSystemIndexWriterSession(new File(storageFolderService.getFolder(INDEXING_FOLDER), TEMP_FOLDER));
    }

    /**
     * The file index of the recovery point, or null when it has none. An index that cannot be read
     * is logged and taken as none, so that copying a recovery point never fails on its index.
     */
    public @N FileIndexingSavepoint getFileIndexingSavepointsBySavepointId(Long savepointId) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.getSingleByAttribute(FileIndexingSavepoint.class, null, "savepointId", savepointId);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Copies the index of the source recovery point to the target one, which then belongs to the
     * target job. A source without an index is left alone; an index the target already has is
     * replaced.
     */
    public void cloneIndex(CloneIndexRequest request) throws FileIndexingServiceException {
        try {
            FileIndexingSavepoint source = getFileIndexingSavepointsBySavepointId(request.getSourceSavepointId());
            if (source == null) {
                alerter.l7info("services.file.indexing.clone.no.index", request.getVmName(), request.getSourceSavepointId());
                return;
            }
            File root = storageFolderService.getFolder(INDEXING_FOLDER);
            File sourceFolder = getIndexFolder(root, request.getSourceBackupRepositoryUuid(), request.getSourceBackupObjectUuid(),
                    request.getSourceSavepointId());
            File targetFolder = getIndexFolder(root, request.getTargetBackupRepositoryUuid(), request.getTargetBackupObjectUuid(),
                    request.getTargetSavepointId());
            if (!sourceFolder.equals(targetFolder)) {
                FileUtils.deleteQuietly(targetFolder);
                if (sourceFolder.isDirectory()) {
                    FileUtils.copyDirectory(sourceFolder, targetFolder);
                }
            }
            gr.write(() -> {
                FileIndexingSavepoint target = gr.getSingleByAttribute(FileIndexingSavepoint.class, null,
                        "savepointId", request.getTargetSavepointId());
                if (target == null) {
                    target = new FileIndexingSavepoint()
                            .setSavepointId(request.getTargetSavepointId())
                            .setAdded(DatetimeUtils.getCurrentDatetime());
                }
                target.setSavepointCreated(request.getTargetSavepointCreated())
                        .setJobId(request.getTargetJobId())
                        .setJobName(request.getTargetJobName())
                        .setVmName(request.getVmName())
                        .setBackupObjectUuid(request.getTargetBackupObjectUuid())
                        .setBackupRepositoryUuid(request.getTargetBackupRepositoryUuid());
                gr.save(target);
            });
            alerter.l7info("services.file.indexing.clone.done", request.getVmName(), request.getSourceSavepointId(),
                    request.getTargetSavepointId());
        } catch (FileIndexingServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    static File getIndexFolder(File root, String backupRepositoryUuid, String backupObjectUuid, Long savepointId) {
        return new File(new File(new File(root, backupRepositoryUuid), backupObjectUuid), String.valueOf(savepointId));
    }
}
