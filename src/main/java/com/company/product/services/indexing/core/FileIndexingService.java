package com.company.product.services.indexing.core;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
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
            gr.write(() -> saveIndex(request.getTargetSavepointId(), request.getTargetSavepointCreated(), request.getTargetJobId(),
                    request.getTargetJobName(), request.getVmName(), request.getTargetBackupObjectUuid(), request.getTargetBackupRepositoryUuid()));
            alerter.l7info("services.file.indexing.clone.done", request.getVmName(), request.getSourceSavepointId(),
                    request.getTargetSavepointId());
        } catch (FileIndexingServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Keeps the index files collected for the recovery point as its index, which then belongs to the
     * job: they are moved into the folder of the recovery point (in a federated repository, of the
     * member that holds it). An index the recovery point already has is replaced.
     */
    public void keepIndex(Savepoint savepoint, Job job, String vmName, List<File> files) throws FileIndexingServiceException {
        try {
            File root = storageFolderService.getFolder(INDEXING_FOLDER);
            gr.write(() -> {
                BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
                BackupRepository repository = bo.getRepository().isFederatedRepository()
                        ? gr.get(BackupRepository.class, savepoint.getActualRepositoryId()) : bo.getRepository();
                File folder = getIndexFolder(root, repository.getUuid(), bo.getUuid(), savepoint.getId());
                FileUtils.deleteQuietly(folder);
                for (File file : files) {
                    FileUtils.moveFileToDirectory(file, folder, true);
                }
                saveIndex(savepoint.getId(), savepoint.getCreated(), job.getId(), job.getName(), vmName, bo.getUuid(), repository.getUuid());
            });
            alerter.l7info("services.file.indexing.keep.done", vmName, savepoint.getId());
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Records the index of the recovery point, or updates the record it has; to be called in a writing transaction.
     */
    private void saveIndex(Long savepointId, DateTime savepointCreated, Long jobId, String jobName, String vmName,
            String backupObjectUuid, String backupRepositoryUuid) {
        FileIndexingSavepoint index = gr.getSingleByAttribute(FileIndexingSavepoint.class, null, "savepointId", savepointId);
        if (index == null) {
            index = new FileIndexingSavepoint()
                    .setSavepointId(savepointId)
                    .setAdded(DatetimeUtils.getCurrentDatetime());
        }
        index.setSavepointCreated(savepointCreated)
                .setJobId(jobId)
                .setJobName(jobName)
                .setVmName(vmName)
                .setBackupObjectUuid(backupObjectUuid)
                .setBackupRepositoryUuid(backupRepositoryUuid);
        gr.save(index);
    }

    static File getIndexFolder(File root, String backupRepositoryUuid, String backupObjectUuid, Long savepointId) {
        return new File(new File(new File(root, backupRepositoryUuid), backupObjectUuid), String.valueOf(savepointId));
    }
}
