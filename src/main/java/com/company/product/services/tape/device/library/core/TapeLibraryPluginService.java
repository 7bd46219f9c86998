/*
 * Builds plugin-side tape library service handles and request objects from stored tape library,
 * drive and slot entities. The two overridden factory methods load a library by id through the
 * resolver, fill a GetTapeLibraryServiceRequest from either its current or its desired settings,
 * and ask the plugin tape service for a library service. The public getPluginTapeLibraryService
 * overloads go through the inherited getService and wrap any failure in
 * TapeLibraryServiceException. The remaining methods turn drive and slot entities into plugin
 * identifiers and requests.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.TapeDevicePluginServiceCacheable;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.logging.Alerter;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TapeLibraryPluginService extends TapeDevicePluginServiceCacheable {

    //region Utils
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    //endregion

    //region Tape Services
    @Autowired
    private GenericResolver gr;
    /**
     * Gives access to the plugin tape service that hands out library service instances.
     */
    @Autowired
    private TapeService tapeService;
    /**
     * Supplies the drive path lists placed in the library identifier, for both current and desired
     * values.
     */
    @Autowired
    private TapeLibraryService tapeLibraryService;
    //endregion

    @Override
    protected com.company.product.api.plugin.features.tape.library.TapeLibraryService getSpecificService(Long deviceId) throws TapeServiceException {
        // Any Throwable raised while loading the library or building the request, Errors included,
        // is wrapped in TapeServiceException, so callers only handle that one checked type.
        try {
            TapeLibrary library = gr.get(TapeLibrary.class, deviceId);

            // Built from the library's current UUID and path, with drive paths taken from the
            // library service rather than read directly from the entity.
            PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(library.getUuid(), library.getPath(), tapeLibraryService.getDrivePathsForPluginService(library));

            GetTapeLibraryServiceRequest serviceRequest = new GetTapeLibraryServiceRequest();
            serviceRequest.setLibrary(libraryIdentifier);
            serviceRequest.setHostInfo(PluginDtoHelperService.toPluginType(gr, library.getAssignedTransporter()));
            serviceRequest.setBlockSize(library.getBlockSize());
            // The stored compression value is mapped onto the plugin's cartridge compression enum.
            serviceRequest.setCartridgeCompression(DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, library.getTapeCompression()));

            return tapeService.getPluginTapeService().getTapeLibraryService(serviceRequest);

        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }

    }

    @Override
    protected com.company.product.api.plugin.features.tape.library.TapeLibraryService getDesiredValueSpecificService(Long deviceId) throws TapeServiceException {
        try {
            TapeLibrary library = gr.get(TapeLibrary.class, deviceId);

            // The desired variant swaps in the desired UUID, path, drive paths, transporter and
            // compression, so a service can be built for settings that are not yet applied.
            PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(library.getUuidDesired(), library.getPathDesired(), tapeLibraryService.getDesiredDrivePaths(library));

            GetTapeLibraryServiceRequest serviceRequest = new GetTapeLibraryServiceRequest();
            serviceRequest.setLibrary(libraryIdentifier);
            serviceRequest.setHostInfo(PluginDtoHelperService.toPluginType(gr, library.getAssignedTransporterDesired()));
            // Block size has no desired counterpart, so the current value is sent here as well.
            serviceRequest.setBlockSize(library.getBlockSize());
            serviceRequest.setCartridgeCompression(DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, library.getCompressionDesired()));

            return tapeService.getPluginTapeService().getTapeLibraryService(serviceRequest);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }

    }

    /**
     * Same as calling the three-argument overload with desiredValue and isNew both false.
     */
    public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(Long deviceId) throws TapeLibraryServiceException {
        try {
            return (com.company.product.api.plugin.features.tape.library.TapeLibraryService) getService(deviceId, false, false);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Same as the three-argument overload with isNew false.
     */
    public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(Long deviceId, boolean desiredValue) throws TapeLibraryServiceException {
        try {
            return (com.company.product.api.plugin.features.tape.library.TapeLibraryService) getService(deviceId, desiredValue, false);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * The flags go to getService unchanged; a result that is not a library service fails the cast,
     * and that failure is wrapped like any other.
     */
    public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(Long deviceId, boolean desiredValue, boolean isNew) throws TapeLibraryServiceException {
        try {
            return (com.company.product.api.plugin.features.tape.library.TapeLibraryService) getService(deviceId, desiredValue, isNew);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * The drive's index travels with its UUID and path so the plugin can tell drives with the same
     * path apart.
     */
    public PluginTapeDriveIdentifier getPluginTapeDriveIdentifier(TapeLibraryDrive tapeLibraryDrive) {
        return new PluginTapeDriveIdentifier(tapeLibraryDrive.getUuid(), tapeLibraryDrive.getPath(), tapeLibraryDrive.getIndex());
    }

    /**
     * Each call generates a new random UUID for the cartridge, so two requests for the same drive
     * never share an id; a null preUuid is sent as an empty string, erase is always QUICK, and
     * compression and block size come from the library's current values, not the desired ones.
     */
    public InitializeCartridgeRequest createTapeInitiatingRequest(TapeLibrary library, TapeLibraryDrive drive, String preUuid) {
        return new InitializeCartridgeRequest(getPluginTapeDriveIdentifier(drive),
                UUID.randomUUID().toString(),
                (null == preUuid) ? "" : preUuid,
                TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK,
                DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, library.getTapeCompression()),
                library.getBlockSize());
    }

    /**
     * The plugin slot carries only the index and the slot type converted to the plugin enum.
     */
    public PluginTapeLibrarySlot getPluginTapeLibrarySlot(TapeLibrarySlot slot) {
        return new PluginTapeLibrarySlot(slot.getIndex(), DtoHelperService.convertTo(TapeConstants.TAPE_SLOT_TYPE.class, slot.getType()));
    }

    /**
     * Wraps the converted slot, so the request inherits the index and type mapping above.
     */
    public GetSlotInfoRequest getPluginGetSlotInfoRequest(TapeLibrarySlot slot) {
        return new GetSlotInfoRequest(getPluginTapeLibrarySlot(slot));
    }

}
