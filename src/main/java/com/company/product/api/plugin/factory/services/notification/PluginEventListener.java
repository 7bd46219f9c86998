package com.company.product.api.plugin.factory.services.notification;

import com.company.product.api.plugin.factory.services.notification.hints.Hint;

/**
 * Receives the notifications of a plugin: {@link #create} builds one, and the holder it returns is
 * then posted or dismissed.
 */
public interface PluginEventListener {

	PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints);

	PluginEventHolder create(NotificationService.ID id, Hint... hints);

	void post(PluginEventHolder holder);

	void dismiss(PluginEventHolder holder);
}
