package com.company.product.hypervisors.physical.bmr.core.call;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A machine booted from the bare metal recovery media asks for a recovery session: its name and
 * address, the master password of its transporter (Base64), and optionally what to recover.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateRecoverySessionRequest {

    private String sessionUuid;
    private String host;
    private String address;
    private String masterPassword;
    private String savepointVid;
    private String backupObjectVid;
    /**
     * Source disk identifier to the target disk of the booted machine.
     */
    private Map<String, String> diskMapping;
}
