package com.company.product.services.flr.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Request to export recoverable items of a session to a CIFS or NFS share.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "credentialDto")
public class ItemExportRequest extends AsyncSupportedRequest {
    private LOCATION location;
    private String sessionUuid;
    private List<String> paths;
    private List<String> originPaths;
    private List<Object> pathObjects;
    private String path;
    private String boVid;
    private String advancedOptions;
    private CredentialDto credentialDto;
    private String resultingFilename;
    private int clientTimeOffsetToUtc;
    private String transporterName;
    private boolean linuxTransporter;

    public enum LOCATION {
        CIFS,
        NFS
    }
}
