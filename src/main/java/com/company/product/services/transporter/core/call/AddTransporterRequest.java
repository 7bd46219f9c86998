package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.sql.Time;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Adds a transporter that is already installed on a host (or, with an id, edits one).
 */
@Setter
@Getter
@Accessors(chain = true)
public class AddTransporterRequest extends AsyncSupportedRequest {
    private Long id;
    private String name;
    private String description;
    private TransporterHost.TYPE type;
    private String host;
    private Integer port;
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private Integer loadFactor;
    private Integer additionalLoadFactor;
    private TransporterHost.LOGGING_LEVEL loggingLevel;
    private DateTime disableDebugLoggingDate;
    private Time disableDebugLoggingDateStartTime;
    private String disableDebugLoggingDateTimezone;
    private String preSharedKey;
    /**
     * The uuid an active direct connect transporter reported when it connected.
     */
    private String uuid;
    private String internalIp;
    private Integer internalPort;
    private TransporterHost.DIRECT_CONNECT_TYPE directConnectType;
    private TransporterHost.DIRECT_CONNECT_STATUS directConnectStatus;
    private Boolean proxyTransporter = false;
    private TransporterHost proxyTransporterHost;
    private Boolean allowRepositoryManagementCapability;
    private Boolean allowVmwarevSphereCapability;
    /**
     * The version an active direct connect transporter reported when it connected.
     */
    private String transporterVersion;
    private Boolean local = false;
    private Boolean monitorAddressChanges = false;
    private Boolean preventModification = false;
    private Boolean firewalled = false;
}
