package com.company.product.api.services.multitenancy.call;

import com.company.product.api.services.multitenancy.dto.AssignedExistItemsDto;
import com.company.product.api.services.transporter.dto.InvalidTransporterPublicIpDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The outcome of validating a tenant before it is saved: the names of the items that failed, by
 * category.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ValidateTenantInfoDto {

    private long tenantDraftId;
    private final List<String> failedAssignedInventories = new ArrayList<>();
    private final List<String> failedUnAssignedInventories = new ArrayList<>();
    private final List<String> failedAssignedInventoryViaDirectConnect = new ArrayList<>();
    private final List<String> failedUnAssignedTransporters = new ArrayList<>();
    private final List<String> failedAssignedRepos = new ArrayList<>();
    private final List<String> failedUnassignedRepos = new ArrayList<>();
    private final List<String> failedNewUsers = new ArrayList<>();
    private final List<String> failedEditUsers = new ArrayList<>();
    private final List<String> failedLicenseAllocationValidation = new ArrayList<>();
    private final List<String> failedLicenseAllocationFields = new ArrayList<>();
    private final List<AssignedExistItemsDto> failedAssignedExistInventories = new ArrayList<>();
    private final List<TransporterHostDto> failedAssignedExistTransporters = new ArrayList<>();
    private final List<InvalidTransporterPublicIpDto> invalidTransporterPublicIps = new ArrayList<>();

    public void addFailedAssignedInventory(final String name) {
        failedAssignedInventories.add(name);
    }

    public void addFailedUnAssignedInventory(final String name) {
        failedUnAssignedInventories.add(name);
    }

    public void addFailedAssignedInventoryViaDirectConnect(final String name) {
        failedAssignedInventoryViaDirectConnect.add(name);
    }

    public void addFailedUnAssignedTransporter(final String name) {
        failedUnAssignedTransporters.add(name);
    }

    public void addFailedAssignedRepo(final String name) {
        failedAssignedRepos.add(name);
    }

    public void addFailedUnassignedRepo(final String name) {
        failedUnassignedRepos.add(name);
    }

    public void addFailedLicenseAllocationValidation(final String message) {
        failedLicenseAllocationValidation.add(message);
    }

    /**
     * Records a failed allocation with the name of the form field it concerns.
     */
    public void addFailedLicenseAllocationValidation(final String message, final String fieldName) {
        failedLicenseAllocationValidation.add(message);
        failedLicenseAllocationFields.add(fieldName);
    }

    public void addFailedAssignedExistInventory(final AssignedExistItemsDto item) {
        failedAssignedExistInventories.add(item);
    }

    public void addFailedAssignedExistTransporters(final TransporterHostDto transporter) {
        failedAssignedExistTransporters.add(transporter);
    }

    public void addInvalidTransporterPublicIps(final List<InvalidTransporterPublicIpDto> ips) {
        invalidTransporterPublicIps.addAll(ips);
    }

    public boolean hasError() {
        return !failedAssignedInventories.isEmpty() || !failedUnAssignedInventories.isEmpty()
                || !failedAssignedInventoryViaDirectConnect.isEmpty() || !failedUnAssignedTransporters.isEmpty()
                || !failedAssignedRepos.isEmpty() || !failedUnassignedRepos.isEmpty() || !failedNewUsers.isEmpty()
                || !failedEditUsers.isEmpty() || !failedLicenseAllocationValidation.isEmpty()
                || !failedAssignedExistInventories.isEmpty() || !failedAssignedExistTransporters.isEmpty()
                || !invalidTransporterPublicIps.isEmpty();
    }
}
