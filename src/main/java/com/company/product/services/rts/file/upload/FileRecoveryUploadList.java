package com.company.product.services.rts.file.upload;

import com.company.product.services.rts.rts.core.upload.UploadResource;

/**
 * The scripts and files of file-level recovery that are uploaded to the recovery host, with their
 * class path resources. The executable ones are the entry scripts that are run after the upload.
 */
public enum FileRecoveryUploadList {
    RTSUTILS_PSM1("rtsutils.psm1", false),
    LOGSERVICE_PSM1("logservice.psm1", false),
    FILE_RECOVERY_SERVICE_PS1("filerecoveryservice.ps1", false),
    FILE_RECOVERY_SERVICE_BAT("filerecoveryservice.bat", true),
    MOVE_ALL_RTS_SCRIPTING_FILES_BAT("movertsscriptingfiles.bat", false),
    LIST_FILESYSTEM_PS1("listfilesystem.ps1", false),
    LIST_FILESYSTEM_BAT("listfilesystem.bat", true),
    JSON_SH("json.sh", false),
    MOUNT_SH("mount.sh", false),
    FILE_RECOVERY_SERVICE_SH("filerecoveryservice.sh", true),
    LIST_FILESYSTEM_SH("listfilesystem.sh", true),
    MOVE_ALL_RTS_SCRIPTING_FILES_SH("movertsscriptingfiles.sh", false),
    STOP_SIGNAL("stop.signal", false),
    SEND_STOP_SIGNAL_BAT("sendstopsignal.bat", false),
    SEND_STOP_SIGNAL_SH("sendstopsignal.sh", false);

    private static final String RESOURCE_FOLDER = "scripting/rts/file/";

    private final String fileName;
    private final boolean execute;

    FileRecoveryUploadList(String fileName, boolean execute) {
        this.fileName = fileName;
        this.execute = execute;
    }

    /**
     * A new resource on each call, since callers add parameters and a system path to it.
     */
    public UploadResource getUploadResource() {
        return new UploadResource(fileName, RESOURCE_FOLDER + fileName, execute);
    }
}
