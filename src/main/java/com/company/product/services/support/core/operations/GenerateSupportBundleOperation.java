package com.company.product.services.support.core.operations;

import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes the file of a support bundle: a zip in the "support-data" storage folder with the
 * product's log files (with a time range, those written since its start), a
 * description of the system and the attachment of the request.
 */
@Component
public class GenerateSupportBundleOperation extends AbstractSupportBundleOperation {

    @Autowired
    private StorageFolderService storageFolderService;

    public void run(GenerateSupportBundleRequest request) throws SupportServiceException {
        SupportBundle sb = request.getSupportBundle();
        LockResult lock = null;
        Operation operation = null;
        File target = null;
        try {
            lock = lockExclusively(sb, toLockOwner("generate"), LockingConstants.LOCK_REASON.CREATE);
            operation = registerOperation(sb);
            supportBundleService.updateState(sb, SupportBundle.STATE.RUNNING);

            target = new File(storageFolderService.getFolder(ManageSupportBundleOperation.SUPPORT_DATA_FOLDER), sb.getName());
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target.toPath()))) {
                addSystemInfo(zip, sb);
                File logFolder = new File(System.getProperty("product.log.dir", LoggingServiceImpl.LOG_FOLDER));
                addLogFiles(zip, logFolder, logFolder, sb, operation);
                if (request.getAttachment() != null && request.getAttachment().isFile()) {
                    String name = request.getAttachmentName() != null ? request.getAttachmentName() : request.getAttachment().getName();
                    addFile(zip, "attachments/" + name, request.getAttachment());
                }
            }

            if (operation.isStopped()) {
                Files.deleteIfExists(target.toPath());
                cancelSupportBundle(sb);
                alerter.l7info("services.support.bundle.cancelled", sb.getName());
                return;
            }
            supportBundleService.updateTargetFile(sb, target.getName(), target.length());
            alerter.l7info("services.support.bundle.generated", sb.getName(), target.length());
        } catch (Throwable t) {
            alerter.error(t);
            try {
                if (target != null) {
                    Files.deleteIfExists(target.toPath());
                }
                supportBundleService.addError(sb, SupportBundleError.TYPE.GENERIC, Utils.getDescription(t));
                supportBundleService.updateState(sb, SupportBundle.STATE.FAILED);
            } catch (Throwable e) {
                alerter.error(e);
            }
            throw new SupportServiceException(t);
        } finally {
            if (operation != null) {
                operationService.unregister(operation);
            }
            lockService.unlock(lock);
        }
    }

    private void addSystemInfo(ZipOutputStream zip, SupportBundle sb) throws IOException {
        String info = "Product version: " + VersionService.getProductVersion().getVersion() + "\n"
                + "Bundle: " + sb.getName() + "\n"
                + "Description: " + (sb.getDescription() == null ? "" : sb.getDescription()) + "\n"
                + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                + "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "\n"
                + "Processors: " + Runtime.getRuntime().availableProcessors() + "\n"
                + "Max memory: " + Runtime.getRuntime().maxMemory() + "\n";
        zip.putNextEntry(new ZipEntry("system-info.txt"));
        zip.write(info.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private void addLogFiles(ZipOutputStream zip, File root, File folder, SupportBundle sb, Operation operation) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (operation.isStopped()) {
                return;
            }
            if (file.isDirectory()) {
                addLogFiles(zip, root, file, sb, operation);
            } else if (isInTimeRange(file, sb)) {
                addFile(zip, "logs/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'), file);
            }
        }
    }

    private static boolean isInTimeRange(File file, SupportBundle sb) {
        if (sb.getCollectSupportOption() != SupportBundle.COLLECT_SUPPORT_OPTION.TIME_RANGE) {
            return true;
        }
        DateTime modified = new DateTime(file.lastModified());
        // A file last written before the range holds no entry of it; one written later may.
        return sb.getStartDate() == null || !modified.isBefore(sb.getStartDate());
    }

    private static void addFile(ZipOutputStream zip, String entryName, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(entryName));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }
}
