package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to recover Microsoft Active Directory items (objects, or the whole DIT database file)
 * from a mounted savepoint, through an open recovery agent session.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MsAdItemRecoveryRequest extends Request {

    /**
     * Where the items go: back to the original domain controller, or to a custom location.
     */
    public enum RECOVERY_TYPE {
        ORIGINAL,
        CUSTOM
    }

    /**
     * What happens to the password of a recovered user.
     */
    public enum USER_PASSWORD {
        KEEP,
        CHANGE
    }

    private String sessionUuid;
    private CredentialDto credentialDto;
    /**
     * Paths of the items to recover, as the session lists them.
     */
    private List<String> items;
    /**
     * Path of the Active Directory database (ntds.dit) on the mounted disks.
     */
    private String databasePath;
    /**
     * True when the DIT file itself is recovered, rather than objects read from it.
     */
    private boolean ditRecovery;
    private RECOVERY_TYPE recoveryType;
    private USER_PASSWORD userPassword;
}
