/*
 * Carries the settings for saving a scan server (id, name, platform, host, credential, load factor
 * and SSH port), set through chained setters that return the object.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveScanServerRequest {

    private Long id;

    private String name;

    private CommonConstants.PLATFORM platform;

    private String host;

    private CredentialDto credential;

    private Integer loadFactor;

    private Integer sshPort;
}
