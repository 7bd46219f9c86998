package com.company.product.api.services.autoupdate;

/**
 * Remote API of the auto update, as the update daemon calls it from this machine.
 */
public interface AutoUpdateManagement {

    void failToUpdate(String reason);
}
