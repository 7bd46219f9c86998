package com.company.product.services.globalsearch;

/**
 * Constants of the global search.
 */
public class GlobalSearchConstants {

    /**
     * The kinds of item that the global search finds.
     */
    public enum CATEGORY {
        SAVEPOINT,
        BACKUP,
        REPLICA,
        JOB_GROUP,
        PROTECTED_ITEM,
        UNPROTECTED_ITEM,
        BACKUP_REPOSITORY,
        TRANSPORTER,
        VM_AGENT,
        PHYSICAL_MACHINE_AGENT,
        TAPE_CARTRIDGE,
        TAPE_DEVICE
    }
}
