/*
 * Requests discovery of one backup repository and defines the DISCOVERY_TYPE enum, which
 * DiscoverAllBackupRepositoryRequest also uses. Lombok generates chained accessors. The four
 * static factories cover each pairing of discovery type with sync or async, and each of them goes
 * through build. As a result, every factory-made request is silent and set to skip on lock
 * failure.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors( chain = true )
public class DiscoverBackupRepositoryRequest extends AsyncSupportedRequest
{
    private BackupRepository br;

    private DISCOVERY_TYPE discoveryType = DISCOVERY_TYPE.FULL;
    private DISCOVERY_TYPE discoveryFallbackType = DISCOVERY_TYPE.REFRESH;

    /**
     * All three options start as false, and the factories leave them untouched.
     */
    private boolean ignoreDetached = false;
    private boolean ignoreAzurePageBlobRepositoryAlarm = false;
    private boolean clearOutOfSpaceOnSuccess = false;

    public static DiscoverBackupRepositoryRequest buildSilentAsyncRefresh( BackupRepository br )
    {
        return build( br, DISCOVERY_TYPE.REFRESH, true );
    }

    public static DiscoverBackupRepositoryRequest buildSilentSyncRefresh( BackupRepository br )
    {
        return build( br, DISCOVERY_TYPE.REFRESH, false );
    }

    public static DiscoverBackupRepositoryRequest buildSilentAsyncFull( BackupRepository br )
    {
        return build( br, DISCOVERY_TYPE.FULL, true );
    }

    public static DiscoverBackupRepositoryRequest buildSilentSyncFull( BackupRepository br )
    {
        return build( br, DISCOVERY_TYPE.FULL, false );
    }

    /**
     * The Lombok setters are chained first because they return this subclass. The inherited
     * setters are called in a separate statement because their return type is not this subclass.
     * For example, buildSilentSyncFull(br) yields type FULL, fallback REFRESH, async false,
     * skipOnLockFail true and silent true.
     */
    private static DiscoverBackupRepositoryRequest build( BackupRepository br, DISCOVERY_TYPE discoveryType, boolean async )
    {
        DiscoverBackupRepositoryRequest request = new DiscoverBackupRepositoryRequest()
                .setBr( br )
                .setDiscoveryType( discoveryType );

        request.setAsync( async )
               .setSkipOnLockFail( true )
               .setSilent( true );

        return request;
    }

    public enum DISCOVERY_TYPE
    {
        FULL, REFRESH
    }
}
