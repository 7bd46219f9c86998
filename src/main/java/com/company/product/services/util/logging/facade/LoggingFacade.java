/*
 * Receives UI log messages through the remoting API and forwards each one to one of two injected
 * alerters at the matching severity. The caller needs the PERMISSION_USE_UI_LOGGING permission,
 * and the master tenant is allowed. Messages that begin with the render perf prefix go to the
 * AlerterTenantDrilldownPerf bean. All other messages go to AlerterJs.
 */
package com.company.product.services.util.logging.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.util.logging.LoggingManagement;
import com.company.product.api.services.util.logging.LoggingManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(LoggingManagement.class)
public class LoggingFacade implements LoggingManagement {

    private static final String TENANT_DRILLDOWN_PERF_PREFIX = "[TENANT_DRILLDOWN_RENDER_PERF]";

    @Autowired
    @Qualifier("AlerterJs")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterTenantDrilldownPerf")
    private Alerter tenantDrilldownPerfAlerter;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_USE_UI_LOGGING")
    public void logJs(String message, @N ApiConstants.LOGGING_SEVERITY severity) throws LoggingManagementException {
        // The alerter is chosen before the severity switch, so a null message fails the prefix
        // test and goes to the general alerter.
        Alerter target = isTenantDrilldownPerfMessage(message) ? tenantDrilldownPerfAlerter : alerter;
        switch (severity) {
            case ERROR:
                target.error(message);
                break;
            case WARNING:
                target.warn(message);
                break;
            case DEBUG:
                target.debug(message);
                break;
            // Any severity other than ERROR, WARNING or DEBUG is logged at info level.
            default:
                target.info(message);
        }
    }

    private boolean isTenantDrilldownPerfMessage(String message) {
        // The match is case-sensitive and only at the very start, so
        // "x[TENANT_DRILLDOWN_RENDER_PERF]" goes to the general alerter.
        return message != null && message.startsWith(TENANT_DRILLDOWN_PERF_PREFIX);
    }

}
