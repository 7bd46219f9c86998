package com.company.product.api.services.scanserver;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.api.services.scanserver.dto.ScanServerDto;
import com.company.product.api.services.scanserver.dto.ScanServerShortDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableRequestDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableResponseDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remote API of scan servers.
 */
public interface ScanServerManagement {

    ListResponse<ScanServerShortDto> list(ListRequest request) throws ScanServerManagementException;

    ScanServerDto get(Long id) throws ScanServerManagementException;

    Long save(ScanServerDto scanServerDto) throws ScanServerManagementException;

    OperationCheckResponseDto canRemove(Long id) throws ScanServerManagementException;

    void remove(Long id) throws ScanServerManagementException;

    TestAntivirusAvailableResponseDto testAntivirusAvailable(TestAntivirusAvailableRequestDto requestDto) throws ScanServerManagementException;

    List<TestAntivirusAvailableResponseDto> testMalwareDetectionSettings(MalwareDetectionDto dto) throws ScanServerManagementException;

    boolean hasScanServers() throws ScanServerManagementException;
}
