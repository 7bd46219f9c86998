package com.company.product.services.datasecurity.notification.core;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Security monitoring visual notification service integration.<br />
 *
 */
@Service
public class MonitoringVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {
  @Autowired
  private MonitoringNotificationDao monitoringNotificationDao;

  @Override
  public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
    try {
      // The error count is that of undismissed monitoring error alarms; a failed count is
      // passed on as an error.
      return new VisualNotificationStateResponse().setErrorCount(monitoringNotificationDao.countFailed());
    } catch (Throwable t) {
      // Wraps any failure so callers see only the declared exception type.
      throw new VisualNotificationServiceException(t);
    }
  }

  @Override
  public boolean isRelatedToConfiguration() {
    return false;
  }
}
