package com.company.product.api.plugin.factory.services.notification;

/**
 * A notification built by a {@link PluginEventListener}, with the product event behind it.
 */
public interface PluginEventHolder {

	NotificationService.ID getId();

	/**
	 * The identifier the plugin raised, when the product mapped it to another one; null otherwise.
	 */
	NotificationService.ID getOriginalId();

	NotificationService.SEVERITY getSeverity();

	Object getInstance();

	Object getPersistedInstance();

	void setPersistedInstance(Object persistedEvent);

	void post();
}
