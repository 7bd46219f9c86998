package com.company.product.api.services.externaldatabase;

import com.company.product.api.services.externaldatabase.dto.CheckTargetDatabaseRequestDto;
import com.company.product.api.services.externaldatabase.dto.CheckTargetDatabaseResponseDto;
import com.company.product.api.services.externaldatabase.dto.DatabaseSettingsDto;
import com.company.product.api.services.externaldatabase.dto.SwitchDatabaseStateDto;
import com.company.product.api.services.externaldatabase.dto.TestConnectionRequestDto;
import com.company.product.api.services.externaldatabase.dto.TestConnectionResultDto;

/**
 * Remote API of external database.
 */
public interface ExternalDatabaseManagement {

    boolean checkDatabaseConnection();

    TestConnectionResultDto testConnection(TestConnectionRequestDto request) throws ExternalDatabaseManagementException;

    SwitchDatabaseStateDto getState();

    void logOutAllUser() throws ExternalDatabaseManagementException;

    CheckTargetDatabaseResponseDto checkTargetDatabase(CheckTargetDatabaseRequestDto call) throws ExternalDatabaseManagementException;

    void applyDatabaseSettings(DatabaseSettingsDto dto) throws ExternalDatabaseManagementException;

    DatabaseSettingsDto getDatabaseSettings() throws ExternalDatabaseManagementException;
}
