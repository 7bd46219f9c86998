/*
 * Requests discovery of all backup repositories. Lombok's @Data generates the accessors, and
 * @Accessors(chain = true) makes the setters return this. The defaults are a FULL discovery with
 * REFRESH as the fallback, and both boolean options are off.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors( chain = true )
public class DiscoverAllBackupRepositoryRequest extends AsyncSupportedRequest
{
    private DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType =
            DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL;
    private DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType =
            DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH;

    private boolean skipOnTransporterBusyWithJob = false;
    private boolean clearOutOfSpaceOnSuccess = false;

    /**
     * The cast is needed because setAsync and setSkipOnLockFail are inherited, and their return
     * type is not this subclass. Without the cast, the result could not be returned as
     * DiscoverAllBackupRepositoryRequest.
     */
    public static DiscoverAllBackupRepositoryRequest buildAsyncIgnoreLocks()
    {
        return ( DiscoverAllBackupRepositoryRequest ) new DiscoverAllBackupRepositoryRequest()
                .setAsync( true )
                .setSkipOnLockFail( true );
    }

    /**
     * Same as the async builder, but it sets async to false. The discovery types keep their FULL
     * and REFRESH defaults.
     */
    public static DiscoverAllBackupRepositoryRequest buildSyncIgnoreLocks()
    {
        return ( DiscoverAllBackupRepositoryRequest ) new DiscoverAllBackupRepositoryRequest()
                .setAsync( false )
                .setSkipOnLockFail( true );
    }
}
