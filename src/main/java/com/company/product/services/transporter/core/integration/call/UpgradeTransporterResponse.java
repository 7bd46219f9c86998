package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.deploy.core.DeployUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of a transporter upgrade. noAction: nothing was installed (the current version was
 * there already); installationDestroyed: the attempt left the host without a working transporter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpgradeTransporterResponse {

    public enum RESULT {
        SUCCEEDED,
        SKIPPED
    }

    private final RESULT result;
    private final byte[] key;
    private boolean noAction;
    private boolean installationDestroyed;

    public UpgradeTransporterResponse(RESULT result) {
        this(result, null);
    }

    public UpgradeTransporterResponse(RESULT result, byte[] key) {
        this.result = result;
        this.key = key;
    }

    public String getKeyAsString() {
        return key == null ? null : DeployUtils.encodeHex(key);
    }
}
