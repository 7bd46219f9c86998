/*
 * Forwards product events as SNMP notifications to one configured receiver, over SNMP v2c or v3
 * and over UDP, TCP or TLS. At startup the enable flag is read in the master system context, a
 * local engine ID is generated and saved if none is stored, and forwarding is switched on or off.
 * Setting-change events on the master tenant then reload the configuration or toggle the
 * subscription. Each load builds a new SnmpConfiguration, publishes it through a static volatile
 * field and re-registers the USM user in the library's global SecurityModels registry under a
 * shared lock. While forwarding is enabled, each event delivered to the raw listener becomes a
 * trap carrying system, product and event fields under a fixed enterprise OID tree, and is sent
 * through a fresh Snmp session that is closed after the send.
 */
package com.company.product.services.util.expert.snmp.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SensitiveSettingChangedEvent;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.expert.snmp.core.dto.SnmpConfiguration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;
import com.company.product.utils.StringUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.TlsAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.transport.TLSTM;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SnmpIntegrationService {

    /**
     * Used both to log info and errors and as the event bus: init registers this instance with it,
     * and initialize subscribes or unsubscribes the raw listener through its on and un methods.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * getValues returns one value per requested name in the order the names are passed, and every
     * caller here reads the result by index, so names and indices must stay in step.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Written by initialize and read by handleRawEvent; volatile so that whichever thread delivers
     * events sees the latest value.
     */
    private volatile boolean useIntegration = false;
    /**
     * Replaced as a whole by loadSettings and invalidateCredentials and never changed in place
     * after being assigned, so a reader that copies it into a local keeps one consistent
     * configuration. It starts empty, and handleRawEvent sends only if isValid accepts it.
     */
    private static volatile SnmpConfiguration loadedConfiguration = new SnmpConfiguration();
    /**
     * Kept in one field so that on and un receive the same listener object; two evaluations of
     * this::handleRawEvent are not guaranteed to produce the same or equal object.
     */
    private final GenericEventListener<BasicEvent> rawEventListener = this::handleRawEvent;

    /**
     * Static because the SecurityModels registry it guards is a JVM-wide singleton, so the add and
     * remove calls must be serialised across all instances, not just this one.
     */
    private static final Object LOCK = new Object();

    /**
     * Bound as the value of snmpTrapOID in every trap, under the private-enterprise arc
     * 1.3.6.1.4.1 followed by seven numeric components taken from the constants class.
     */
    private static final OID GENERIC_EVENT_OID = new OID(String.format("1.3.6.1.4.1.%d.%d.%d.%d.%d.%d.%d",
                                                                       SnmpIntegrationConstants.ENTERPRISE_ID,
                                                                       SnmpIntegrationConstants.DEPARTMENT_ID,
                                                                       SnmpIntegrationConstants.DEPARTMENT_ROOT,
                                                                       SnmpIntegrationConstants.PRODUCT_ROOT,
                                                                       SnmpIntegrationConstants.EVENTS_ROOT,
                                                                       SnmpIntegrationConstants.NOTIFICATIONS_PREFIX,
                                                                       SnmpIntegrationConstants.GENERIC_EVENT));

    /**
     * Parent of every field OID in a trap; createChildOid appends one component per field. Event
     * fields and product fields both hang off this root, so their identifier constants share one
     * number space.
     */
    private static final OID EVENT_FIELDS_ROOT_OID = new OID(String.format("1.3.6.1.4.1.%d.%d.%d.%d.%d",
                                                                           SnmpIntegrationConstants.ENTERPRISE_ID,
                                                                           SnmpIntegrationConstants.DEPARTMENT_ID,
                                                                           SnmpIntegrationConstants.DEPARTMENT_ROOT,
                                                                           SnmpIntegrationConstants.PRODUCT_ROOT,
                                                                           SnmpIntegrationConstants.EVENT_FIELDS_ROOT));

    /**
     * Must list the same names that readConfiguration reads; a name missing here would not trigger
     * a reload when it changes. The enable flag is left out because onSettingChanged handles it
     * separately.
     */
    private static final Set<String> SNMP_CONFIGURATION_SETTINGS =
            Set.of(
                    "system.events.snmp.host",
                    "system.events.snmp.port",
                    "system.events.snmp.transport",
                    "system.events.snmp.request.timeout",
                    "system.events.snmp.request.retries",
                    "system.events.snmp.version",
                    "system.events.snmp.local.engine.id",
                    "system.events.snmp.sys.name",
                    "system.events.snmp.sys.contact",
                    "system.events.snmp.sys.location",
                    "system.events.snmp.sys.description",
                    "system.events.snmp.username",
                    "system.events.snmp.password",
                    "system.events.snmp.encryption.password",
                    "system.events.snmp.community.string",
                    "system.events.snmp.security.level",
                    "system.events.snmp.authentication.protocol",
                    "system.events.snmp.privacy.protocol"
            );

    /**
     * Runs once after injection. The listener registration at the end of this method comes after
     * the initial state has been set.
     */
    @PostConstruct
    private void init() {
        // The settings read and the engine ID write run as the master system, the same scope the
        // change handlers below act on.
        new RunAsClosureNoReturn() {

            @Override
            public void execute() throws Exception {
                // Index 0 is the enable flag and index 1 is the stored engine ID.
                List<String> values = settingsService.getValues("system.events.use.snmp.integration",
                                                               "system.events.snmp.local.engine.id");

                // Persisting the ID keeps it stable. Without a stored value, readConfiguration
                // generates a new ID on every load, so the USM engine and the trap context engine
                // ID would change with each reload. A failure here is only logged, and startup
                // continues.
                if (StringUtils.isEmpty(values.get(1))) {
                    createLocalEngineIdRecord();
                }

                // Boolean.valueOf is true only for "true" in any letter case; an unset (null) flag
                // or a value such as "yes" gives false, so forwarding stays off.
                initialize(Boolean.valueOf(values.get(0)));
            }

        }.runAsMasterSystemNoException();

        // Runs after the closure, so useIntegration already reflects the stored flag when this
        // instance is registered with the alerter.
        alerter.addListenersForInstance(this);
    }

    /**
     * Settings are acted on only in the master tenant; events raised in any other tenant return at
     * once.
     */
    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        final String newValue = event.getNewValue();
        final String name = event.getName();

        if ("system.events.use.snmp.integration".equals(name)) {
            final Boolean enable = Boolean.valueOf(newValue);
            // useIntegration is autoboxed for the comparison. A repeated value, such as "TRUE"
            // while already enabled, is ignored, which avoids a second subscription and a
            // duplicate log entry.
            if (!enable.equals(useIntegration)) {
                initialize(enable);
            }
        } else if (isSnmpConfigurationSetting(name)) {
            // The reload runs even while forwarding is disabled, so both the configuration and the
            // USM registration stay current for when it is switched on.
            loadSettings();
        }
    }

    @EventListener
    private void onSensitiveSettingChanged(SensitiveSettingChangedEvent event) {
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        // Uses the same name set as the plain change handler, so a configuration setting reloads
        // whichever of the two event types reports its change.
        if (isSnmpConfigurationSetting(event.getName())) {
            loadSettings();
        }
    }

    /**
     * Callers pass results of Boolean.valueOf, which are never null, so the unboxing in the if
     * statements cannot throw.
     */
    private void initialize(final Boolean enable) {
        if (enable) {
            // Settings load before the flag is set and the listener is subscribed, so the first
            // event forwarded already sees the fresh configuration. Disabling keeps the last
            // configuration and USM registration in place.
            loadSettings();
        }

        // Set before subscribing; handleRawEvent checks this flag as well, so an event that
        // arrives between the two steps is still handled by the flag check.
        this.useIntegration = enable;
        // On disable, the configuration in the message is the one loaded last, not a newly read
        // one.
        this.alerter.l7info(enable ? "services.expert.snmp.event.enabled" : "services.expert.snmp.event.disabled", "system.events.use.snmp.integration", String.valueOf(loadedConfiguration));

        if (enable) {
            this.alerter.on(Event.class, rawEventListener);
        } else {
            this.alerter.un(Event.class, rawEventListener);
        }
    }

    /**
     * Any Throwable is logged rather than thrown. If readConfiguration fails, for example
     * Integer.parseInt("abc") on the port or valueOf on an unknown enum name, loadedConfiguration
     * keeps its previous value. If only the USM step fails, the new configuration is already
     * published.
     */
    private void loadSettings() {
        try {
            loadedConfiguration = readConfiguration();
            reconfigureGlobalUserList(loadedConfiguration);
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Replaces the configuration with an empty one and re-runs the USM step with it.
     * useIntegration and the subscription are left as they are, so later events go through the
     * isValid check against the empty configuration.
     */
    public void invalidateCredentials() {
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        loadedConfiguration = new SnmpConfiguration();
        try {
            reconfigureGlobalUserList(loadedConfiguration);
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    @SuppressWarnings("Duplicates")
    private SnmpConfiguration readConfiguration() throws Exception {
        // The order of these names fixes the indices used below: 0 is host, 1 port, and so on up
        // to 17 for the privacy protocol.
        final List<String> values = settingsService.getValues("system.events.snmp.host",
                                                             "system.events.snmp.port",
                                                             "system.events.snmp.transport",
                                                             "system.events.snmp.request.timeout",
                                                             "system.events.snmp.request.retries",
                                                             "system.events.snmp.version",
                                                             "system.events.snmp.local.engine.id",
                                                             "system.events.snmp.sys.name",
                                                             "system.events.snmp.sys.contact",
                                                             "system.events.snmp.sys.location",
                                                             "system.events.snmp.sys.description",
                                                             "system.events.snmp.username",
                                                             "system.events.snmp.password",
                                                             "system.events.snmp.encryption.password",
                                                             "system.events.snmp.community.string",
                                                             "system.events.snmp.security.level",
                                                             "system.events.snmp.authentication.protocol",
                                                             "system.events.snmp.privacy.protocol");

        // A null setting falls back to a constant default; a non-null value is parsed and throws
        // if malformed. The port default is PORT_UDP whatever the transport. An empty engine ID
        // gives a freshly generated one that is not saved; otherwise the stored Base64 text is
        // decoded.
        final SnmpConfiguration configuration =
                new SnmpConfiguration()
                        .setHost(values.get(0))
                        .setPort(values.get(1) == null ? SnmpIntegrationConstants.PORT_UDP : Integer.parseInt(values.get(1)))
                        .setTransport(values.get(2) == null ? SnmpIntegrationConstants.TRANSPORT.UDP : SnmpIntegrationConstants.TRANSPORT.valueOf(values.get(2)))
                        .setRequestTimeoutWithRetries(values.get(3) == null ? SnmpIntegrationConstants.DEFAULT_REQUEST_TIMEOUT : Integer.parseInt(values.get(3)))
                        .setRetries(values.get(4) == null ? SnmpIntegrationConstants.DEFAULT_RETRY_COUNT : Integer.parseInt(values.get(4)))
                        .setVersion(values.get(5) == null ? SnmpIntegrationConstants.DEFAULT_VERSION : SnmpIntegrationConstants.VERSION.valueOf(values.get(5)))
                        .setLocalEngineId(StringUtils.isEmpty(values.get(6)) ? MPv3.createLocalEngineID() : Base64.decodeBase64(values.get(6)))
                        .setSysName(values.get(7))
                        .setSysContact(values.get(8))
                        .setSysLocation(values.get(9))
                        .setSysDescription(values.get(10))
                        .setUsername(values.get(11))
                        .setPassword(values.get(12))
                        .setEncryptionPassword(values.get(13))
                        .setCommunityString(values.get(14))
                        .setSecurityLevel(values.get(15) == null ? SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL : SnmpIntegrationConstants.SECURITY_LEVEL.valueOf(values.get(15)))
                        .setAuthenticationProtocol(values.get(16) == null ? SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL : SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL.valueOf(values.get(16)))
                        .setPrivacyProtocol(values.get(17) == null ? SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL : SnmpIntegrationConstants.PRIVACY_PROTOCOL.valueOf(values.get(17)));

        // When no hostname can be found, a localized placeholder text is used; addIdentifyingInfo
        // sends this value as sysName if no sysName is configured.
        final String localHostname = NetUtils.getHostname();
        configuration.setLocalHostname(localHostname == null ? Lang.get("services.expert.snmp.no.hostname") : localHostname);
        // Resolves the receiver once per load. If resolution fails, the field is left null and
        // createTargetAddress resolves again on each send.
        updateResolvedTargetHost(configuration, values.get(0));

        return configuration;
    }

    /**
     * Empty input and an unresolvable name both leave the resolved host null rather than failing
     * the load. InetAddress.getByName parses a literal IP address without a lookup.
     */
    private void updateResolvedTargetHost(final SnmpConfiguration configuration, final String value) {
        if (StringUtils.isEmpty(value)) {
            configuration.setResolvedHost(null);
            return;
        }

        try {
            configuration.setResolvedHost(InetAddress.getByName(value));
        } catch (final UnknownHostException e) {
            // ignore
            configuration.setResolvedHost(null);
        }
    }

    private void createLocalEngineIdRecord() {
        try {
            // Stored as Base64 text so that readConfiguration can decode it back to the same
            // bytes.
            final byte[] engineId = MPv3.createLocalEngineID();
            settingsService.setValue("system.events.snmp.local.engine.id", Base64.encodeBase64String(engineId));
        } catch (final Exception e) {
            alerter.error(e);
        }
    }

    /**
     * With user info, a new USM is built for the local engine ID with engine boots 0 and
     * registered; because the registry keys models by their security-model ID, this replaces any
     * USM added earlier. The user is then added under its own name, and an empty password or
     * encryption password is passed as null.
     */
    private void reconfigureGlobalUserList(SnmpConfiguration configuration) {
        synchronized (LOCK) {
            if (configuration.hasUserInfo()) {
                final USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(configuration.getLocalEngineId()), 0);
                SecurityModels.getInstance().addSecurityModel(usm);
                usm.addUser(new OctetString(configuration.getUsername()),
                            new UsmUser(new OctetString(configuration.getUsername()),
                                        toAuthenticationProtocol(configuration.getAuthenticationProtocol()),
                                        StringUtils.isEmpty(configuration.getPassword()) ? null : new OctetString(configuration.getPassword()),
                                        toPrivacyProtocol(configuration.getPrivacyProtocol()),
                                        StringUtils.isEmpty(configuration.getEncryptionPassword()) ? null : new OctetString(configuration.getEncryptionPassword())));
            } else {
                // SnmpConstants.version3 is 3, the same number as the USM security-model ID, so
                // this unregisters the USM added in the other branch.
                SecurityModels.getInstance().removeSecurityModel(new Integer32(SnmpConstants.version3));
            }
        }
    }

    /**
     * The configuration is copied into a local once, so a reload on another thread cannot swap it
     * between the validity check and the send. Only IOException is caught and logged, which
     * includes UnknownHostException from createTargetAddress.
     */
    private void handleRawEvent(final Enum source, final BasicEvent event, final com.company.product.services.event.core.model.Event databaseEvent) {
        final SnmpConfiguration configuration = loadedConfiguration;
        if (useIntegration &&
            databaseEvent != null &&
            configuration.isValid()) {
            try {
                sendEvent(configuration, databaseEvent);
            } catch (final IOException e) {
                alerter.error(e);
            }
        }
    }

    @SuppressWarnings("Duplicates")
    private void sendEvent(final SnmpConfiguration configuration, final com.company.product.services.event.core.model.Event databaseEvent) throws IOException {
        // The configured version picks the trap format; any version other than V2C or V3 throws
        // FeatureNotSupportedException.
        switch (configuration.getVersion()) {
            case V2C: {
                sendV2(configuration, databaseEvent);
                break;
            }
            case V3: {
                sendV3(configuration, databaseEvent);
                break;
            }
            default: {
                throw new FeatureNotSupportedException("unsupported version: " + configuration.getVersion());
            }
        }
    }

    @SuppressWarnings("Duplicates")
    private void sendV2(final SnmpConfiguration configuration, final com.company.product.services.event.core.model.Event databaseEvent) throws IOException {
        // A plain PDU of type TRAP, the v2c notification format; no response is expected.
        final PDU trap = new PDU();
        trap.setType(PDU.TRAP);

        final CommunityTarget target = new CommunityTarget();
        // The community string authenticates v2c. The timeout and retries from the configuration
        // are copied onto the target.
        target.setAddress(createTargetAddress(configuration));
        target.setCommunity(new OctetString(configuration.getCommunityString()));
        target.setVersion(SnmpConstants.version2c);
        target.setRetries(configuration.getRetries());
        target.setTimeout(configuration.getRequestTimeoutWithRetries());

        // System and product fields come first, then snmpTrapOID and the event fields. The tenant
        // is the one active on the calling thread.
        addIdentifyingInfo(trap, configuration, databaseEvent);
        addEventInfo(trap, databaseEvent, MultitenancyInfoService.getTenantIdentifier());

        // One session and transport mapping per event. try-with-resources closes the session,
        // releasing its socket once send returns. With a null listener the call does not wait for
        // any reply.
        try (final Snmp snmp = createSnmp(toTransportMapping(configuration))) {
            snmp.send(trap, target, null, null);
        }
    }

    @SuppressWarnings("Duplicates")
    private void sendV3(final SnmpConfiguration configuration, final com.company.product.services.event.core.model.Event databaseEvent) throws IOException {
        // The context engine ID is the local engine ID, the same bytes the USM was registered with
        // in reconfigureGlobalUserList. The context name is the product name.
        final OctetString localEngineId = new OctetString(configuration.getLocalEngineId());
        final OctetString contextName = new OctetString(VersionService.getProductVersion().getProductName());

        final ScopedPDU trap = new ScopedPDU();
        trap.setType(PDU.TRAP);
        trap.setContextEngineID(localEngineId);
        trap.setContextName(contextName);

        final UserTarget target = new UserTarget();
        target.setAddress(createTargetAddress(configuration));
        // The security name is the configured username, which must match the user added to the
        // USM, and the configured level is mapped to the library constant.
        target.setSecurityLevel(toSecurityLevel(configuration.getSecurityLevel()));
        target.setSecurityName(new OctetString(configuration.getUsername()));
        target.setRetries(configuration.getRetries());
        target.setTimeout(configuration.getRequestTimeoutWithRetries());
        target.setVersion(SnmpConstants.version3);

        addIdentifyingInfo(trap, configuration, databaseEvent);
        addEventInfo(trap, databaseEvent, MultitenancyInfoService.getTenantIdentifier());

        try (final Snmp snmp = createSnmp(toTransportMapping(configuration))) {
            snmp.send(trap, target, null, null);
        }
    }

    private void addEventInfo(final PDU trap, final com.company.product.services.event.core.model.Event event, final String tenantIdentifier) {
        // snmpTrapOID names the notification type; every event is sent with the single generic
        // event OID, and the event itself is described by the field bindings added after it.
        trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, GENERIC_EVENT_OID));

        addTrapFields(trap,
                      EVENT_FIELDS_ROOT_OID,
                      SnmpIntegrationConstants.EVENT_NAME, event.getName(),
                      SnmpIntegrationConstants.EVENT_ID, event.getId(),
                      SnmpIntegrationConstants.EVENT_ADDED, event.getAdded(),
                      SnmpIntegrationConstants.EVENT_SEVERITY, event.getSeverity(),
                      SnmpIntegrationConstants.EVENT_TYPE, event.getType(),
                      SnmpIntegrationConstants.EVENT_TENANT, tenantIdentifier,
                      SnmpIntegrationConstants.EVENT_JOB, event.getJobId(),
                      SnmpIntegrationConstants.EVENT_JOB_EXECUTION, event.getJobExecutionId(),
                      SnmpIntegrationConstants.EVENT_JOB_SCHEDULE, event.getJobScheduleName(),
                      SnmpIntegrationConstants.EVENT_USER, event.getTriggeredByUserId(),
                      SnmpIntegrationConstants.EVENT_TITLE, event.getTitle(),
                      SnmpIntegrationConstants.EVENT_DESCRIPTION, event.getDescription());
    }

    // Values alternate between child OID identifier and field value.
    private void addTrapFields(final PDU trap, final OID rootOid, final Object ... values) {
        // Steps through (identifier, value) pairs: six pairs give i = 0, 2, 4, 6, 8, 10. An odd
        // argument count makes values[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            addTrapField(trap, createChildOid(rootOid, values[i]), values[i + 1]);
        }
    }

    private static OID createChildOid(final OID oid, final Object childIdentifier) {
        // Appends one component to a copy of the root's array: a root of r and identifier 5 give
        // r.5. The identifier must be an Integer, otherwise the cast throws ClassCastException.
        return new OID(oid.getValue(), (Integer) childIdentifier);
    }

    private void addTrapField(final PDU trap, final OID oid, final @N Object value) {
        final Variable o;
        // A null field is still bound, as an SNMP Null, so a receiver finds the field OID in every
        // trap.
        if (value == null) {
            o = new Null();
        } else {
            final String parsedValue;
            // DateTime is sent as epoch milliseconds, so a time 1.5 s after the epoch becomes
            // "1500". Every other non-null value, numbers included, is sent as its String.valueOf
            // text, so an ID of 42 becomes "42".
            if (value instanceof DateTime) {
                parsedValue = String.valueOf(((DateTime) value).getMillis());
            } else {
                parsedValue = String.valueOf(value);
            }

            o = new OctetString(parsedValue);
        }

        trap.add(new VariableBinding(oid, o));
    }

    private void addIdentifyingInfo(final PDU trap, final SnmpConfiguration configuration, final com.company.product.services.event.core.model.Event databaseEvent) {
        // JVM uptime in milliseconds; TimeTicks counts hundredths of a second, so 12345 ms becomes
        // 1234 ticks, with integer division dropping the remainder.
        final long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(uptime / 10)));
        // sysName falls back to the hostname or placeholder stored by readConfiguration when none
        // is configured. Contact, location and description below are bound only when set.
        trap.add(new VariableBinding(SnmpConstants.sysName, new OctetString(StringUtils.isEmpty(configuration.getSysName()) ? configuration.getLocalHostname() : configuration.getSysName())));

        if (!StringUtils.isEmpty(configuration.getSysContact())) {
            trap.add(new VariableBinding(SnmpConstants.sysContact, new OctetString(configuration.getSysContact())));
        }

        if (!StringUtils.isEmpty(configuration.getSysLocation())) {
            trap.add(new VariableBinding(SnmpConstants.sysLocation, new OctetString(configuration.getSysLocation())));
        }

        if (!StringUtils.isEmpty(configuration.getSysDescription())) {
            trap.add(new VariableBinding(SnmpConstants.sysDescr, new OctetString(configuration.getSysDescription())));
        }

        // Product specific

        addTrapFields(trap,
                      EVENT_FIELDS_ROOT_OID,
                      SnmpIntegrationConstants.PRODUCT_COMPANY, VersionService.getProductVersion().getCompany(),
                      SnmpIntegrationConstants.PRODUCT_NAME, VersionService.getProductVersion().getProductName(),
                      SnmpIntegrationConstants.PRODUCT_VERSION, VersionService.getProductVersion().getVersion());
    }

    private Address createTargetAddress(final SnmpConfiguration configuration) throws UnknownHostException {
        // Uses the address resolved at load time when there is one, otherwise resolves now;
        // UnknownHostException then propagates to handleRawEvent.
        final InetAddress hostname = configuration.getResolvedHost() == null ? InetAddress.getByName(configuration.getHost()) : configuration.getResolvedHost();
        final int port = configuration.getPort();
        final Address targetAddress;
        // The transport selects the address type, which must match the mapping built by
        // toTransportMapping for the same configuration.
        switch (configuration.getTransport()) {
            case UDP: {
                targetAddress = new UdpAddress(hostname, port);
                break;
            }
            case TCP: {
                targetAddress = new TcpAddress(hostname, port);
                break;
            }
            case TLS: {
                targetAddress = new TlsAddress(hostname, port);
                break;
            }
            default: {
                throw new FeatureNotSupportedException("unsupported transport: " + configuration.getTransport());
            }
        }

        return targetAddress;
    }

    private TransportMapping<?> toTransportMapping(final SnmpConfiguration configuration) throws IOException {
        final TransportMapping<?> transportMapping;
        // A new mapping on every call; it belongs to the Snmp session built from it, and closing
        // that session releases it.
        switch (configuration.getTransport()) {
            case UDP: {
                transportMapping = new DefaultUdpTransportMapping();
                break;
            }
            case TCP: {
                transportMapping = new DefaultTcpTransportMapping();
                break;
            }
            case TLS: {
                transportMapping = new TLSTM();
                break;
            }
            default: {
                throw new FeatureNotSupportedException("unsupported transport: " + configuration.getTransport());
            }
        }

        return transportMapping;
    }

    /**
     * Package-private and non-static, so a subclass in this package can override it; both send
     * methods create their session only through here.
     */
    Snmp createSnmp(final TransportMapping<?> transportMapping) {
        return new Snmp(transportMapping);
    }

    private boolean isSnmpConfigurationSetting(final String name) {
        return SNMP_CONFIGURATION_SETTINGS.contains(name);
    }

    private int toSecurityLevel(final SnmpIntegrationConstants.SECURITY_LEVEL securityLevel) {
        final int level;
        // Maps the configured level to the library constant; it is used only for v3 targets.
        switch (securityLevel) {
            case NOAUTH_NOPRIV:
                level = SecurityLevel.NOAUTH_NOPRIV;
                break;
            case AUTH_NOPRIV:
                level = SecurityLevel.AUTH_NOPRIV;
                break;
            case AUTH_PRIV:
                level = SecurityLevel.AUTH_PRIV;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported security level: " + securityLevel);
        }

        return level;
    }

    private OID toAuthenticationProtocol(final SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL authenticationProtocol) {
        final OID protocol;
        // NONE maps to null, which UsmUser takes as no authentication; each other value maps to
        // the ID of the matching library protocol class.
        switch (authenticationProtocol) {
            case NONE:
                protocol = null;
                break;
            case MD5:
                protocol = AuthMD5.ID;
                break;
            case HMAC128SHA224:
                protocol = AuthHMAC128SHA224.ID;
                break;
            case HMAC192SHA256:
                protocol = AuthHMAC192SHA256.ID;
                break;
            case HMAC256SHA384:
                protocol = AuthHMAC256SHA384.ID;
                break;
            case HMAC384SHA512:
                protocol = AuthHMAC384SHA512.ID;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported authentication protocol: " + authenticationProtocol);
        }

        return protocol;
    }

    private OID toPrivacyProtocol(final SnmpIntegrationConstants.PRIVACY_PROTOCOL privacyProtocol) {
        final OID protocol;
        // NONE maps to null, which UsmUser takes as no privacy; each other value maps to the ID of
        // the matching library cipher class.
        switch (privacyProtocol) {
            case NONE:
                protocol = null;
                break;
            case DES:
                protocol = PrivDES.ID;
                break;
            case TRIPLEDES:
                protocol = Priv3DES.ID;
                break;
            case AES128:
                protocol = PrivAES128.ID;
                break;
            case AES192:
                protocol = PrivAES192.ID;
                break;
            case AES265:
                protocol = PrivAES256.ID;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported privacy protocol: " + privacyProtocol);
        }

        return protocol;
    }

    public URL getTrapsMibFile() {
        // Loaded through the thread's context class loader; returns null when the resource is not
        // on the classpath.
        return Thread.currentThread().getContextClassLoader().getResource("snmp/traps.mib");
    }

}
