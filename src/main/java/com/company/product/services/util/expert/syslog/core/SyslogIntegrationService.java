/*
 * Forwards platform events to a syslog server while a master-tenant setting enables the
 * integration. At startup, init reads the enable flag inside a master-system closure and registers
 * this instance with the alerter. initialize and reloadConfiguration never change the current
 * IntegrationState; they build a new one (the enabled flag plus a configuration read from
 * settings) and swap it into a volatile field, so each event handler reads one consistent
 * snapshot. While enabled, handleRawEvent takes each Event, looks up the triggering user's login
 * and builds a syslog message. It sends the message through a sender created for that message
 * alone and closed afterwards.
 */
package com.company.product.services.util.expert.syslog.core;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.SyslogMessage;
import com.cloudbees.syslog.sender.AbstractSyslogMessageSender;
import com.cloudbees.syslog.sender.TcpSyslogMessageSender;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.expert.syslog.core.dto.SyslogConfiguration;
import com.company.product.services.util.expert.syslog.core.dto.SyslogEntry;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SyslogIntegrationService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Starts disabled with an empty configuration, which fails isValid. Readers copy the field to
     * a local once, so the flag and the configuration they see always belong together.
     */
    private volatile IntegrationState integrationState = new IntegrationState(false, new SyslogConfiguration());

    /**
     * Kept in a field so that alerter.on and alerter.un receive the same object. A method
     * reference written at each call would be a new object, and un could not match the listener
     * that on registered.
     */
    private final GenericEventListener<BasicEvent> rawEventListener = this::handleRawEvent;

    /**
     * Changes to these names only reload the configuration; the enable flag is handled separately
     * in onSettingChanged.
     */
    private static final Set<String> SYSLOG_CONFIGURATION_SETTINGS =
            Set.of("system.events.syslog.host",
                    "system.events.syslog.port",
                    "system.events.syslog.transport",
                    "system.events.syslog.connect.timeout",
                    "system.events.syslog.message.format",
                    "system.events.syslog.message.facility",
                    "system.events.syslog.message.style",
                    "system.events.syslog.message.app.name",
                    "system.events.syslog.message.hostname");

    /* Bean & lifecycle */

    @PostConstruct
    private void init() {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                initialize(settingsService.getBooleanValue("system.events.use.syslog.integration", false));
            }
        }.runAsMasterSystemNoException();
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Setting changes from any tenant other than the master tenant are ignored.
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        String name = event.getName();
        IntegrationState currentState = integrationState;
        if ("system.events.use.syslog.integration".equals(name)) {
            // parseBoolean treats null and any text other than "true" (ignoring case) as false, so
            // a removed setting disables the integration.
            Boolean enable = Boolean.parseBoolean(event.getNewValue());
            // Re-initializes only on a real change, so saving the same value again does not
            // register the listener twice or log again.
            if (enable != currentState.enabled) {
                initialize(enable);
            }
        }
        else if (isSyslogConfigurationSetting(name)) {
            // Reloads even while disabled and keeps the current enabled flag.
            reloadConfiguration();
        }
    }

    /* Setup & configuration */

    private void initialize(Boolean enable) {
        IntegrationState currentState = integrationState;
        SyslogConfiguration configuration = currentState.configuration;
        // A configuration is read only when enabling. When disabling, the previous configuration
        // is kept as it is.
        if (enable) {
            try {
                configuration = readConfiguration();
            }
            catch (SettingServiceException | RuntimeException e) {
                // On a read failure the integration is still enabled, but with the previous
                // configuration. Starting from the initial empty configuration, isValid fails and
                // events are dropped until a later reload succeeds.
                alerter.error(e);
            }
        }
        // The new state is published before the listener is added or removed, so events arriving
        // after registration already see enabled set to true.
        integrationState = new IntegrationState(enable, configuration);
        alerter.l7info(enable ? "services.expert.syslog.event.enabled" : "services.expert.syslog.event.disabled",
                "system.events.use.syslog.integration", String.valueOf(configuration));
        if (enable) {
            alerter.on(Event.class, rawEventListener);
        }
        else {
            alerter.un(Event.class, rawEventListener);
        }
    }

    /**
     * Returns true once the new configuration is installed. On failure it reports the error,
     * leaves the old state untouched and returns false.
     */
    boolean reloadConfiguration() {
        IntegrationState currentState = integrationState;
        try {
            integrationState = new IntegrationState(currentState.enabled, readConfiguration());
            return true;
        }
        catch (SettingServiceException | RuntimeException e) {
            alerter.error(e);
            return false;
        }
    }

    SyslogConfiguration readConfiguration() throws SettingServiceException {
        // The values come back in the order requested, so the indexes below must follow this
        // argument list. For example, the connect timeout is index 7 and the style is index 8,
        // even though they are set earlier. A bad number or enum name throws a RuntimeException,
        // which the callers catch.
        List<String> values = settingsService.getValues("system.events.syslog.host",
                "system.events.syslog.port",
                "system.events.syslog.transport",
                "system.events.syslog.message.format",
                "system.events.syslog.message.facility",
                "system.events.syslog.message.app.name",
                "system.events.syslog.message.hostname",
                "system.events.syslog.connect.timeout",
                "system.events.syslog.message.style");
        return new SyslogConfiguration()
                .setHost(values.get(0))
                .setPort(parsePort(values.get(1)))
                .setTransport(parseTransport(values.get(2)))
                .setConnectTimeout(parseConnectTimeout(values.get(7)))
                .setMessageFormat(parseMessageFormat(values.get(3)))
                .setMessageFacility(parseMessageFacility(values.get(4)))
                .setMessageApplicationName(values.get(5))
                .setMessageHostname(values.get(6))
                .setMessageStyle(parseMessageStyle(values.get(8)))
                .setLocalHostname(resolveLocalHostname());
    }

    /* Raw events */

    private void handleRawEvent(Enum source, BasicEvent event, Event databaseEvent) {
        IntegrationState state = integrationState;
        SyslogConfiguration configuration = state.configuration;
        // Drops the event when the integration is disabled (a call can still arrive around the
        // time the listener is removed), when there is no database event, or when the
        // configuration is incomplete.
        if (!state.enabled || databaseEvent == null || !configuration.isValid()) {
            return;
        }
        String login = getUserLogin(databaseEvent);
        sendEvent(configuration, databaseEvent, login);
    }

    @Nullable
    private String getUserLogin(Event databaseEvent) {
        String login = null;
        try {
            // Looks up the login only for a valid user id. If the lookup fails, the error is
            // reported and the message carries a null login.
            if (ValidationUtils.isValidId(databaseEvent.getTriggeredByUserId())) {
                login = authenticationService.getLogin(databaseEvent.getTriggeredByUserId());
            }
        }
        catch (AuthenticationServiceException e) {
            alerter.error(e);
        }
        return login;
    }

    private void sendEvent(SyslogConfiguration configuration, Event databaseEvent, String login) {
        // Try-with-resources closes the sender after this one message, so each event gets its own
        // sender. Only IOException is caught here; an unsupported transport, style or severity
        // throws out of this method.
        try (AbstractSyslogMessageSender sender = createSender(configuration)) {
            // The timestamp is the time the event was added, not the time it is sent.
            SyslogMessage message = new SyslogMessage()
                    .withAppName(createAppName(configuration.getMessageApplicationName()))
                    .withFacility(configuration.getMessageFacility())
                    .withHostname(createHostname(configuration.getMessageHostname(), configuration.getLocalHostname()))
                    .withSeverity(toSeverity(databaseEvent.getSeverity()))
                    .withTimestamp(databaseEvent.getAdded().getMillis())
                    .withMsgId(databaseEvent.getName())
                    .withMsg(createText(databaseEvent, login, configuration.getMessageStyle()));
            // The server address and message format are applied to the sender only after
            // createSender has built it.
            sender.setSyslogServerHostname(configuration.getHost());
            sender.setSyslogServerPort(configuration.getPort());
            sender.setMessageFormat(configuration.getMessageFormat());
            sender.sendMessage(message);
        }
        catch (IOException e) {
            alerter.error(e);
        }
    }

    /* Factory methods */

    static String createText(Event databaseEvent, String login, SyslogIntegrationConstants.STYLE style) {
        // TEXT fills a localized template, and JSON serializes a SyslogEntry to compact JSON. Both
        // use the same five values: event name, tenant identifier, login (possibly null), title
        // and description. Any other style throws.
        String text;
        switch (style) {
            case TEXT:
                text = Lang.get("services.expert.syslog.event.text", databaseEvent.getName(),
                        MultitenancyInfoService.getTenantIdentifier(),
                        login,
                        databaseEvent.getTitle(),
                        databaseEvent.getDescription());
                break;
            case JSON:
                SyslogEntry entry = new SyslogEntry(databaseEvent.getName(),
                        MultitenancyInfoService.getTenantIdentifier(),
                        login,
                        databaseEvent.getTitle(),
                        databaseEvent.getDescription());
                text = SerializationUtils.getSharedGsonNonPrettyInstance().toJson(entry);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported message style: " + style);
        }
        return text;
    }

    static String createHostname(@N String hostname, String localHostname) {
        // Falls back to the resolved local hostname when no hostname is configured or it is empty.
        // Spaces become underscores, so "my host" is sent as "my_host".
        String name = hostname != null && !hostname.isEmpty()
                ? hostname
                : localHostname;
        return name.replace(" ", "_");
    }

    static String createAppName(@N String appName) {
        // When no application name is configured, the product name is used, with spaces replaced
        // in the same way.
        String name = appName != null && !appName.isEmpty()
                ? appName
                : VersionService.getProductVersion().getProductName();
        return name.replace(" ", "_");
    }

    static Severity toSeverity(PlatformEventConstants.SEVERITY severity) {
        Severity syslogSeverity;
        // Each platform severity maps to the syslog level of the same name, except INFO, which
        // becomes INFORMATIONAL. Any other constant throws.
        switch (severity) {
            case DEBUG:
                syslogSeverity = Severity.DEBUG;
                break;
            case INFO:
                syslogSeverity = Severity.INFORMATIONAL;
                break;
            case WARNING:
                syslogSeverity = Severity.WARNING;
                break;
            case ERROR:
                syslogSeverity = Severity.ERROR;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported severity: " + severity);
        }
        return syslogSeverity;
    }

    static AbstractSyslogMessageSender createSender(SyslogConfiguration configuration) {
        SyslogIntegrationConstants.TRANSPORT transport = configuration.getTransport();
        AbstractSyslogMessageSender sender;
        // UDP uses a plain UDP sender. TCP and TLS share the TCP sender, with SSL switched on only
        // for TLS.
        switch (transport) {
            case UDP:
                sender = new UdpSyslogMessageSender();
                break;
            case TCP:
            case TLS:
                sender = new TcpSyslogMessageSender();
                ((TcpSyslogMessageSender) sender).setSsl(transport == SyslogIntegrationConstants.TRANSPORT.TLS);
                ((TcpSyslogMessageSender) sender).setMaxRetryCount(0);
                ((TcpSyslogMessageSender) sender).setSocketConnectTimeoutInMillis(configuration.getConnectTimeout());
                break;
            default:
                throw new FeatureNotSupportedException("unsupported transport: " + transport);
        }
        return sender;
    }

    /* Misc. methods */

    boolean isSyslogConfigurationSetting(String name) {
        return SYSLOG_CONFIGURATION_SETTINGS.contains(name);
    }

    /* Parse methods */

    static int parsePort(String value) {
        // A null value means the setting is absent, so the standard syslog port 514 is used.
        // Non-numeric text throws NumberFormatException.
        return value == null ? 514 : Integer.parseInt(value);
    }

    static SyslogIntegrationConstants.TRANSPORT parseTransport(String value) {
        // Absent means UDP. valueOf needs the exact constant name, so "udp" throws
        // IllegalArgumentException.
        return value == null ? SyslogIntegrationConstants.TRANSPORT.UDP
                : SyslogIntegrationConstants.TRANSPORT.valueOf(value);
    }

    static int parseConnectTimeout(String value) {
        return value == null ? 1000 : Integer.parseInt(value);
    }

    static MessageFormat parseMessageFormat(String value) {
        return value == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT : MessageFormat.valueOf(value);
    }

    static Facility parseMessageFacility(String value) {
        // The setting holds the numeric facility code, not a name; when it is absent, USER is
        // used.
        return value == null ? Facility.USER : Facility.fromNumericalCode(Integer.parseInt(value));
    }

    static SyslogIntegrationConstants.STYLE parseMessageStyle(String value) {
        return value == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE
                : SyslogIntegrationConstants.STYLE.valueOf(value);
    }

    static String resolveLocalHostname() {
        String localHostname = NetUtils.getHostname();
        // A localized placeholder stands in for a hostname that cannot be resolved. This keeps the
        // localHostname value non-null, which isValid and createHostname depend on.
        return localHostname == null ? Lang.get("services.expert.syslog.no.hostname") : localHostname;
    }

    /* Class(es) */

    private static final class IntegrationState {
        /**
         * Both fields are final, so a thread that reads a new instance through the volatile field
         * sees it fully constructed.
         */
        private final boolean enabled;
        private final SyslogConfiguration configuration;

        private IntegrationState(boolean enabled, SyslogConfiguration configuration) {
            this.enabled = enabled;
            this.configuration = configuration;
        }
    }
}
