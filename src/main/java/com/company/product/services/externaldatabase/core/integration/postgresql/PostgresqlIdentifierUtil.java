package com.company.product.services.externaldatabase.core.integration.postgresql;

import com.company.product.services.i18n.Lang;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * PostgreSQL identifier helpers. Includes:
 * <ul>
 *   <li>{@link #quoteIdentifier(String)} — PostgreSQL identifier
 *       quoting (doubles inner {@code "}, rejects {@code \u0000}).
 *   <li>{@link #validateIdentifier(String)} — bytes-UTF-8 max 63, rejects
 *       NUL / {@code \n} / {@code \r}.
 * </ul>
 */
final class PostgresqlIdentifierUtil {
	/** Hard PostgreSQL identifier byte limit (enforced as UTF-8 bytes). */
	static final int IDENTIFIER_MAX_LENGTH = 63;

	/**
	 * Bytes reserved for the tenant suffix in multitenant mode.
	 */
	static final int TENANT_SUFFIX_LENGTH = 37;

	private PostgresqlIdentifierUtil() {
	}

	static int utf8Length(String s) {
		return s.getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * Returns the PostgreSQL double-quoted form of {@code identifier}:
	 * <ul>
	 *   <li>identifier is wrapped by {@code "..."}</li>
	 *   <li>inner {@code "} is escaped as {@code ""}</li>
	 * </ul>
	 *
	 * <p>Rejects {@code null} and any NUL byte ({@code \u0000}).
	 *
	 * @throws SQLException with a localized message when {@code identifier}
	 *                      is null or contains a NUL byte.
	 */
	static String quoteIdentifier(String identifier) throws SQLException {
		if (identifier == null) {
			throw new SQLException(Lang.get("services.externaldatabase.postgresql.identifier.null"));
		}
		if (identifier.indexOf(0) >= 0) {
			throw new SQLException(Lang.get("services.externaldatabase.postgresql.identifier.nul_byte"));
		}
		StringBuilder sb = new StringBuilder(identifier.length() + 2);
		sb.append('"');
		for (int i = 0; i < identifier.length(); i++) {
			char c = identifier.charAt(i);
			if (c == '"') {
				sb.append('"').append('"');
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
		return sb.toString();
	}

	/**
	 * Validates a PostgreSQL identifier. Rules:
	 * <ul>
	 *   <li>null / empty → invalid</li>
	 *   <li>no NUL byte ({@code \u0000})</li>
	 *   <li>no {@code \n} or {@code \r}</li>
	 *   <li>length in UTF-8 bytes &lt;= {@link #IDENTIFIER_MAX_LENGTH}</li>
	 * </ul>
	 *
	 * @throws SQLException with a localized message naming the rule.
	 */
	static void validateIdentifier(String identifier) throws SQLException {
		if (identifier == null) {
			throw new SQLException(Lang.get("services.externaldatabase.postgresql.identifier.null"));
		}
		if (identifier.isEmpty()) {
			throw new SQLException(Lang.get("services.externaldatabase.postgresql.identifier.empty"));
		}
		if (identifier.indexOf(0) >= 0) {
			throw new SQLException(Lang.get("services.externaldatabase.postgresql.identifier.nul_byte"));
		}
		if (identifier.indexOf('\n') >= 0 || identifier.indexOf('\r') >= 0) {
			throw new SQLException(Lang.get("services.externaldatabase.postgresql.identifier.line_break"));
		}
		if (utf8Length(identifier) > IDENTIFIER_MAX_LENGTH) {
			throw new SQLException(Lang.get(
					"services.externaldatabase.postgresql.identifier.too_long",
					IDENTIFIER_MAX_LENGTH
					));
		}
	}

	/**
	 * Validates a configured (pre-encoding) PostgreSQL database name.
	 * The name must be a valid identifier; in multitenant mode it must also
	 * leave room for {@link #TENANT_SUFFIX_LENGTH} bytes within
	 * {@link #IDENTIFIER_MAX_LENGTH}.
	 */
	static void validateConfiguredDatabaseName(String databaseName, boolean multitenancyEnabled) throws SQLException {
		validateIdentifier(databaseName);
		if (!multitenancyEnabled) {
			return;
		}

		int maxDataLength = IDENTIFIER_MAX_LENGTH - TENANT_SUFFIX_LENGTH;
		if (utf8Length(databaseName) > maxDataLength) {
			throw new SQLException(Lang.get(
					"services.externaldatabase.postgresql.database.name_too_long_mt",
					maxDataLength,
					TENANT_SUFFIX_LENGTH,
					IDENTIFIER_MAX_LENGTH
					));
		}
	}

	/**
	 * Validates a physical (post-encoding) PostgreSQL database name with the
	 * generic identifier check.
	 */
	static void validatePhysicalDatabaseName(String encodedDatabaseName) throws SQLException {
		validateIdentifier(encodedDatabaseName);
	}
}
