package com.company.product.services.exportbackup.core;

import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.i18n.Lang;

/**
 * Renders why an export failed.
 */
public class ExportBackupUtils {

    private ExportBackupUtils() {
    }

    /**
     * The reason of the failure, as {@link FlrUtils#getReasonTextByErrorCode(Throwable)} renders it, with the
     * transporter and the place written to. A Linux transporter writes to a CIFS share only through its CIFS client,
     * which the text then names.
     */
    public static String getReasonTextByErrorCode(Throwable throwable, String transporterName, String path,
                                                  ExportBackupConstants.LOCATION location, boolean isLinuxTransporter,
                                                  ExportBackupConstants.EXPORT_TYPE exportType) {
        String reason = FlrUtils.getReasonTextByErrorCode(throwable);
        String key = isLinuxTransporter && ExportBackupConstants.LOCATION.CIFS.equals(location)
                ? "services.export.failed.reason.linux.cifs"
                : "services.export.failed.reason";
        return Lang.get(key, Lang.get("services.export.type." + exportType.name().toLowerCase()), transporterName,
                Lang.get("services.export.location." + location.name().toLowerCase()), path, reason);
    }
}
