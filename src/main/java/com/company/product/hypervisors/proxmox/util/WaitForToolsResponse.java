package com.company.product.hypervisors.proxmox.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of waiting for the QEMU guest agent of a VM.
 */
@Getter
@AllArgsConstructor
public class WaitForToolsResponse {

    public enum RESULT {
        RUNNING,
        NOT_RUNNING,
        NOT_CONFIGURED,
        DISABLED,
        STOPPED,
        TIMEOUT
    }

    private final RESULT result;
}
