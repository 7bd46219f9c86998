package com.company.product.services.exportbackup;

/**
 * Constants of the export of backups and of files from backups.
 */
public class ExportBackupConstants {

    /**
     * Where the export is written: a folder of the transporter's host, or a CIFS or NFS share.
     */
    public enum LOCATION {
        LOCAL, CIFS, NFS
    }

    /**
     * The disk format of an exported backup.
     */
    public enum FORMAT {
        VMDK
    }

    public enum EXPORT_TYPE {
        FILE_EXPORT
    }
}
