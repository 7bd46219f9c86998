package com.company.product.api.services.maintenance;

import com.company.product.api.services.maintenance.dto.CreateExportBundleCommand;
import com.company.product.api.services.maintenance.dto.EstimationDto;
import com.company.product.api.services.maintenance.dto.ExportStateDto;
import com.company.product.api.services.maintenance.dto.ImportStateDto;
import com.company.product.api.services.maintenance.dto.StartImportRequest;

import java.io.File;

/**
 * Remote API of maintenance.
 */
public interface MaintenanceManagement {

    ExportStateDto getExportState();

    ImportStateDto getImportState();

    EstimationDto estimateExportSize() throws MaintenanceManagementException;

    File createExportBundle(CreateExportBundleCommand request) throws MaintenanceManagementException;

    File downloadExportBundle() throws MaintenanceManagementException;

    boolean checkAndUploadExportBundle(File file) throws MaintenanceManagementException;

    void importDatabaseFromDump(String path) throws MaintenanceManagementException;

    void startImport(StartImportRequest request) throws MaintenanceManagementException;

    void dismissExport() throws MaintenanceManagementException;

    void dismissImport() throws MaintenanceManagementException;

    void forgetAllPasswords() throws MaintenanceManagementException;

    boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceManagementException;
}
