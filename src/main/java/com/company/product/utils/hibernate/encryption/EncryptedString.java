package com.company.product.utils.hibernate.encryption;

import com.company.product.utils.encryption.EncryptionException;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a text encrypted with the database password of the installation, as Base64 in a VARCHAR column.
 */
public class EncryptedString implements UserType {

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.VARCHAR };
	}

	@Override
	public Class<String> returnedClass() {
		return String.class;
	}

	@Override
	public boolean equals(Object x, Object y) {
		return Objects.equals(x, y);
	}

	@Override
	public int hashCode(Object x) {
		return Objects.hashCode(x);
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner) throws SQLException {
		String stored = rs.getString(names[0]);
		if (stored == null) {
			return null;
		}
		try {
			return DatabaseEncryptionUtils.decryptToString(Base64.getDecoder().decode(stored));
		} catch (EncryptionException | IllegalArgumentException e) {
			throw new HibernateException("Cannot decrypt the column " + names[0], e);
		}
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.VARCHAR);
			return;
		}
		try {
			st.setString(index, Base64.getEncoder().encodeToString(DatabaseEncryptionUtils.encryptToBytes((String) value)));
		} catch (EncryptionException e) {
			throw new HibernateException("Cannot encrypt a column value", e);
		}
	}

	@Override
	public Object deepCopy(Object value) {
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Object value) {
		return (Serializable) value;
	}

	@Override
	public Object assemble(Serializable cached, Object owner) {
		return cached;
	}

	@Override
	public Object replace(Object original, Object target, Object owner) {
		return original;
	}
}
