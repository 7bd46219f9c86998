package com.company.product.api.services.directconnect.active;

import com.company.product.api.services.directconnect.active.dto.ActiveDirectConnectPayloadRequestDto;

import java.io.File;

/**
 * Remote API of the active Direct Connect.
 */
public interface ActiveDirectConnectManagement {

    String prepareDownload(ActiveDirectConnectPayloadRequestDto requestDto, boolean isWindowsOs) throws ActiveDirectConnectException;

    Integer getListeningPort() throws ActiveDirectConnectException;

    File download(String installerFilePath) throws ActiveDirectConnectException;

    void restart() throws ActiveDirectConnectException;
}
