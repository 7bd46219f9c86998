package com.company.product.services.rts.file.recovery;

import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request of the list script: the folder of the mounted file system whose entries are listed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListScriptRequest extends ScriptRequest<ListScriptRequest> {

    private String path;
}
