package com.company.product;

import com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong;

/**
 * Constants of the platform: the files of the web server's certificate, the ids of the built-in users and tenant, and the settings of the
 * database layer. Each certificate path is held in a one-element array, the path relative to the working directory.
 */
public final class PlatformConstants {

	private PlatformConstants() {
	}

	public static final String[] CERT_KEYSTORE = { "tomcat/cert/.keystore" };

	public static final String[] CERT_SERVER = { "tomcat/cert/server.crt" };

	public static final String[] CERT_SERVER_PRIVATE = { "tomcat/cert/server.key" };

	public static final String[] CERT_SERVER_CA = { "tomcat/cert/ca.crt" };

	/**
	 * The CA chain as the web server's configuration names it, relative to the web server's home.
	 */
	public static final String[] CERT_SERVER_CA_RELATIVE = { "cert/ca.crt" };

	/**
	 * The salt of the key that encrypts the secrets stored in the database.
	 */
	public static final byte[] DATABASE_ENCRYPTION_SALT = { 0x4e, 0x2a, 0x17, (byte) 0xc3, 0x5b, 0x60, (byte) 0x9d, 0x21 };

	/**
	 * How long, in seconds, a database counts as used by another running instance after that instance last marked it alive.
	 */
	public static final int DB_ALIVE_IN_SECONDS = 120;

	public static final Long DEFAULT_SYSTEM_USER_ID = 0L;

	public static final Long DEFAULT_ANONYMOUS_USER_ID = -1L;

	public static final Long MASTER_TENANT_ID = 1L;

	/**
	 * The Hibernate type that stores a date-time as its milliseconds.
	 */
	public static final Class<PersistentDateTimeAsMillisLong> HIBERNATE_DATETIME_TYPE_CLASS = PersistentDateTimeAsMillisLong.class;
}
