package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.upload.UploadResource;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a recovery service runs on the host of an agent session: the requests uploaded as JSON and
 * the resources uploaded and, where executable, run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExecuteRequest {

    private AgentSessionContext context;
    private String path;
    private FileRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour;
    /**
     * True to leave the scripts on the host after the run, so that a later run of the session
     * can reuse them.
     */
    private boolean keepScripts;
    @SuppressWarnings("rawtypes")
    private final List<ScriptRequest> requestList = new ArrayList<>();
    private final List<UploadResource> uploadResourceList = new ArrayList<>();

    public ExecuteRequest addScriptRequest(ScriptRequest<?> scriptRequest) {
        requestList.add(scriptRequest);
        return this;
    }

    public ExecuteRequest addUploadResource(UploadResource uploadResource) {
        uploadResourceList.add(uploadResource);
        return this;
    }
}
