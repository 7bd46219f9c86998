/*
 * Holds the syslog server and message settings that SyslogIntegrationService reads from settings
 * and checks before each send. Lombok generates the getters, chained setters that return this,
 * equals, hashCode, toString and the no-argument constructor.
 */
package com.company.product.services.util.expert.syslog.core.dto;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.company.product.services.util.expert.syslog.core.SyslogIntegrationConstants;
import com.company.product.utils.StringUtils;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class SyslogConfiguration {

    private String host;
    private int port;
    private SyslogIntegrationConstants.TRANSPORT transport;
    private int connectTimeout;
    private MessageFormat messageFormat;
    private Facility messageFacility;
    private SyslogIntegrationConstants.STYLE messageStyle;
    private String messageApplicationName;
    private String messageHostname;
    private String localHostname;

    /**
     * A fresh instance fails this check because host is null and port is 0. The connect timeout,
     * application name and message hostname are not checked; the service supplies fallbacks for
     * the last two.
     */
    public boolean isValid() {
        return !StringUtils.isEmpty(host)
                && port > 0 && port <= 65535
                && transport != null
                && messageFormat != null
                && messageFacility != null
                && messageStyle != null
                && !StringUtils.isEmpty(localHostname);
    }
}
