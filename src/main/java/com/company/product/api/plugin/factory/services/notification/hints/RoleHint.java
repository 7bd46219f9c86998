package com.company.product.api.plugin.factory.services.notification.hints;

import com.company.product.api.plugin.factory.services.notification.NotificationService.JOB_ROLE;

import lombok.Getter;

/**
 * Names the side of the job that a notification concerns.
 */
@Getter
public class RoleHint implements Hint {
	private final JOB_ROLE role;

	public RoleHint(JOB_ROLE role) {
		this.role = role;
	}

	public static RoleHint source() {
		return new RoleHint(JOB_ROLE.SOURCE);
	}

	public static RoleHint target() {
		return new RoleHint(JOB_ROLE.TARGET);
	}

	public static RoleHint sourceTransporter() {
		return new RoleHint(JOB_ROLE.SOURCE_TRANSPORTER);
	}

	public static RoleHint targetTransporter() {
		return new RoleHint(JOB_ROLE.TARGET_TRANSPORTER);
	}
}
