/*
 * Returns the download link for the Nutanix transporter disk image that matches the running
 * product's short version. In production it reads product update info from the update check
 * service and picks the entry keyed by that version. Outside production it returns an emulated
 * link without contacting the service. An invalid signature, an inaccessible service, a missing
 * map and a missing version entry each become a TransporterImageDiskException with its own
 * localized message.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterImageDiskException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TransporterImageDiskOperation {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;
    @Autowired
    private UpdateCheckService updateCheckService;

    public ProductUpdateCheckResponse.DownloadLinkInfo getNutanixTransporterDiskFileUrl() throws TransporterImageDiskException {

        if (!VersionService.isProductionMode()) { //not in production mode: return an emulated link
            return new ProductUpdateCheckResponse.DownloadLinkInfo().setLink("https://emulated.invalid/nutanix-transporter-disk.qcow2");
        }

        ProductUpdateCheckResponse updateCheckResponse;
        try {
            // Signature failures are caught before other update-check failures so they get a
            // specific message. Both are logged with their cause, which the thrown exception does
            // not carry.
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            throw new TransporterImageDiskException(Lang.get("services.transporter.storage.disk.download.link.digital.signature.invalid"));
        } catch (UpdateCheckServiceException e) {
            alerter.error(e);
            throw new TransporterImageDiskException(Lang.get("services.transporter.storage.disk.download.link.inaccessible"));
        }

        Map<String, ProductUpdateCheckResponse.DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap =
                updateCheckResponse.getProductVersionNutanixTransporterDiskDownloadLinkMap();
        // The map is keyed by the short form of the product version, so it must hold an entry for
        // exactly this string.
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();

        // A null map and an absent key give the same no-download-link error; presence is decided
        // by containsKey.
        if (productVersionNutanixTransporterDiskDownloadLinkMap == null || !productVersionNutanixTransporterDiskDownloadLinkMap.containsKey(currentProductVersion)) {
            throw new TransporterImageDiskException(Lang.get("services.transporter.storage.disk.no.download.link"));
        }

        return productVersionNutanixTransporterDiskDownloadLinkMap.get(currentProductVersion);
    }
}
