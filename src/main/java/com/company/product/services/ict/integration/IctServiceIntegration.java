/*
 * Contract that ICT integrations implement; DefaultIctServiceIntegration looks implementations up
 * by hypervisor type to run site recovery actions. Four methods must be implemented, while the
 * monitoring and ransomware exclusion runs have defaults.
 */
package com.company.product.services.ict.integration;

import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

public interface IctServiceIntegration {

  void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException;

  void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException;

  RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException;

  boolean isReplicationFromBackupJobTypeSupported();

  /**
   * The default does nothing, so an integration that does not override it quietly accepts
   * monitoring requests.
   */
  default void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException {

  }

  /**
   * Also a no-op by default, so an integration that does not override it ignores ransomware
   * exclusion requests.
   */
  default void runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest request) throws IctServiceException {

  }
}
