/*
 * Asks whether antivirus is available on the scan server with this id, along with an agent
 * creation request, a platform flag and a host to ping.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.services.rts.rts.core.call.CreateAgentRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TestAntivirusAvailableRequest {

    private Long scanServerId;
    private CreateAgentRequest createAgentRequest;
    private boolean needCorrectPlatform;
    private String targetPingHost;
}
