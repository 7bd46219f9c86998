package com.company.product.api.services.sslcertificate;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.sslcertificate.dto.InstallStateDto;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;

import java.io.File;

/**
 * Remote API of the web UI SSL certificate.
 */
public interface SSLCertificateManagement {

    SSLCertificateDto getCurrentCertificate() throws SSLCertificateManagementException;

    SSLCertificateDto getCurrentIntermediateCertificate() throws SSLCertificateManagementException;

    void installNewCertificate(String privateKeyPassword, File[] files, String queueCertificateType) throws SSLCertificateManagementException;

    OperationCheckResponseDto canInstallNewCertificate() throws SSLCertificateManagementException;

    void dismissState() throws SSLCertificateManagementException;

    InstallStateDto getInstallState();

    void updateQueueCertificateType(String type);

    InstallStateDto getInstallQueueState();

    void dismissQueueState() throws SSLCertificateManagementException;

    SSLCertificateDto getQueueCertificateInfo() throws SSLCertificateManagementException;

    String getQueueCertificateType() throws SSLCertificateManagementException;
}
