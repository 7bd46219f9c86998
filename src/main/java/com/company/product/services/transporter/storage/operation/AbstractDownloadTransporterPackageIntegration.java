/*
 * Downloads a package file to a target path so that at most one download per operation UUID runs
 * at a time, tracked through an operation registered with OperationService. run calls download,
 * which registers the operation under LOCK if none exists. The thread that registered it performs
 * runDownload, while every other caller polls until the operation disappears and relays its
 * progress. runDownload asks the subclass for a link and checks that the URL exists. It then keeps
 * or deletes an existing file based on validatePackage and isDownloadRequired, streams into a
 * ".tmp" file, checks SHA-256 when a hash is given, and renames the file into place. Subclasses
 * supply getDownloadInfo and getOperationUuid and may override the message keys, validation and
 * the required-download check.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.operations.DownloadTransporterPackageOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.HashUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.net.ExistsResponse;
import com.company.product.utils.net.HttpUtils;

import java.io.File;
import java.net.SocketTimeoutException;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDownloadTransporterPackageIntegration implements DownloadTransporterPackageIntegration {
    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected UpdateCheckService updateCheckService;

    /**
     * Pause in milliseconds between the polls made by a thread waiting for another thread's
     * download.
     */
    private static final long WAIT_CHECK_DOWNLOAD_PACKAGE = 15000; // 15 seconds

    /**
     * Static, so registration in every subclass serializes on this one monitor, even though each
     * subclass checks its own operation UUID.
     */
    protected static final Object LOCK = new Object();

    /**
     * Failures are rethrown only when no target file exists afterwards. If a file is present, for
     * example an older copy that could not be replaced, the error is only logged and the call
     * returns normally.
     */
    @Override
    public void run(final File targetFile, final PackageStorageConstants.PACKAGE_OS packageOs, final boolean dependencyMode, final ProgressListener progressListener)
            throws PackageStorageException {
        try {
            download(targetFile, packageOs, dependencyMode, progressListener);
        } catch (final Throwable t) {
            if (!targetFile.exists()) {
                throw t;
            }
            alerter.error(t);
        }
    }

    /**
     * Message keys used by runDownload for a hash mismatch, a socket timeout and an unreachable
     * URL. Subclasses may override them with their own keys.
     */
    protected String getDownloadFailedOnWrongHashKey() {
        return "services.transporter.storage.download.generic.checksum.invalid";
    }

    protected String getDownloadTimedOutKey() {
        return "services.transporter.storage.download.generic.timed.out";
    }

    protected String getDownloadFailedOnUrlDetectionKey() {
        return "services.transporter.storage.download.generic.inaccessible";
    }

    /**
     * runDownload calls getLink on the result with no null check, so an implementation must return
     * link info or throw.
     */
    protected abstract ProductUpdateCheckResponse.DownloadLinkInfo getDownloadInfo(final PackageStorageConstants.PACKAGE_OS packageOs, final File targetFile, final boolean dependencyMode)
            throws PackageStorageException;

    /**
     * Compares the local version, looked up in PACKAGE_NAME_TO_VERSION by file name, with the
     * version extracted from the URL. It returns true when the file is missing, when either
     * version is unknown, or when the local version is lower. For example, local 10.1 against
     * remote 10.2 compares below zero and returns true, while 10.2 against 10.2 compares to zero
     * and returns false. linkInfo is not read here.
     */
    protected boolean isDownloadRequired(final File targetFile, final String downloadUrl, @N final ProductUpdateCheckResponse.DownloadLinkInfo linkInfo) throws Exception {
        if (targetFile != null && targetFile.exists()) {
            final String localVersion = PackageStorageService.PACKAGE_NAME_TO_VERSION.get(targetFile.getName());
            final String remoteVersion = VersionUtils.extractVersionFromUrl(downloadUrl);

            alerter.l7info("services.transporter.storage.download.check.versions", new Object[]{targetFile.getName(), localVersion, remoteVersion});
            if (localVersion != null && remoteVersion != null) {
                // if the local version exists and the local version is less than the remote version
                final int versionComparison = VersionComparator.compare(localVersion, remoteVersion);
                if (versionComparison < 0) {
                    alerter.l7info("services.transporter.storage.download.check.result.required", new Object[]{targetFile.getName()});
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            // A null target file is logged with the text "null" instead of a name.
            alerter.l7info("services.transporter.storage.download.check.no.file", new Object[]{targetFile != null ? targetFile.getName() : "null"});
            return true;
        }
    }

    @Override
    public void validatePackage(final File packageFile) throws PackageStorageException {
        // can be overridden by children
    }

    /**
     * The default accepts every file name; DEPENDENT_FILES_DOWNLOAD_SUPPORTED is not consulted
     * here.
     */
    @Override
    public boolean isDependencyDownloadSupported(String fileName) {
        return true;
    }

    /**
     * Double-checked registration: only the thread whose call registers the operation downloads,
     * and every other concurrent caller waits for that operation to end.
     */
    private void download(final File targetFile, final PackageStorageConstants.PACKAGE_OS packageOs, final boolean dependencyMode, final ProgressListener progressListener)
            throws PackageStorageException {
        boolean operationCreated = false;
        try {
            // no operation is done
            if (getOperation() == null) {
                // at this second check if no operation is being done
                synchronized (LOCK) {
                    // Checked again under the lock because another thread may have registered
                    // between the first check and entering the lock.
                    if (getOperation() == null) {
                        registerOperation(progressListener);
                        // because we created an operation we will do the download
                        operationCreated = true;
                    }
                }
            }

            if (operationCreated) {
                runDownload(targetFile, packageOs, dependencyMode, progressListener);
            } else {
                waitForDownloadInOtherThread(progressListener);
            }

            // Applies to both paths. A waiting thread whose peer's download failed, or a
            // downloader that found nothing to fetch, ends here without a file.
            if (!targetFile.exists()) {
                throw new PackageStorageException(Lang.toKey("services.transporter.storage.no.file.after.download", new Object[]{targetFile.getName()}));
            }
        } catch (final Throwable t) {
            // Every failure is wrapped, including the PackageStorageException thrown just above,
            // so callers see it nested one level deeper.
            throw new PackageStorageException(t);
        } finally {
            // Only the registering thread unregisters. Removing the operation is what lets waiting
            // threads leave their polling loop.
            if (operationCreated) {
                // un-register operation
                unregisterOperation();
            }
        }
    }

    private void runDownload(final File targetFile, final PackageStorageConstants.PACKAGE_OS packageOs, final boolean dependencyMode, final ProgressListener progressListener)
            throws PackageStorageException {
        // Set only once the temporary file has been prepared, so the catch below deletes it only
        // when this call created it.
        boolean deleteTemporaryFile = false;
        File temporaryFile = null;

        try {
            final String targetFileName = targetFile.getName();
            final ProductUpdateCheckResponse.DownloadLinkInfo linkInfo = getDownloadInfo(packageOs, targetFile, dependencyMode);
            String url = linkInfo.getLink();
            alerter.l7info("services.transporter.storage.download.url", new Object[]{targetFileName, url});

            // verify that the url exists
            final ExistsResponse existsResponse = HttpUtils.exists(url);

            // When the URL is unreachable, the cause is logged as an exception or as an HTTP code
            // and message. A response with neither gets no specific log entry, but the same
            // generic failure is thrown.
            if (!existsResponse.isExists()) {
                if (existsResponse.getException() != null) {
                    alerter.error(existsResponse.getException());
                } else if (existsResponse.getHttpCode() != 0) {
                    alerter.l7error("services.transporter.storage.download.failed", new Object[]{targetFileName, existsResponse.getHttpCode(), existsResponse.getHttpMessage()});
                }
                throw new PackageStorageException(Lang.toKey(getDownloadFailedOnUrlDetectionKey()));
            }

            // From here on, the version check and the download use the URL reported by the
            // existence check instead of the original link.
            url = existsResponse.getTargetUrl().toExternalForm();
            // Maybe the local file already exists and there is no need to download it?
            boolean downloadRequired = true;
            final boolean oldFileExists = targetFile.exists();
            // Does the old file exist? If it does, maybe the same version exists?
            if (oldFileExists) {
                // Any validation or version-check failure is only logged, leaving downloadRequired
                // true, so an invalid existing file is replaced.
                try {
                    // Validate the real package.
                    validatePackage(targetFile);
                    alerter.l7info("services.transporter.storage.download.checking.version", new Object[]{targetFileName, url});
                    if (!isDownloadRequired(targetFile, url, linkInfo)) {
                        downloadRequired = false;
                        alerter.l7info("services.transporter.storage.download.version.up.to.date", new Object[]{targetFileName});
                    } else {
                        alerter.l7info("services.transporter.storage.download.version.outdated", new Object[]{targetFileName});
                    }
                } catch (final Throwable ex) {
                    alerter.error(ex);
                }
            }

            if (downloadRequired) {
                // We handle the deletion of the old file.
                if (oldFileExists) {
                    boolean deleted = false;
                    try {
                        deleted = targetFile.delete();
                    } catch (final Throwable e) {
                        alerter.error(e);
                    }

                    // If the old file cannot be deleted, the method returns without downloading.
                    // download then sees the file present and finishes without error, keeping the
                    // old copy.
                    if (!deleted) {
                        alerter.l7warn("services.transporter.storage.download.skip.delete", new Object[]{targetFileName});
                        return;
                    }
                }

                alerter.l7info("services.transporter.storage.download.start", new Object[]{targetFileName, Long.valueOf(existsResponse.getContentLength()), url});

                final DateTime start = DatetimeUtils.getCurrentDatetime();
                try {
                    // The target path with ".tmp" appended. Any leftover copy is deleted first so
                    // the download starts from an empty file.
                    temporaryFile = new File(targetFile.getAbsolutePath() + ".tmp"); // new temporary file
                    temporaryFile.delete();
                    deleteTemporaryFile = true;
                    HttpUtils.downloadToFile(url, temporaryFile, progressListener);
                } catch (final SocketTimeoutException e) {
                    alerter.error(e);
                    // Timeouts get a dedicated message key; the outer catch then wraps this
                    // exception again.
                    throw new PackageStorageException(Lang.toKey(getDownloadTimedOutKey()));
                }

                final DateTime end = DatetimeUtils.getCurrentDatetime();
                final int seconds = Seconds.secondsBetween(start, end).getSeconds();
                // Bytes per second over whole seconds. A download finishing in under one second
                // gives seconds 0 and a speed of 0, which avoids dividing by zero. For example,
                // 50,000,000 bytes in 20 s gives 2,500,000 B/s.
                final long speed = seconds == 0 ? 0 : temporaryFile.length() / seconds;
                alerter.l7info("services.transporter.storage.download.finish", new Object[]{targetFileName, RenderingUtils.prettySeconds(seconds).toEnglishString(), RenderingUtils.prettySpeedToBiPSFromBytePSEn(null, speed)});

                // The SHA-256 check runs only when the link carries a hash, and compares ignoring
                // case. On a mismatch, the outer catch deletes the temporary file and the target
                // is never replaced.
                if (linkInfo.getHash() != null) {
                    final String localHash = HashUtils.calculate(temporaryFile, HashUtils.TYPE.SHA256);
                    if (!linkInfo.getHash().equalsIgnoreCase(localHash)) {
                        throw new PackageStorageException(Lang.toKey(getDownloadFailedOnWrongHashKey()));
                    }

                    alerter.l7info("services.transporter.storage.download.hash", new Object[]{targetFileName, localHash});
                }

                // The target receives the file only after the hash check passes. A failed rename
                // leaves the temporary file to be deleted by the catch.
                if (!temporaryFile.renameTo(targetFile)) {
                    throw new PackageStorageException(Lang.toKey("services.transporter.storage.rename.failed", new Object[]{temporaryFile, targetFile}));
                }

                // Validate again the real package after the download.
                validatePackage(targetFile);
            } else {
                alerter.l7info("services.transporter.storage.download.skip.version", new Object[]{targetFileName});
            }
        } catch (final Throwable t) {
            if (deleteTemporaryFile) {
                FileUtils.deleteQuietly(temporaryFile);
            }
            throw new PackageStorageException(t);
        }
    }

    /**
     * Looks up the operation by this class's UUID inside a RunAsClosure run as master. A null
     * result means no download is registered, and the download and waiting logic rely on that.
     */
    public Operation getOperation() {
        return new RunAsClosure() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> T execute() {
                return (T) operationService.get(getOperationUuid());
            }
        }.runAsMasterNoException();
    }

    private void unregisterOperation() {
        new RunAsClosure() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> T execute() {
                operationService.unregister(getOperationUuid());
                return null;
            }
        }.runAsMasterNoException();
    }

    /**
     * Registers the operation with the caller's progress listener, which waiting threads later
     * read to relay progress.
     */
    private void registerOperation(final ProgressListener progressListener) {
        new RunAsClosure() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> T execute() throws Exception {
                operationService.register(new DownloadTransporterPackageOperation(getOperationUuid(), Lang.get("services.transporter.storage.operation.name"), progressListener));
                return null;
            }
        }.runAsMasterNoException();
    }

    /**
     * Has no time limit: it loops until the operation is unregistered or the caller's listener
     * reports a stop. The stop check runs before each sleep, so a stop takes effect within one
     * interval.
     */
    private void waitForDownloadInOtherThread(final ProgressListener progressListener) throws InterruptedException, ExecutionStoppedException {
        while (true) {
//            if we have a progress listener we give a chance to be stopped
            if (progressListener != null) {
                progressListener.assertNotStopped();
            }
//            sleep for a while
            Thread.sleep(getDownloadWaitInterval());
            final Operation operation = getOperation();
//            download is done no need to keep it running
            if (operation == null) {
                return;
            }

            // Forwards the downloading thread's current progress to this caller's listener, when
            // both listeners exist.
            if (progressListener != null && operation.getProgressListener() != null) {
                progressListener.report(operation.getProgressListener().getCurrentProgress());
            }
        }
    }

    /**
     * Package-private and not final, so code in this package can override it to change the polling
     * pause.
     */
    long getDownloadWaitInterval() {
        return WAIT_CHECK_DOWNLOAD_PACKAGE;
    }
}
