package com.company.product.services.rts.rts.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Request to open a recovery agent session: on a VM (vid), on a host (hostVid), or on a machine
 * reached at an address with credentials, through a transporter.
 */
@Getter
@Setter
@ToString(exclude = "credential")
@Accessors(chain = true)
public class CreateAgentRequest extends AsyncSupportedRequest {

    private String userSessionId;
    private String vid;
    private String hostVid;
    private String transporterVid;
    private TransporterHost transporterHost;
    private String proxyTransporterVid;
    private TransporterHost proxyTransporterHost;
    /**
     * The transporter of the domain controller to recover Active Directory items through.
     */
    private String dcTransporterVid;
    private boolean mountToProxyTransporter;
    private String ipAddress;
    private Integer port;
    private CredentialDto credential;
    private Boolean isSourceWindows;
    private FlrConstants.APP_TYPE appType;
    private Boolean createSnapshot;
    private boolean runCleanupOnFailures;
    private boolean checkPrerequisites;
    private boolean tryInstallAgentLinux;
    private boolean checkService = true;
    private boolean scanning;
    private boolean fastServicePolling;
}
