/*
 * Exposes licensing operations to remote API callers as a Spring service. Each public method
 * checks permissions and tenant context through its annotations, then delegates to
 * LicensingService, the MSP allocated-license service, the tenant license service or the settings
 * service, and maps the results into API DTOs. Read methods build snapshots from license info,
 * extended allocation info and usage counts. Write methods install licenses, switch on trial
 * modes, and record EULA agreement and the last-viewed time. Delegate failures are wrapped in
 * LicensingManagementException, so remote callers see one checked exception type.
 */
package com.company.product.services.licensing.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensedResourceUsageDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.msp.standalone.core.MspAllocatedLicenseService;
import com.company.product.services.msptenantdata.tenantlicense.core.TenantLicenseService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.HashUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean and bound to the LicensingManagement remoting action, so the methods
 * annotated with RemotingApiMethod are callable remotely under their Secured permissions.
 */
@Service
@RemotingApiAction(LicensingManagement.class)
public class LicensingFacade implements LicensingManagement
{
    /**
     * Core licensing backend; nearly every public method forwards its work here.
     */
    @Autowired
    private LicensingService licensingService;

    @Autowired
    private LicensingDtoService licensingDtoService;

    /**
     * Injected by the bean name SettingsService; it holds the EULA flags and the last-viewed
     * timestamp, read and written as plain strings.
     */
    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Tells whether an MSP allocated license is active or license information is restricted; it
     * gates the install and trial operations and fills the restriction flags in both snapshot
     * DTOs.
     */
    @Autowired
    private MspAllocatedLicenseService mspAllocatedLicenseService;

    /**
     * Only used for master tenants, to fetch the usage of remote tenants that draw on allocated
     * licenses.
     */
    @Autowired
    private TenantLicenseService tenantLicenseService;

    /**
     * Converts the property name string to the PROPERTY enum through DtoHelperService, and returns
     * defaultValue as decided by LicensingService.
     */
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured( "PERMISSION_VIEW_LICENSE_INFO" )
    public boolean canDo( String property, boolean defaultValue )
    {
        // Unlike the other methods this one has no try block, so any conversion or backend failure
        // reaches the caller unwrapped.
        return licensingService.canDo(
                DtoHelperService.convertTo( LicensingConstants.PROPERTY.class, property ), defaultValue );
    }

    @Override
    @RemotingApiMethod( isMasterTenantAllowed = true, isTenantAllowedInMasterContext = true )
    @Secured( { "PERMISSION_VIEW_LICENSE_INFO", "PERMISSION_USE_2FA_DURING_LOGIN" } )
    public LicensingStateDto getStateSnapshot() throws LicensingManagementException
    {
        try
        {
            LicensingStateDto response = new LicensingStateDto();

            // Read once and reused for both flags, so the two values come from the same check.
            boolean mspAllocatedLicenseActive = mspAllocatedLicenseService.isAllocatedLicenseActive();
            // Restriction is forced on whenever an allocated license is active. For example,
            // active=true with isLicenseInformationRestricted()=false still gives restricted=true;
            // only when both are false is it false.
            boolean mspLicenseInfoRestricted = mspAllocatedLicenseActive || mspAllocatedLicenseService.isLicenseInformationRestricted();
            LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
            // The salt is prepended to the serial before hashing, so a given serial always maps to
            // the same 128-hex-character SHA-512 identifier.
            final String salt = "SALT_PLACEHOLDER";
            // the serial is only exposed as a salted hash
            String identifier = HashUtils.calculate(salt + licenseInfo.getSerial(), HashUtils.TYPE.SHA512);
            response
                    .setInstalled( licenseInfo.isInstalled() )
                    .setIdentifier(identifier)
                    .setExpiresIn( licenseInfo.getExpiresIn() )
                    .setGracePeriodEndsIn( licenseInfo.getGracePeriodEndsIn() )
                    .setHasExpiration( licenseInfo.isHasExpiration() )
                    .setHasMaintenanceEnd( licenseInfo.isHasMaintenanceEnd() )
                    .setMaintenanceEndsIn( licenseInfo.getMaintenanceEndsIn() )
                    .setInvalidMed( licenseInfo.isInvalidMed() )
                    .setPerpetualWithSubscriptionLimitedMode( licenseInfo.isPerpetualWithSubscriptionLimitedMode() )
                    .setLimitedMode( licenseInfo.isLimitedMode() )
                    .setType( DtoHelperService.convertTo( LicensingConstants.TYPE.class, licenseInfo.getType() ) )
                    .setMspAllocatedLicenseActive( mspAllocatedLicenseActive )
                    .setMspLicenseInfoRestricted( mspLicenseInfoRestricted );

            // A second backend call adds allocated units per workload kind and the socket limits,
            // including their RTR variants, on top of the basic license info.
            ExtendedLicenseInfoResponse info = licensingService.getExtendedLicenseInfo();
            response
                    .setAllocated( info.getTotalAllocatedUnits() )
                    .setAllocatedEc2Instances( info.getTotalAllocatedEc2InstanceUnits() )
                    .setAllocatedPhysicalServers( info.getTotalAllocatedPhysicalServerUnits() )
                    .setAllocatedPhysicalWorkstations( info.getTotalAllocatedPhysicalWorkstationUnits() )
                    .setAllocatedOffice365Users( info.getTotalAllocatedOffice365UserUnits() )
                    .setAllocatedOracleDatabases( info.getTotalAllocatedOracleDatabaseUnits() )
                    .setAllocatedTotalNasSize( info.getTotalAllocatedNasSizeUnits() )
                    .setAllocatedTotalNasSizeSubscription( info.getTotalAllocatedNasSizeSubscriptionUnits() )
                    .setGlobalSocketLimit( info.getGlobalSocketLimit() )
                    .setGlobalSocketLimitForRtr( info.getGlobalSocketLimitForRtr() )
                    .setAllocatedForRtr( info.getTotalAllocatedUnitsForRtr() )
            ;

            // When the backend reports no property map, properties are left unset on the DTO
            // instead of being set to an empty map.
            if ( info.getLicenseProperties() != null )
            {
                final Map<LicensingConstants.PROPERTY, String> properties
                        = new HashMap<LicensingConstants.PROPERTY, String>( info.getLicenseProperties().size() );

                // The map is iterated through raw entries. Each key is cast to PROPERTY and each
                // value becomes its toString form, with null kept as null; a wrong key type would
                // fail the cast and be wrapped below.
                for ( Map.Entry me : info.getLicenseProperties().entrySet() )
                {
                    properties.put(
                            ( LicensingConstants.PROPERTY ) me.getKey(),
                            me.getValue() == null ? null : me.getValue().toString()
                    );
                }
                // Enum keys are turned into their name strings so the DTO carries a plain String
                // map.
                response.setProperties( convertLicenseProperties( properties ) );
            }

            return response;
        }
        catch ( Throwable t )
        {
            throw new LicensingManagementException( t );
        }
    }

    /**
     * Does nothing unless the must-agree setting is true, with false as the default. Only
     * Exception is wrapped here, not Throwable.
     */
    @RemotingApiMethod( isMasterTenantAllowed = true )
    public void agreeToEula() throws LicensingManagementException
    {
        boolean mustAgree = settingsService.getBooleanValue( "system.licensing.eula.must.agree", false );

        if ( mustAgree )
        {
            try
            {
                // The agreement is stored as the string true.
                settingsService.setValue( "system.licensing.eula.agreed", Boolean.TRUE.toString() );
            }
            catch ( Exception e )
            {
                throw new LicensingManagementException( e );
            }
        }
    }

    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured( "PERMISSION_VIEW_LICENSE_INFO" )
    public LicensedResourceUsageDto getResourceUsageInfo( @N Long excludedJobId ) throws LicensingManagementException
    {
        ValidationUtils.assertNullOrValidId( excludedJobId, "common.error.empty.value", new Object[] { "excludedJobId" } );
        try
        {
            ResourceUsageDetailsResponse res = licensingService.getResourceUsageDetails(
                    null,
                    excludedJobId );

            // The DTO constructor is positional, so these fourteen getters must keep this exact
            // order to land in the right fields.
            return new LicensedResourceUsageDto(
                    res.getUsedHosts(),
                    res.getUsedTenantHosts(),
                    res.getUsedHostsTotalInfo(),
                    res.getUsedVms(),
                    res.getUsedEc2Instances(),
                    res.getUsedPhysicalServers(),
                    res.getUsedPhysicalWorkstations(),
                    res.getUsedOffice365Users(),
                    res.getUsedOracleDatabases(),
                    res.getUsedTotalNasSize(),
                    res.getUsedHostsForRtr(),
                    res.getUsedTenantHostsForRtr(),
                    res.getUsedVmsForRtr(),
                    res.getUsedHostsTotalInfoForRtr() );
        }
        catch ( Throwable t )
        {
            throw new LicensingManagementException( t );
        }
    }

    @Override
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured( "PERMISSION_VIEW_LICENSE" )
    public LicenseInfoDto getLicenseInfo() throws LicensingManagementException
    {
        // Builds the full license view. toDto merges license info with the usage summary, then
        // master-tenant extras are layered on top.
        try
        {
            boolean mspAllocatedLicenseActive = mspAllocatedLicenseService.isAllocatedLicenseActive();
            boolean mspLicenseInfoRestricted = mspAllocatedLicenseActive || mspAllocatedLicenseService.isLicenseInformationRestricted();
            LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
            // This usage summary also feeds the workload total computed below, so it is fetched
            // once and shared.
            ResourceUsageSummaryResponse usageInfo = licensingService.getResourceUsageSummary( null );

            LicenseInfoDto licenseInfoDto = licensingDtoService.toDto( licenseInfo, usageInfo )
                    .setMspAllocatedLicenseActive( mspAllocatedLicenseActive )
                    .setMspLicenseInfoRestricted( mspLicenseInfoRestricted );

            // Any master tenant gets remote-tenant usage for workloads, VMs and sockets, each with
            // an RTR variant, whether or not multitenancy mode is on.
            if ( MultitenancyInfoService.isMasterTenant() )
            {
                final TenantLicenseService.AllocatedRemoteTenantUsage remoteUsage
                        = tenantLicenseService.getAllocatedRemoteTenantUsage();
                licenseInfoDto.setMspAllocatedRemoteTenantUsedWorkloads( remoteUsage.getUsedWorkloads() )
                        .setMspAllocatedRemoteTenantUsedVms( remoteUsage.getUsedVms() )
                        .setMspAllocatedRemoteTenantUsedSockets( remoteUsage.getUsedSockets() )
                        .setMspAllocatedRemoteTenantUsedWorkloadsForRtr( remoteUsage.getUsedWorkloadsForRtr() )
                        .setMspAllocatedRemoteTenantUsedVmsForRtr( remoteUsage.getUsedVmsForRtr() )
                        .setMspAllocatedRemoteTenantUsedSocketsForRtr( remoteUsage.getUsedSocketsForRtr() );
            }

            // The recalculation needs all three conditions: multitenancy on, master tenant and a
            // workload license. Otherwise the totals from toDto stand.
            if ( MultitenancyInfoService.isMultitenancyModeEnabled()
                    && MultitenancyInfoService.isMasterTenant()
                    && licensingService.isWorkloadLicense() )
            {
                // The master NAS split supplies both the NAS workload count and the used NAS bytes
                // that replace the values set by toDto.
                final LicensingService.MasterNasUsageSplit nas = licensingService.getMasterNasUsageSplit();
                // Non-NAS workloads are the sum of VMs, EC2 instances, physical servers and Oracle
                // databases plus the workstation count converted to workloads. For example, with
                // 10+2+3+1 and a conversion result of 2, this gives 18.
                int nonNasWorkloads = usageInfo.getVms()
                        + usageInfo.getEc2Instances()
                        + usageInfo.getPhysicalServers()
                        + usageInfo.getOracleDatabases()
                        + LicensingUtils.convertPhysicalWorkstationsToWorkloads( usageInfo.getPhysicalWorkstations() ).intValue();

                // The NAS workloads from the split are added. Continuing the example, 18 plus 5
                // NAS workloads sets the total used workloads to 23.
                licenseInfoDto.setTotalUsedWorkloads( nonNasWorkloads + nas.getWorkloads() )
                        .setUsedTotalNasSize( nas.getTbUsedBytes() )
                        .setUsedTotalNasSizeSubscription( nas.getTbUsedBytes() );
            }

            return licenseInfoDto;
        }
        catch ( Throwable t )
        {
            throw new LicensingManagementException( t );
        }
    }

    @Override
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured( "PERMISSION_VIEW_LICENSE" )
    public void updateLastViewed() throws LicensingManagementException
    {
        try
        {
            // Stores the current time as epoch milliseconds in string form.
            settingsService.setValue( "system.licensing.last.viewed.time", String.valueOf( DateTime.now().getMillis() ) );
        }
        catch ( Throwable t )
        {
            throw new LicensingManagementException( t );
        }
    }

    /**
     * Restricted to the master context and run as the master tenant, so installation affects the
     * master's license.
     */
    @RemotingApiMethod( isMasterTenantAllowed = true, isTenantAllowed = false )
    @RunAsMasterTenant
    @Secured( "PERMISSION_MANAGE_LICENSE" )
    public void installLicense( File file, boolean async ) throws LicensingManagementException
    {
        // Fails before touching the file when it is null.
        ValidationUtils.assertNotNull( file, "common.error.empty.value", new Object[] { "file" } );

        try
        {
            // The MSP check runs before the request is built. If it fails, the file is deleted
            // here, because the request's remove-when-done flag would never apply to a request
            // that is never sent.
            assertNoMspAllocatedLicense();
        }
        catch ( LicensingManagementException e )
        {
            FileUtils.deleteQuietly( file );
            // The original exception is rethrown as is, not wrapped a second time.
            throw e;
        }

        try
        {
            InstallLicenseRequest request = ( InstallLicenseRequest ) new InstallLicenseRequest()
                    .setLicenseFile( file )
                    .setRemoveFileWhenDone( true )
                    .setAsync( async );

            // With async set, the call may return before installation finishes; the flag is only
            // forwarded here.
            licensingService.installLicense( request );
        }
        catch ( Throwable t )
        {
            throw new LicensingManagementException( t );
        }
    }

    @RemotingApiMethod( isMasterTenantAllowed = true, isTenantAllowed = false )
    @RunAsMasterTenant
    @Secured( "PERMISSION_MANAGE_LICENSE" )
    public void tryFullFunctionality() throws LicensingManagementException
    {
        // Called outside the try block, so its localized exception reaches the caller directly
        // instead of being wrapped again.
        assertNoMspAllocatedLicense();
        try
        {
            licensingService.tryFullFunctionality();
        }
        catch ( Throwable t )
        {
            throw new LicensingManagementException( t );
        }
    }

    @RemotingApiMethod( isMasterTenantAllowed = true, isTenantAllowed = false )
    @RunAsMasterTenant
    @Secured( "PERMISSION_MANAGE_LICENSE" )
    public void tryAllFeatures() throws LicensingManagementException
    {
        // Same ordering as tryFullFunctionality: the MSP check throws its own message before any
        // backend work.
        assertNoMspAllocatedLicense();
        try
        {
            licensingService.tryAllFeatures();
        }
        catch ( Throwable t )
        {
            throw new LicensingManagementException( t );
        }
    }

    /**
     * A read-only check, but it requires the manage permission and runs as the master tenant, like
     * the trial actions.
     */
    @RemotingApiMethod( isMasterTenantAllowed = true, isTenantAllowed = false )
    @RunAsMasterTenant
    @Secured( "PERMISSION_MANAGE_LICENSE" )
    public boolean isTryAllFeaturesActivated() throws LicensingManagementException
    {
        try
        {
            return licensingService.isTryAllFeaturesActivated();
        }
        catch ( Throwable t )
        {
            throw new LicensingManagementException( t );
        }
    }

    /**
     * Needs both permissions listed; unlike the trial methods it does not set isTenantAllowed to
     * false.
     */
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @RunAsMasterTenant
    @Secured( { "PERMISSION_MANAGE_LICENSE", "PERMISSION_MANAGE_EXPERT_SETTINGS" } )
    public String getExpertLicensingReport() throws LicensingManagementException
    {
        try
        {
            return licensingService.getExpertLicensingReport();
        }
        catch ( Throwable t )
        {
            throw new LicensingManagementException( t );
        }
    }

    /**
     * Shared guard for the install and trial operations. The message is looked up in Lang with no
     * arguments.
     */
    private void assertNoMspAllocatedLicense() throws LicensingManagementException
    {
        if ( mspAllocatedLicenseService.isAllocatedLicenseActive() )
        {
            throw new LicensingManagementException( Lang.get( "services.licensing.try.all.features.msp.allocated", new Object[0] ) );
        }
    }

    /**
     * Keys become their enum name() strings and values are copied unchanged.
     */
    private Map<String, String> convertLicenseProperties( Map<LicensingConstants.PROPERTY, String> properties )
    {
        final Map<String, String> map;
        if ( properties == null || properties.isEmpty() )
        {
            // A null or empty input yields the shared immutable empty map, so callers must not add
            // to the result in that case.
            map = Collections.emptyMap();
        }
        else
        {
            // Pre-sized to the input size, with one entry per property.
            map = new HashMap<String, String>( properties.size() );
            for ( Map.Entry<LicensingConstants.PROPERTY, String> property : properties.entrySet() )
            {
                map.put( property.getKey().name(), property.getValue() );
            }
        }
        return map;
    }
}
