package com.company.product.api.plugin.factory.services.notification;

/**
 * Identifiers, severities and job roles of the notifications that plugins raise through a
 * {@link PluginEventListener}.
 */
public interface NotificationService {

	/**
	 * Notification identifiers; the product maps each one to its event.
	 */
	enum ID {
		becr002, becr004, becr007, bm012, bm013, bm014, bm015, bm016, bm017, bm018, bmr3, bmr4, bmr7, bmr8,
		bmr9, bmr10, bmr11, bmr12, bmr13, bmr14, bmr15, bmr16, bmr17, diff1, dtc001, empty, error1, error2,
		error4, error5, error6, error7, error8, error9, error10, error11, error12, error13, error14,
		error15, error16, error17, error18, error19, error20, error21, error23, error24, error25, error26,
		error27, error28, error29, error30, error31, error32, error33, error34, error35, error36, error37,
		error38, error40, error41, error42, error50, error52, error71, error72, error73, error75, error80,
		error81, error82, error85, error87, error90, error91, error92, error93, error98, error99, error100,
		error113, error121, error122, error123, error124, error125, error126, error127, error128, error129,
		error130, error131, error133, error134, error135, error139, error140, error141, error142, error143,
		error146, error147, error156, error157, error160, error161, error162, error163, error164, error165,
		error166, error167, error168, error169, error170, error171, error172, error173, error177, error184,
		error188, error190, error191, error194, error202, error213, error214, error215, error219, error224,
		error228, error233, error244, error252, error254, error268, error269, error270, error271, error272,
		error273, error274, error275, error276, error279, error284, error285, error287, error289, error291,
		error302, error313, error315, error316, error320, error324, error325, error327, error328, error329,
		error336, error346, error355, error360, error366, error369, error371, error383, error384, error385,
		error388, error390, error395, error396, error397, error398, error402, error405, error408, error409,
		error426, error427, error431, error452, error455, error480, error483, error531, error532, error555,
		error3011, ft2, ict2, ict24, ict26, ict29, ict32, ict47, joex15, joex122, joex124, joex129,
		joex141, joex145, novpn1, novpn2, novpn12, pm002, pm004, rtr7, rtr8, rtr10, rtr11, rtr12, rtr13,
		rtr14, rtr15, rtr17, rtr21, rtr27, rtr30, rtr32, rtr36, rtrf3, rtrf5, rtrf11, rtrf14
	}

	enum SEVERITY {
		ERROR, WARNING, INFO
	}

	/**
	 * The side of a job that a notification concerns.
	 */
	enum JOB_ROLE {
		SOURCE, TARGET, SOURCE_TRANSPORTER, TARGET_TRANSPORTER
	}
}
