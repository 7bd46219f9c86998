package com.company.product.api.plugin.factory.services.notification.hints;

/**
 * A detail attached to a notification: a text, a number, a job role, a connection or a tape
 * device.
 */
public interface Hint {
}
