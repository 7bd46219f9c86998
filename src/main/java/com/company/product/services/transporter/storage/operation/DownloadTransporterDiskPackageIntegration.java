/*
 * Provides the transporter disk package link for the current product version from update-check
 * data, with disk-specific message keys. It decides whether to download again by comparing the
 * SHA-256 of the existing file with the published hash instead of comparing versions. Package
 * validation is the base class's empty default.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.HashUtils;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class DownloadTransporterDiskPackageIntegration extends AbstractDownloadTransporterPackageIntegration {
    /**
     * Generated once when the class loads, so concurrent disk downloads in one process serialize
     * on this key. The key differs from the other subclass's.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    /**
     * These three keys replace the generic ones used by runDownload for a hash mismatch, a timeout
     * and an unreachable URL.
     */
    @Override
    protected String getDownloadFailedOnWrongHashKey() {
        return "services.transporter.storage.disk.download.checksum.invalid";
    }

    @Override
    protected String getDownloadTimedOutKey() {
        return "services.transporter.storage.disk.download.timed.out";
    }

    @Override
    protected String getDownloadFailedOnUrlDetectionKey() {
        return "services.transporter.storage.disk.inaccessible";
    }

    @Override
    protected ProductUpdateCheckResponse.DownloadLinkInfo getDownloadInfo(final PackageStorageConstants.PACKAGE_OS packageOs, final File targetFile, final boolean dependencyMode)
            throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;
        try {
            // A signature failure and any other update-check failure are logged and mapped to
            // separate disk-specific message keys.
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (final SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.disk.download.link.digital.signature.invalid"));
        } catch (final UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.disk.download.link.inaccessible"));
        }

        // Keyed by the short product version. A missing map or a missing entry both end in the
        // same no-link error.
        final Map<String, ProductUpdateCheckResponse.DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap = updateCheckResponse.getProductVersionNutanixTransporterDiskDownloadLinkMap();
        final String currentProductVersion = VersionService.getProductVersion().getShortVersion();

        if (productVersionNutanixTransporterDiskDownloadLinkMap != null && productVersionNutanixTransporterDiskDownloadLinkMap.containsKey(currentProductVersion)) {
            return productVersionNutanixTransporterDiskDownloadLinkMap.get(currentProductVersion);
        } else {
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.disk.no.download.link"));
        }
    }

    /**
     * runDownload calls this only when the target file exists, so hashing always reads an existing
     * file. With a published hash, it returns false when the hashes match ignoring case, for
     * example "AB12…" against "ab12…", and true when they differ.
     */
    @Override
    protected boolean isDownloadRequired(final File targetFile, final String downloadUrl, final ProductUpdateCheckResponse.DownloadLinkInfo linkInfo) throws Exception {
        // when a link with a hash exists we check if the local file has the desired hash
        if (linkInfo != null && linkInfo.getHash() != null) {
            final String localHash = HashUtils.calculate(targetFile, HashUtils.TYPE.SHA256);
            // if the hashes don't match a new download is required
            return !linkInfo.getHash().equalsIgnoreCase(localHash);
        }
        // Without a published hash there is nothing to compare, so the existing file is always
        // downloaded again.
        return true;
    }
}
