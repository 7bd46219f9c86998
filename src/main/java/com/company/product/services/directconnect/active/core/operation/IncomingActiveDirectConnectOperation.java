/*
 * Authenticates incoming active direct-connect clients and binds each one to a transporter record.
 * The public method returns a login callback. For a non-master tenant id, it first checks as
 * master that the tenant exists, is not remote and is enabled, and drops the connection otherwise.
 * It then runs the private handler as the client's tenant. The handler checks the IP whitelist for
 * unknown clients and the passcode for every client. Then it re-accepts, marks pending or adds a
 * transporter, first giving the client id to a transporter that lost its UUID if one is found.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ipac.model.IpAccessControl;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.event.NoVpn4;
import com.company.product.services.transporter.core.event.NoVpn6;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.NetUtils;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.StringUtils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.client.callback.LoginCallback;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class IncomingActiveDirectConnectOperation extends AbstractActiveDirectConnectOperation {
    
    /**
     * The returned callback catches every Throwable and only logs it. Validation errors wrapped in
     * ActiveDirectConnectServiceException, and failures while saving or adding, therefore end here
     * instead of reaching the proxy client code.
     */
    public LoginCallback handleIncomingConnection() {
        return client -> {
            try {
                // An empty tenant id or the master tenant id skips the tenant check and goes
                // straight to the handler.
                if ( !StringUtils.isEmpty( client.getTid() ) && !MultitenancyInfoService.isMasterTenant( client.getTid() ) ) {
                    boolean tenantValid = (Boolean) new RunAsClosure() {  // Tenant check runs as master
                        @Override
                        public <T> T execute() throws Exception {
                            Tenant tenant = tenantService.getTenantByUuid( client.getTid() );
                            // The null test guards getStateInfo(), because a missing tenant is
                            // still rejected below with its own reason.
                            boolean isEnabled = tenant != null && tenant.getStateInfo().getEnabled();
                            if ( tenant == null || tenant.isRemoteTenant() || !isEnabled ) {
                                String reason;
                                // Reasons are chosen in order: a missing tenant gives reason1, a
                                // remote tenant gives reason3, and an existing local but disabled
                                // tenant gives reason2.
                                if ( tenant == null ) {
                                    reason = Lang.get( "service.active.dc.incoming.reject.reason1" );
                                } else if ( tenant.isRemoteTenant() ) {
                                    reason = Lang.get( "service.active.dc.incoming.reject.reason3" );
                                } else {
                                    reason = Lang.get( "service.active.dc.incoming.reject.reason2" );
                                }
                                alerter.l7info( "service.active.dc.incoming.reject", client.getTid(), reason );
                                return (T) Boolean.FALSE;
                            }
                            return (T) Boolean.TRUE;
                        }
                    }.runAsMaster();
                    // A rejected tenant ends the callback here, so neither the connection handler
                    // nor the pending-transporter check runs.
                    if ( !tenantValid ) {
                        return;
                    }
                }
                
                new RunAsClosure() {  // Run as the client's tenant
                    @Override
                    public <T> T execute() throws Exception {
                        handleIncomingConnection( client );
                        
                        // This runs whenever the handler returns normally, including when it
                        // returned early on a failed whitelist or passcode check. It is skipped
                        // only when the handler throws.
                        transporterHostService.checkAndNotifyPendingDirectConnectTransporters();
                        return null;
                    }
                }.runAs( client.getTid() );
            } catch ( Throwable t ) {
                alerter.error( t );
            }
        };
    }
    
    /**
     * Only a client with no transporter found for its id goes through the whitelist, so known
     * transporters reconnect regardless of IP rules. The passcode is required in every case. Each
     * rejection logs a warning and returns without touching any record.
     */
    private void handleIncomingConnection( final ActiveProxyClient incommingClient ) throws Exception {
        String clientId = incommingClient.getClientId();
        String hostname = incommingClient.getHostname();
        alerter.l7info( "service.active.dc.auth", clientId, hostname );
        TransporterHost transporterHost = getExisting( clientId );
        if ( transporterHost == null ) {  // Transporter does not exist
            boolean isIpValid = validateIpWhitelist( hostname );
            logWhitelistResult( isIpValid, clientId, hostname );
            if ( !isIpValid ) {
                return;
            }
        }
        boolean isPasscodeValid = validatePasscode( incommingClient.getPassCode(), incommingClient.getTid() );
        logPasscodeResult( isPasscodeValid, clientId, hostname );
        if ( !isPasscodeValid ) {
            return;
        }
        
        // Reattach the client to a transporter that lost its UUID
        boolean uuidRestored = false;
        // A UUID is restored only for a new client or one whose record is still pending, since an
        // accepted or failed record already owns this id.
        if ( transporterHost == null || transporterHost.isPendingActiveDirectConnect() ) {
            TransporterHost restored = restoreLostUuid( clientId, transporterHost ); // transporterHost might be a duplicate in a pending AC state
            if ( restored != null ) {
                transporterHost = restored;
                uuidRestored = true;
            }
        }
        
        if ( transporterHost != null ) {   // Transporter exists
            alerter.l7info( "service.active.dc.exited", clientId, transporterHost.getDirectConnectStatus() );
            // Accepted and failed records are both re-accepted, but VPN alarms are cleared only
            // for records that were already accepted.
            if ( transporterHost.isAccepted() || transporterHost.isFailed() ) {  // Transporter exists and is in accepted or failed state
                if ( transporterHost.isAccepted() ) {
                    alerter.clearAlarmsForItem( transporterHost, NoVpn6.class );
                    alerter.clearAlarmsForItem( transporterHost, NoVpn4.class );
                }
                // With no live socket client under this id, nothing in this branch is changed or
                // saved.
                ActiveProxyClient client = activeDirectConnectServerSocketService.getClient( clientId );
                if ( client != null ) {
                    // Re-authentication
                    alerter.l7info( "service.active.dc.re.accept", clientId );
                    // Reconnection is accepted with the key stored in the record's runtime info.
                    client.doAcceptReconnection( transporterHost.getRuntimeInfo().getKeyInBytes() );
                    
                    String reacceptInternalIp = selectUsableInternalIp( incommingClient.getInternalIp(), transporterHost.getInternalIp() ); // keep stored IP when the reported one is not routable
                    transporterHost.setHost( hostname )
                            .setInternalIp( reacceptInternalIp )
                            .setInternalPort( incommingClient.getInternalPort() )
                            .setDirectConnectStatus( TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED )
                            .getStateInfo().setChangeStatus( StateInfo.CHANGE_STATUS.NONE ).setState( Stateful.STATE.OK );
                    // Saving comes before the upgrade and discovery requests, so they work on the
                    // record that already has the new host, port and ACCEPTED status.
                    gr.save( transporterHost );
                    // Both follow-ups can run for one connection; each logs its own errors, so
                    // neither undoes the save.
                    upgradeReconnectedTransporterIfOutdated( transporterHost );
                    if ( uuidRestored ) {
                        discoverRestoredTransporter( transporterHost );
                    }
                }
            } else {  // Transporter exists and is in unaccepted state
                // Unlike re-acceptance, this branch leaves host and internal port unchanged and
                // keeps the record PENDING.
                String pendingInternalIp = selectUsableInternalIp( incommingClient.getInternalIp(), transporterHost.getInternalIp() ); // same as above
                transporterHost.setDirectConnectStatus( TransporterHost.DIRECT_CONNECT_STATUS.PENDING )
                        .setInternalIp( pendingInternalIp )
                        .getStateInfo().setChangeStatus( StateInfo.CHANGE_STATUS.NONE ).setState( Stateful.STATE.OK );
                transporterHost = gr.save( transporterHost );
                // The socket client is looked up by the UUID of the saved instance, not by the
                // incoming client id.
                ActiveProxyClient client = activeDirectConnectServerSocketService.getClient( transporterHost.getRuntimeInfo().getUuid() );
                if ( client != null ) {
                    client.doAuthenticated();
                }
            }
        } else {  // Transporter does not exist
            alerter.l7info( "service.active.dc.new", clientId );
            // A response without a transporter host leaves the client unauthenticated, and nothing
            // else is done.
            EditTransporterResponse response = transporterService.add( createAddTransporterRequest( incommingClient ) );
            transporterHost = response.getTransporterHost();
            if ( transporterHost != null ) {
                ActiveProxyClient client = activeDirectConnectServerSocketService.getClient( transporterHost.getRuntimeInfo().getUuid() );
                if ( client != null ) {
                    client.doAuthenticated();
                }
            }
        }
    }
    
    /**
     * The upgrade runs only for outdated transporters. It is asynchronous and system-initiated,
     * and it is skipped if the lock can't be taken. Any exception is only logged, so the
     * reconnection saved just before stands.
     */
    private void upgradeReconnectedTransporterIfOutdated( TransporterHost transporterHost ) {
        try {
            if ( !transporterHost.isOutdated() ) {
                return;
            }
            alerter.l7info( "service.active.dc.re.accept.upgrade.outdated", transporterHost.getName() );
            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                    .setTransporterHost( transporterHost )
                    .setUpgradeMode( DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED );
            discoverRequest.setAsync( true )
                    .setSkipOnLockFail( true )
                    .setInitiator( AbstractRequest.INITIATOR.SYSTEM );
            discoverRequest.setUseKeyForTransporter( transporterService.isPresharedKeyEnabled() );
            discoverRequest.setAcceptAllCertificateForTransporter( transporterService.isAllowAnyCertificate() );
            transporterService.discover( discoverRequest );
        } catch ( Exception e ) {
            alerter.error( e );
        }
    }
    
    /**
     * When a pending duplicate exists, it was found under this same client id. It is removed
     * synchronously, silently and without destroying it, and only if it is still unaccepted. After
     * that, the lost record takes the id. A failed removal throws before the id is moved.
     */
    private TransporterHost restoreLostUuid( String clientId, TransporterHost pendingDuplicate ) throws Exception { // Moves the client UUID to a transporter that lost it, removing a pending duplicate
        TransporterHost lost = findTransporterWithLostUuid( clientId );
        if ( lost == null ) {
            return null;
        }
        if ( pendingDuplicate != null ) {
            RemoveTransporterRequest removeRequest = new RemoveTransporterRequest().setInstance( pendingDuplicate )
                    .setRequireUnacceptedActiveDirectConnect( true )
                    .setDestroy( false );
            removeRequest.setAsync( false );
            removeRequest.setSilent( true );
            transporterService.remove( removeRequest );
            alerter.l7info( Options.prefixedBy( pendingDuplicate ), "service.active.dc.duplicate.removed", clientId, pendingDuplicate.getName(), lost.getName() );
        }
        // The client id becomes the UUID of the lost record, so later lookups by this id find it.
        lost.getRuntimeInfo().setUuid( clientId );
        TransporterHost restored = gr.save( lost );
        alerter.l7info( Options.prefixedBy( restored ), "service.active.dc.uuid.restored", clientId, restored.getName() );
        return restored;
    }
    
    /**
     * Discovery runs asynchronously with no upgrade. The restored transporter is also set as its
     * own proxy host, and any error is only logged.
     */
    private void discoverRestoredTransporter( TransporterHost transporterHost ) {
        try {
            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                    .setTransporterHost( transporterHost )
                    .setUpgradeMode( DiscoverTransporterRequest.UPGRADE_MODE.NONE );
            discoverRequest.setAsync( true );
            discoverRequest.setProxyTransporterHost( transporterHost );
            discoverRequest.setUseKeyForTransporter( transporterService.isPresharedKeyEnabled() );
            transporterService.discover( discoverRequest );
        } catch ( Throwable t ) {
            alerter.error( t );
        }
    }
    
    private void logWhitelistResult( boolean isIpValid, String clientId, String hostname ) {
        if ( isIpValid ) {
            alerter.l7info( "service.active.dc.auth.ip.whiltelist.ok", clientId, hostname );
        } else {
            alerter.l7warn( "service.active.dc.auth.ip.whiltelist.not.ok", clientId, hostname );
        }
    }
    
    private void logPasscodeResult( boolean isPasscodeValid, String clientId, String hostname ) {
        if ( isPasscodeValid ) {
            alerter.l7info( "service.active.dc.auth.passcode.ok", clientId, hostname );
        } else {
            alerter.l7warn( "service.active.dc.auth.passcode.not.ok", clientId, hostname );
        }
    }
    
    /**
     * Builds a PENDING active direct-connect request whose UUID is the client id and whose name
     * and host are the client hostname. The data port range defaults to 9448 through 10000 when
     * these settings are absent.
     */
    private AddTransporterRequest createAddTransporterRequest( ActiveProxyClient client ) {
        Integer rangeStart = userdataSettingsService.getIntegerValue( "transporter.range1Start", 9448 );
        Integer rangeEnd = userdataSettingsService.getIntegerValue( "transporter.range1End", 10000 );
        return new AddTransporterRequest()
                .setType( TransporterHost.TYPE.GENERIC )
                .setProxyTransporter( true )
                .setDirectConnectType( TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE )
                .setDirectConnectStatus( TransporterHost.DIRECT_CONNECT_STATUS.PENDING )
                .setUuid( client.getClientId() )
                .setName( client.getHostname() )
                .setDescription( Lang.get( "service.active.dc.client.title" ) )
                .setHost( client.getHostname() )
                .setInternalIp( selectUsableInternalIp( client.getInternalIp(), null ) ) // unroutable internal IPs are not persisted
                .setInternalPort( client.getInternalPort() )
                .setPort( client.getPort() )
                .setDataPortRangeStart( rangeStart )
                .setDataPortRangeEnd( rangeEnd )
                .setLoadFactor( 6 )
                .setAdditionalLoadFactor( 6 )
                .setPreventModification( false )
                .setMonitorAddressChanges( false )
                .setFirewalled( false )
                .setLocal( false )
                .setLoggingLevel( TransporterHost.LOGGING_LEVEL.AUTO )
                .setDisableDebugLoggingDate( null )
                .setTransporterVersion( client.getTransporterVersion() );
    }
    
    /**
     * The candidate is trimmed only when it is accepted. A rejected candidate returns the fallback
     * unchanged, which may be null.
     */
    static String selectUsableInternalIp( String candidate, String fallback ) {  // Replaces an unroutable internal IP with the fallback
        return NetUtils.isRoutableUnicastIp( candidate ) ? candidate.trim() : fallback;
    }
    
    /**
     * When the whitelist setting is off, every hostname passes. When it is on with no entries,
     * every hostname fails. Otherwise the hostname is resolved with InetAddress.getByName and its
     * textual address is matched. A failure such as an unresolvable hostname is logged and
     * rethrown wrapped, so the callback drops the connection.
     */
    private boolean validateIpWhitelist( String hostname ) throws ActiveDirectConnectServiceException {
        try {
            boolean isAllowConnectionFromIpList = settingsService.getBooleanValue( "system.allow.connections.only.from.ips", false );
            /*
             * If system setting is set to this mode, then only the IP addresses in the IP address whitelist are allowed to connect.
             */
            if ( !isAllowConnectionFromIpList ) {
                return true; // ip validation falls through and is OK; no whitelist configured to restrict
            }
            List<IpAccessControl> ipAccessControlList = gr.getAll( IpAccessControl.class );
            if ( ipAccessControlList.isEmpty() ) {
                return false; // no whitelist entries; validation fails and nothing else happens
            }
            InetAddress clientAddress = InetAddress.getByName( hostname );
            String ipAddress = clientAddress.getHostAddress();
            return isAllowed( ipAddress, ipAccessControlList );
        } catch ( Throwable t ) {
            alerter.error( t );
            throw new ActiveDirectConnectServiceException( t );
        }
    }
    
    public static boolean isAllowed( String ip, List<IpAccessControl> rules ) {
        for ( IpAccessControl rule : rules ) {
            String ipAddress = rule.getIpAddress();
            String ipPattern = rule.getIpPattern();
            // Check exact IP
            if ( ipAddress != null && !ipAddress.isEmpty() && ip.equals( ipAddress.trim() ) ) {
                return true;
            }
            // Check IP pattern
            if ( ipPattern != null && !ipPattern.isEmpty() && NetworkUtils.matchesPattern( ip, ipPattern ) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The passcode arrives Base64-encoded and is decoded as UTF-8. Malformed Base64 throws, and
     * the error is logged and rethrown wrapped. An empty passcode fails without any lookup.
     */
    private boolean validatePasscode( String passcode, String tenantUuid ) throws ActiveDirectConnectServiceException {
        try {
            if ( StringUtils.isEmpty( passcode ) ) {
                return false;
            }
            String decodedPasscode = new String( Base64.getDecoder().decode( passcode ), StandardCharsets.UTF_8 );
            // The query runs as master and filters by tenant explicitly, so the same check covers
            // master and tenant clients.
            boolean isPasscodeValid = (Boolean) new RunAsClosure() {   // Run as master
                @Override
                public <T> T execute() throws Exception {
                    List<Long> dcRoleIds = gr.getMultipleByAttribute( Role.class, null, "isActiveDirectConnect", true ).stream()
                            .map( Role::getId )
                            .collect( Collectors.toList() );
                    // With no direct-connect roles defined, no user can match, so the user query
                    // is skipped.
                    if ( dcRoleIds.isEmpty() ) {
                        return (T) Boolean.FALSE;
                    }
                    List<FilterCriterion> cris = new ArrayList<>();
                    cris.add( FilterCriterion.create( "state", FilterCriterion.TYPE.EQ, User.STATE.ENABLED ) );
                    cris.add( FilterCriterion.create( "isDeleted", FilterCriterion.TYPE.EQ, false ) );
                    cris.add( FilterCriterion.create( "role.id", FilterCriterion.TYPE.IN, dcRoleIds ) );
                    cris.add( FilterCriterion.create( "activeDcAppPassword", FilterCriterion.TYPE.EQ, decodedPasscode ) );
                    // For the master tenant, only users with no tenant qualify. For any other
                    // tenant, the user's tenant must be set and equal to the tenant loaded by this
                    // UUID.
                    if ( MultitenancyInfoService.isMasterTenant( tenantUuid ) ) {
                        cris.add( FilterCriterion.create( "tenant", FilterCriterion.TYPE.NULL ) );
                    } else {
                        Tenant tenant = gr.getByUuid( Tenant.class, tenantUuid );
                        cris.add( FilterCriterion.create( "tenant", FilterCriterion.TYPE.NOT_NULL ) );
                        cris.add( FilterCriterion.create( "tenant", FilterCriterion.TYPE.EQ, tenant ) );
                    }
                    List<User> userList = gr.getList( User.class, Filter.create( cris ) ).getList();
                    // One enabled, non-deleted user in a direct-connect role whose app password
                    // equals the decoded passcode is enough to pass.
                    return !userList.isEmpty() ? (T) Boolean.TRUE : (T) Boolean.FALSE;
                }
            }.runAsMaster();
            return isPasscodeValid;
        } catch ( Throwable t ) {
            alerter.error( t );
            throw new ActiveDirectConnectServiceException( t );
        }
    }
    
}
