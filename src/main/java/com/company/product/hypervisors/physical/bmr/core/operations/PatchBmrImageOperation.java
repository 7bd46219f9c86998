/*
 * Prepares the bare-metal recovery ISO image so that it points at this host's IP address and web
 * UI port, and records what was written in a separate text patch file. Callers enter through
 * prepareImage, which first registers a single shared operation, or waits for one already running,
 * and then takes a static lock on the image files before doing the work in prepareImageFiles. That
 * work looks up the image checksum for the current product version, compares it with the patch
 * file, and then either returns, re-patches the existing image in place, or downloads a new image
 * and patches it. The patch file is written with the patch flag off before the image bytes change
 * and switched on afterwards, so an interrupted run is repatched next time.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.hypervisors.physical.bmr.BmrManagementException;
import com.company.product.hypervisors.physical.bmr.core.call.CheckBmrIsoMapResponse;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PatchBmrImageOperation {

    /**
     * Generated once per class load and shared by every instance, so the operation registry holds
     * at most one patch operation from this class at a time.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();
    /**
     * Guards the check-then-register step in registerOrWaitForExistingOperation, so two threads
     * cannot both see no operation and both register one.
     */
    private static final Object LOCK = new Object();
    /**
     * Static, so it serializes image file access across all instances; it is held for the whole of
     * prepareImageFiles.
     */
    private static final ReentrantLock IMAGE_FILES_LOCK = new ReentrantLock();

    /**
     * Polling interval in milliseconds while waiting for another caller's operation to leave the
     * registry.
     */
    private static final long WAIT_OPERATION_TIME = 30000;
    /**
     * Timeout in milliseconds for each tryLock attempt; between attempts the operation is checked
     * for a stop request.
     */
    private static final long WAIT_IMAGE_FILES_LOCK_TIME = 1000;

    private static final int ISO_IP_ADDRESS_LENGTH = 15;
    private static final int ISO_PORT_LENGTH = 5;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected OperationService operationService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    @Autowired
    private UpdateCheckService updateCheckService;

    @Autowired
    private PackageStorageService packageStorageService;

    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    private Operation getOperation() {
        return operationService.get(getOperationUuid());
    }

    private void unregisterOperation() {
        operationService.unregister(getOperationUuid());
    }

    /**
     * The progress listener spans 0 to 100; register throws DuplicateOperationException if the
     * UUID is already present, which the LOCK in the caller prevents within this class.
     */
    private Operation registerOperation() throws DuplicateOperationException {
        Operation operation = new Operation(
                getOperationUuid(),
                Lang.get("physical.bmr.patch.image.operation.name"),
                ProgressListener.create(0, 100, null)
        );
        operationService.register(operation);

        return operation;
    }

    /**
     * Creates file patch
     *
     * @param host          new director host
     * @param port          new director port
     * @param imageChecksum checksum of the image
     * @param patch         new patch value
     * @throws Exception throws exception if cannot write data to patch patchFile
     */
    private void createPatchFile(String host, String port, String imageChecksum, String patch) throws Exception {
        // Writes four lines in a fixed order (host, port, checksum, patch flag), each a key prefix
        // followed by its value; getLastPatch reads them back by that same position, so the order
        // must not change.
        File patchFile = packageStorageService.getBootableMediaPatchFile();
        StringBuilder sb = new StringBuilder();
        sb.append(PhysicalConstants.HOST).append(host).append(PhysicalConstants.LINE_SEPARATOR);
        sb.append(PhysicalConstants.PORT).append(port).append(PhysicalConstants.LINE_SEPARATOR);
        sb.append(PhysicalConstants.IMAGE_CHECKSUM).append(imageChecksum).append(PhysicalConstants.LINE_SEPARATOR);
        sb.append(PhysicalConstants.PATCH).append(patch);
        FileUtils.writeStringToFile(patchFile, sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Updates patch file content
     *
     * @param patchFile  patch file object
     * @param lastPatch  last patch HashMap
     * @param newPatch   new patch HashMap
     * @throws Exception throws exception if cannot write data to patch patchFile
     */
    private void updatePatchFile(File patchFile, HashMap<String, String> lastPatch, HashMap<String, String> newPatch) throws Exception {
        // Each key in newPatch has its old "key+value" text swapped for "key+newValue"; keys
        // absent from newPatch stay as they were. With lastPatch PATCH=PATCH_OFF and newPatch
        // PATCH=PATCH_ON, only the flag line changes.
        String data = FileUtils.readFileToString(patchFile, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> entry : newPatch.entrySet()) {
            // String.replace changes every occurrence of the old key+value text, and the lookup in
            // lastPatch must hit the value actually in the file, or nothing is replaced.
            data = data.replace(entry.getKey() + lastPatch.get(entry.getKey()),
                    entry.getKey() + newPatch.get(entry.getKey()));
        }
        FileUtils.writeStringToFile(patchFile, data, StandardCharsets.UTF_8);
    }

    /**
     * Gets data about last patch to image file
     *
     * @param patchFile patch file object
     *
     * @return HashMap of last patch values
     */
    private HashMap<String, String> getLastPatch(File patchFile) {
        // Fills the map only as far as reading succeeds; any failure, such as a missing line or
        // malformed UTF-8, is logged and the partial map is returned instead of thrown.
        HashMap<String, String> patch = new HashMap();
        try (FileInputStream fis = new FileInputStream(patchFile)) {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            // REPORT makes an invalid byte sequence raise an exception, which the catch below
            // turns into a logged error.
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            InputStreamReader reader = new InputStreamReader(fis, decoder);
            BufferedReader bufferedReader = new BufferedReader(reader);

            // Lines are taken by position, one per key, matching the order createPatchFile writes
            // them; removing the key prefix leaves the value.
            String line = bufferedReader.readLine();
            patch.put(PhysicalConstants.HOST,
                    line.replace(PhysicalConstants.HOST, ""));
            line = bufferedReader.readLine();
            patch.put(PhysicalConstants.PORT,
                    line.replace(PhysicalConstants.PORT, ""));
            line = bufferedReader.readLine();
            patch.put(PhysicalConstants.IMAGE_CHECKSUM,
                    line.replace(PhysicalConstants.IMAGE_CHECKSUM, ""));
            line = bufferedReader.readLine();
            patch.put(PhysicalConstants.PATCH,
                    line.replace(PhysicalConstants.PATCH, ""));
            bufferedReader.close();
        } catch (Exception ex) {
            alerter.error(ex);
        }
        return patch;
    }

    /**
     * Patches ISO file
     *
     * @param imageFile  image file object
     * @param hostname new director host
     * @param port     new director port
     * @throws Exception throws exception if there are problems during patching the image file
     */
    private void patchImage(File imageFile, String hostname, String port) throws Exception {
        try {
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(imageFile, "rw")) {
                byte[] updateBytes;
                // Overwrites bytes in place at fixed offsets; the file length does not change and
                // nothing outside the two fields is touched.
                randomAccessFile.seek(PhysicalConstants.IMAGE_DIRECTOR_IP_OFFSET);
                // rightPad does not truncate, so a hostname longer than the field width is written
                // in full past it.
                updateBytes = StringUtils.rightPad(hostname, ISO_IP_ADDRESS_LENGTH, " ").getBytes();
                randomAccessFile.write(updateBytes);

                randomAccessFile.seek(PhysicalConstants.IMAGE_DIRECTOR_PORT_OFFSET);
                updateBytes = StringUtils.rightPad(port, ISO_PORT_LENGTH, " ").getBytes();
                randomAccessFile.write(updateBytes, 0, updateBytes.length);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Prepare the image to work
     * - Patch it with this product's host and port
     *
     * @throws Exception throws all exceptions
     */
    public void prepareImage() throws Exception {
        // Blocks until this caller owns the shared operation; throws ExecutionStoppedException if
        // the operation it waited on was stopped.
        Operation operation = registerOrWaitForExistingOperation();
        try {
            // Lock acquisition sits outside the inner try, so unlock only runs once the lock is
            // really held.
            lockImageFiles(operation);
            try {
                prepareImageFiles(operation);
            } finally {
                IMAGE_FILES_LOCK.unlock();
            }
        } catch (Exception t) {
            alerter.error(t);
            // A stop request takes priority over the exception type; IOExceptions otherwise become
            // an image-not-found error, and anything else is rethrown as is.
            if (operation.isStopped()) {
                throw new ExecutionStoppedException();
            } else if (t instanceof IOException) {
                throw new BmrManagementException(Lang.get("physical.bmr.image.file.not.found"));
            }
            throw t;
        } finally {
            // Unregistering lets waiting callers in waitForExistingOperation see the registry
            // change and go on.
            unregisterOperation();
        }
    }

    private void prepareImageFiles(Operation operation) throws Exception {

        operation.getProgressListener().assertNotStopped();

        // Detect product version and get suitable image info
        CheckBmrIsoMapResponse checkBmrIsoMapResponse = checkUpdate();

        // A FAILED result means no update info could be read or it has no entry for this version;
        // see checkUpdate.
        if (checkBmrIsoMapResponse.getResult() == CheckBmrIsoMapResponse.RESULT.FAILED) {
            alerter.l7info("physical.bmr.check.update.failed");
            throw new BmrManagementException(Lang.get("physical.bmr.check.update.failed"));
        }

        alerter.l7info("physical.bmr.patch.image.url", checkBmrIsoMapResponse.getUrl());
        alerter.l7info("physical.bmr.patch.image.checksum", checkBmrIsoMapResponse.getCheckSum());

        // Get this product current ip and webui port
        File patchFile = packageStorageService.getBootableMediaPatchFile();
        File imageFile = packageStorageService.getBootableMediaIsoFile();
        // The values written to the image are this machine's local IP and the configured web UI
        // port, compared as plain strings with the last patch.
        String host = NetUtils.getLocalIp().getIp();
        String port = userdataSettingsService.getValue("webui.port");

        HashMap<String, String> newPatch = new HashMap();
        // Only the patch flag is in newPatch for the download path, so updatePatchFile there
        // rewrites the flag line alone.
        newPatch.put(PhysicalConstants.PATCH, PhysicalConstants.PATCH_ON);
        boolean downloadImage = false;
        if (patchFile.exists()) {
            HashMap<String, String> lastPatch = getLastPatch(patchFile);
            // Compare whether ISO files for patching is newer version
            boolean sameChecksum = checkBmrIsoMapResponse.getCheckSum().equals(lastPatch.get(PhysicalConstants.IMAGE_CHECKSUM));
            // The existing image is reused only if the recorded checksum matches the current one
            // and the ISO file is present.
            if (sameChecksum && imageFile.isFile()) {
                // Patching again without downloading image
                alerter.l7info("physical.bmr.patch.image.checksum.equal");

                // Returns with no writes when the last patch is marked applied (present and not
                // PATCH_OFF) and both host and port still match; any difference leads to
                // repatching in place.
                if (lastPatch.get(PhysicalConstants.PATCH) != null
                        && !lastPatch.get(PhysicalConstants.PATCH).equals(PhysicalConstants.PATCH_OFF)
                        && lastPatch.get(PhysicalConstants.HOST).equals(host)
                        && lastPatch.get(PhysicalConstants.PORT).equals(port)) {
                    return;
                } else {
                    // The ISO here is fetched with download=true and no progress listener, then
                    // patched, and all three values plus the flag are rewritten in the patch file.
                    patchImage(getBmrIsoFileForLinux(true, null), host, port);
                    newPatch.put(PhysicalConstants.HOST, host);
                    newPatch.put(PhysicalConstants.PORT, port);
                    newPatch.put(PhysicalConstants.IMAGE_CHECKSUM, checkBmrIsoMapResponse.getCheckSum());
                    updatePatchFile(patchFile, lastPatch, newPatch);
                    alerter.l7info("physical.bmr.patch.existed.image.successful");
                }
            } else {
                // A checksum mismatch, or a matching checksum with no image file, clears both
                // files so the download path below starts from nothing.
                alerter.l7info(sameChecksum ? "physical.bmr.patch.image.missing" : "physical.bmr.patch.image.removes.file");
                if (imageFile.exists()) {
                    // Remove outdated image ISO file if it exists
                    imageFile.delete();
                }

                if (patchFile.exists()) {
                    patchFile.delete();
                }
                downloadImage = true;
            }
        } else {
            downloadImage = true;
        }

        // In case of downloading the Image
        if (downloadImage) {
            // Download progress is reported through the operation's listener, so a stop request
            // can reach the transfer.
            File downloadedImageFile = getBmrIsoFileForLinux(true, operation.getProgressListener());
            alerter.l7info("physical.bmr.patch.image.download.successful");
            // The patch file is first written with the flag off; if patchImage then fails, the
            // next run sees PATCH_OFF at the check above and patches again.
            createPatchFile(host, port, checkBmrIsoMapResponse.getCheckSum(), PhysicalConstants.PATCH_OFF);
            patchImage(downloadedImageFile, host, port);
            // Re-reading the file just written gives updatePatchFile the exact old values it must
            // find to switch the flag to PATCH_ON.
            HashMap<String, String> lastPatch = getLastPatch(patchFile);
            updatePatchFile(patchFile, lastPatch, newPatch);
            alerter.l7info("physical.bmr.patch.new.image.successful");
        }
    }

    /**
     * Waits for first operation to be finished or registers new operation
     * in case you are the first.
     *
     * @return registered operation
     * @throws Exception if the existing operation was stopped or registration fails
     */
    private Operation registerOrWaitForExistingOperation() throws Exception {
        // Loops because after one operation ends, another caller may register first; the registry
        // is checked again under LOCK each time.
        while (true) {
            Operation existingOperation;
            synchronized (LOCK) {
                existingOperation = getOperation();
                if (existingOperation == null) {
                    return registerOperation();
                }
            }
            // Waiting happens outside LOCK so the running operation and other callers are not
            // blocked by it.
            waitForExistingOperation(existingOperation);
        }
    }

    /**
     * Waits for existing operation to be finished
     *
     * @param existingOperation operation to wait for
     * @throws Exception if the existing operation was stopped or waiting is interrupted
     */
    private void waitForExistingOperation(Operation existingOperation) throws Exception {
        // Compares by identity, so the loop also ends if a different operation with the same UUID
        // has replaced the one being waited on.
        while (getOperation() == existingOperation) {
            Thread.sleep(getWaitOperationTime());
        }

        // A stopped predecessor stops this caller too, without starting new work.
        if (existingOperation.isStopped()) {
            throw new ExecutionStoppedException();
        }
    }

    /**
     * Locks the image files so that only one caller prepares the image
     * at a time.
     */
    private void lockImageFiles(Operation operation) throws Exception {

        // Fast path: takes the lock at once if it is free, without logging the wait message.
        if (IMAGE_FILES_LOCK.tryLock()) {
            return;
        }

        alerter.l7info("physical.bmr.patch.image.wait");
        // Each failed one-second attempt checks for a stop request, which throws and leaves the
        // lock untaken.
        while (!IMAGE_FILES_LOCK.tryLock(WAIT_IMAGE_FILES_LOCK_TIME, TimeUnit.MILLISECONDS)) {
            operation.getProgressListener().assertNotStopped();
        }
    }

    long getWaitOperationTime() {
        return WAIT_OPERATION_TIME;
    }

    /**
     * Looks up the download link and checksum of the image for the current
     * product version in the BMR map. The result is FAILED if no suitable
     * image is found.
     */
    private CheckBmrIsoMapResponse checkUpdate() {
        ProductUpdateCheckResponse productUpdateCheckResponse;
        Map<String, ProductUpdateCheckResponse.BmrDownloadLinkInfo> bmrIsoMap = null;

        try {
            // Any failure reading update info is logged and leaves bmrIsoMap null, which becomes a
            // FAILED result below instead of an exception.
            productUpdateCheckResponse = updateCheckService.readProductUpdateInfo(false);
            bmrIsoMap = productUpdateCheckResponse.getBmrIsoMap();
        } catch (Exception ex) {
            alerter.error(ex);
        }

        // Looks up the map by the product's short version string; a missing key gives FAILED with
        // the second reason message.
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        CheckBmrIsoMapResponse checkBmrIsoMapResponse = new CheckBmrIsoMapResponse();
        // FAILED is the default and is changed to OK only when a map entry exists, and only then
        // are URL and checksum filled in.
        checkBmrIsoMapResponse.setResult(CheckBmrIsoMapResponse.RESULT.FAILED);
        if (bmrIsoMap == null) {
            checkBmrIsoMapResponse.setFailedReason(Lang.get("services.bmr.iso.map.no.download.link1"));
        } else if (!bmrIsoMap.containsKey(currentProductVersion)) {
            checkBmrIsoMapResponse.setFailedReason(Lang.get("services.bmr.iso.map.no.download.link2"));
        } else {
            checkBmrIsoMapResponse.setResult(CheckBmrIsoMapResponse.RESULT.OK);
            checkBmrIsoMapResponse.setUrl(bmrIsoMap.get(currentProductVersion).getLink());
            checkBmrIsoMapResponse.setCheckSum(bmrIsoMap.get(currentProductVersion).getChecksum());
        }

        return checkBmrIsoMapResponse;
    }

    private File getBmrIsoFileForLinux(boolean download, ProgressListener pl) throws PackageStorageException {
        // Requests the Linux x86_64 ISO form of the bare-metal recovery package; the download flag
        // and the optional progress listener are passed to the storage service unchanged.
        GetPackageRequest request = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.BARE_METAL_RECOVERY_IMAGE)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ISO)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setDownload(download)
                .setProgressListener(pl);

        return packageStorageService.getPackage(request).getPackageFile();
    }
}
