package com.company.product.services.deploy.core.dto;

import lombok.Getter;

/**
 * Logs on over SSH with a private key (PEM); the password unlocks the key.
 */
@Getter
public class LinuxPkiCredentials extends EntranceCredentials {

    private final String privateKey;

    public LinuxPkiCredentials(String privateKey, String username, String password) {
        super(username, password);
        this.privateKey = privateKey;
    }
}
