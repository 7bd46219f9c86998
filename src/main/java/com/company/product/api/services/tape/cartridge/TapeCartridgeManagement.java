package com.company.product.api.services.tape.cartridge;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.cartridge.call.ListTapeCartridgeRequest;
import com.company.product.api.services.tape.cartridge.call.ListTapeCartridgeResponse;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeUpdateDto;

import java.io.File;

/**
 * Remote API of tape cartridges.
 */
public interface TapeCartridgeManagement {

    ListTapeCartridgeResponse getCartridges(ListTapeCartridgeRequest listRequest) throws TapeCartridgeManagementException;

    TapeCartridgeDto getCartridge(long tapeCartridgeId) throws TapeCartridgeManagementException;

    void updateLastViewed(Long id) throws TapeCartridgeManagementException;

    void updateInfo(TapeCartridgeUpdateDto updateDto) throws TapeCartridgeManagementException;

    void scan(Long... ids) throws TapeCartridgeManagementException;

    void scanAllCartridgesUnknownBackupsIn() throws TapeCartridgeManagementException;

    void load(Long id, Integer driveIndex) throws TapeCartridgeManagementException;

    void unload(Long id, int toSlotIndex, ApiConstants.TAPE_SLOT_TYPE toSlotType) throws TapeCartridgeManagementException;

    void changeSlot(Long id, int toSlotIndex, ApiConstants.TAPE_SLOT_TYPE toSlotType) throws TapeCartridgeManagementException;

    void protect(boolean isProtect, Long... ids) throws TapeCartridgeManagementException;

    void retire(Long... ids) throws TapeCartridgeManagementException;

    void markAsFree(Long... ids) throws TapeCartridgeManagementException;

    void markAsCleaningTape(boolean isCleaningTape, Long... ids) throws TapeCartridgeManagementException;

    void erase(ApiConstants.TAPE_ERASE_TYPE type, Long... ids) throws TapeCartridgeManagementException;

    OperationCheckResponseDto canRemove(Long... ids) throws TapeCartridgeManagementException;

    OperationCheckResponseDto canErase(Long... ids) throws TapeCartridgeManagementException;

    OperationCheckResponseDto canMarkAsFree(Long... ids) throws TapeCartridgeManagementException;

    void remove(Long... ids) throws TapeCartridgeManagementException;

    void rename(Long id, String newName) throws TapeCartridgeManagementException;

    void cleanDrive(Long id, Integer toDriveIndex) throws TapeCartridgeManagementException;

    File createTapeReport(Integer clientTimeOffsetToUtc, Long... ids) throws TapeCartridgeManagementException;
}
