package com.company.product.services.rts.file.recovery;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request of the file recovery script: the files to copy with their types, and where and how to
 * copy them. Recovery to the original location carries the disk and partition mappings; recovery
 * to a custom location carries the location type, path and, for CIFS, the credentials.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RecoveryScriptRequest extends ScriptRequest<RecoveryScriptRequest> {

    private String recoveryType;
    private String overwriteBehaviour;
    private List<String> files;
    /**
     * Parallel to files: entry i is the type of file i.
     */
    private List<Integer> fileTypes;
    /**
     * "backupDisk=targetDisk" entries.
     */
    private List<String> mapping;
    /**
     * "partition=mountPoint" entries.
     */
    private List<String> mounted;
    private String location;
    private String path;
    private Credential credentials;
}
