/*
 * Picks the download link for a transporter package that matches the running product's short
 * version and the target OS. It reads the product update info and takes the Windows or Linux entry
 * for that version. The base class runs the download flow, and this subclass supplies the link and
 * the operation id and asks for a download on every call. A failure to read the update info, or no
 * entry for the version, is raised as a PackageStorageException.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class DownloadActiveDirectConnectPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    /**
     * Generated once when the class loads, so the id is the same for the life of the JVM but
     * differs after each restart.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    private static final String PRODUCT_TYPE_WINDOWS_TOKEN = "windows";
    private static final String PRODUCT_TYPE_LINUX_TOKEN = "linux";

    @Override
    protected ProductUpdateCheckResponse.DownloadLinkInfo getDownloadInfo(final PackageStorageConstants.PACKAGE_OS packageOs, final File targetFile, final boolean dependencyMode)
            throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;
        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (final SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.link.digital.signature.invalid"));
        } catch (final UpdateCheckServiceException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.link.inaccessible"));
        }

        // This token is used only in the error message below.
        final String downloadProductType = packageOs == PackageStorageConstants.PACKAGE_OS.WINDOWS ? PRODUCT_TYPE_WINDOWS_TOKEN : PRODUCT_TYPE_LINUX_TOKEN;

        final Map<String, ProductUpdateCheckResponse.DownloadLinkInfoWrapper> productActiveDirectConnectDownloadLinkMap = updateCheckResponse.getProductVersionActiveTransporterDownloadLinkMap();
        // The map is keyed by the short version string, so an entry published under any other
        // version format is never found.
        final String currentProductVersion = VersionService.getProductVersion().getShortVersion();

        // A null map and a missing version key end in the same exception.
        if ((productActiveDirectConnectDownloadLinkMap != null) && (productActiveDirectConnectDownloadLinkMap.containsKey(currentProductVersion))) {
            final ProductUpdateCheckResponse.DownloadLinkInfoWrapper wrapper = productActiveDirectConnectDownloadLinkMap.get(currentProductVersion);
            // Only WINDOWS gets the Windows link. Every other OS value, AWS_LINUX included, gets the
            // Linux link.
            return packageOs == PackageStorageConstants.PACKAGE_OS.WINDOWS ? wrapper.getWindows() : wrapper.getLinux();
        } else {
            // The message names only the OS token, not the version that was looked up.
            throw new PackageStorageException(Lang.get("services.transporter.storage.download", new Object[]{downloadProductType}));
        }
    }

    @Override
    public void validatePackage(final File packageFile) throws PackageStorageException {
    }

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    @Override
    protected boolean isDownloadRequired(final File targetFile, final String downloadUrl, final ProductUpdateCheckResponse.DownloadLinkInfo linkInfo) throws Exception {
        // if such target file already exists, we consider it as invalid and we download a new one
        return true;
    }
}
