package com.company.product.services.job.summary.facade.integration.dto;

/**
 * The kinds of tape storage a job can write to.
 */
public class TapeTargetStorageType {

    public enum TYPE {
        TAPE_DEVICE,
        TAPE_MEDIA_POOL;

        public boolean isTapeDevice() {
            return this == TAPE_DEVICE;
        }

        public boolean isTapeMediaPool() {
            return this == TAPE_MEDIA_POOL;
        }
    }

}
