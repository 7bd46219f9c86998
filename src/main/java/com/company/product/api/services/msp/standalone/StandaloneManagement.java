package com.company.product.api.services.msp.standalone;

import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.msp.dto.MspConnectResponse;
import com.company.product.api.services.msp.dto.MspInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;

/**
 * Remote API of the connection of a standalone tenant to its MSP.
 */
public interface StandaloneManagement {

    MspConnectResponse connect(MspConnectRequest request) throws MspManagementException;

    MspConnectResponse connectAndGetCertificate(MspConnectRequest request) throws MspManagementException;

    MspConnectResponse saveMspInfo(MspConnectRequest request) throws MspManagementException;

    void updateMspContactInfo(UpdateMspContactInfoDto request) throws MspManagementException;

    void updateAllowMspLicenseOverride(boolean allowMspLicenseOverride) throws MspManagementException;

    void notifyMspAllocatedLicenseChanged() throws MspManagementException;

    void notifySslCertificateChange() throws MspManagementException;

    void notifyTenantDisabled() throws MspManagementException;

    void notifyMspRestartListening(int port) throws MspManagementException;

    void notifyUserCredentialChange() throws MspManagementException;

    void removeMSP() throws MspManagementException;

    MspInfoDto getMspInfo() throws MspManagementException;

    MspConnectResponse addConnection() throws MspManagementException;

    void disconnect() throws MspManagementException;
}
