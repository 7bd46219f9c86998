package com.company.product.utils.hibernate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.hibernate.Session;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;

/**
 * Helpers for Hibernate sessions.
 */
public final class HibernateUtils {

	private HibernateUtils() {
	}

	/**
	 * The JDBC connection of the session, in its transaction.
	 */
	public static Connection getConnection(Session session) {
		return ((SessionImplementor) session).getJdbcCoordinator().getLogicalConnection().getPhysicalConnection();
	}

	/**
	 * Whether the connection is to a PostgreSQL database.
	 */
	public static boolean isPostgres(Connection connection) throws SQLException {
		String productName = connection.getMetaData().getDatabaseProductName();
		return productName != null && productName.toLowerCase().contains("postgres");
	}

	/**
	 * Runs the work in the session with the undo log of an H2 database turned off meanwhile, for large writes; on other databases, just
	 * runs it.
	 */
	public static <T> T runWithoutH2UndoLog(Session session, Supplier<T> work) {
		boolean h2 = ((SessionFactoryImplementor) session.getSessionFactory()).getJdbcServices().getDialect().getClass().getSimpleName().startsWith("H2");
		if (h2) {
			session.createNativeQuery("SET UNDO_LOG 0").executeUpdate();
		}
		try {
			return work.get();
		} finally {
			if (h2) {
				session.createNativeQuery("SET UNDO_LOG 1").executeUpdate();
			}
		}
	}
}
