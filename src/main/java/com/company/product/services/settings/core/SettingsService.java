package com.company.product.services.settings.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.core.events.SensitiveSettingChangedEvent;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.hibernate.encryption.DatabaseEncryptionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The settings of the current tenant, stored by name in the Settings table. A setting whose name starts with "user." belongs to the
 * current user. Settings that hold credentials are stored encrypted. A setting that is not stored has the default that
 * {@link SettingsConstants} gives it, or none.
 */
@Service("SettingsService")
public class SettingsService implements TenantLifecycleAware {

	private static final String USER_PREFIX = "user.";

	private static final Map<String, SettingMetadata> METADATA = new HashMap<>();

	static {
		Stream.of(SettingsConstants.defaultSettings, SettingsConstants.defaultExpertSettings, SettingsConstants.defaultUserSettings)
				.flatMap(List::stream)
				.forEach(metadata -> METADATA.putIfAbsent(metadata.getName(), metadata));
	}

	@Autowired
	private GenericResolver gr;

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	@Lazy
	private EventService eventService;

	// --- reading

	/**
	 * The value of the setting, or its default when it is not stored.
	 */
	public String getValue(String name) throws SettingServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@SuppressWarnings("unchecked")
				@Override
				public <T> T execute() throws EncryptionException {
					return (T) read(name);
				}
			});
		} catch (Exception e) {
			throw new SettingServiceException(e);
		}
	}

	/**
	 * The values of the settings, in the order of the names.
	 */
	public List<String> getValues(String... names) throws SettingServiceException {
		List<String> values = new ArrayList<>(names.length);
		for (String name : names) {
			values.add(getValue(name));
		}
		return values;
	}

	private String valueOr(String name, String defaultValue) {
		try {
			String value = getValue(name);
			return value == null ? defaultValue : value;
		} catch (SettingServiceException e) {
			return defaultValue;
		}
	}

	public String getStringValue(String name, String defaultValue) {
		return valueOr(name, defaultValue);
	}

	/**
	 * The value as a boolean; the default when the setting has no value or cannot be read.
	 */
	public Boolean getBooleanValue(String name, Boolean defaultValue) {
		String value = valueOr(name, null);
		return value == null || value.isBlank() ? defaultValue : Boolean.valueOf(value.trim());
	}

	public Integer getIntegerValue(String name) {
		return getIntegerValue(name, null);
	}

	/**
	 * The value as an integer; the default when the setting has no value, cannot be read or is not a number.
	 */
	public Integer getIntegerValue(String name, Integer defaultValue) {
		String value = valueOr(name, null);
		try {
			return value == null || value.isBlank() ? defaultValue : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public Long getLongValue(String name) {
		return getLongValue(name, null);
	}

	/**
	 * The value as a long; the default when the setting has no value, cannot be read or is not a number.
	 */
	public Long getLongValue(String name, Long defaultValue) {
		String value = valueOr(name, null);
		try {
			return value == null || value.isBlank() ? defaultValue : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The value as a constant of the enum; the default when the setting has no value, cannot be read or names no constant.
	 */
	public <E extends Enum<E>> E getEnumValue(String name, E defaultValue, Class<E> type) {
		String value = valueOr(name, null);
		try {
			return value == null || value.isBlank() ? defaultValue : Enum.valueOf(type, value.trim());
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	// --- writing

	/**
	 * Stores the value (null removes it), and tells the listeners of the change.
	 */
	public void setValue(String name, String value) throws SettingServiceException {
		write(new String[] { name, value }, true);
	}

	/**
	 * Stores the value without telling the listeners.
	 */
	public void setValueSilent(String name, String value) throws SettingServiceException {
		write(new String[] { name, value }, false);
	}

	/**
	 * Stores the settings given in turn, name and value, in one transaction, and tells the listeners of each change.
	 */
	public void setValues(String... namesAndValues) throws SettingServiceException {
		if (namesAndValues.length % 2 != 0) {
			throw new SettingServiceException("Settings must come as names and values: " + Arrays.toString(namesAndValues));
		}
		write(namesAndValues, true);
	}

	private void write(String[] namesAndValues, boolean notify) throws SettingServiceException {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			SettingMetadata metadata = METADATA.get(namesAndValues[i]);
			if (metadata != null && metadata.getWriteRule() != null) {
				metadata.getWriteRule().check(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		Map<String, String> oldValues = new HashMap<>();
		try {
			gr.write(() -> {
				for (int i = 0; i < namesAndValues.length; i += 2) {
					oldValues.put(namesAndValues[i], read(namesAndValues[i]));
					store(namesAndValues[i], namesAndValues[i + 1]);
				}
			});
		} catch (Exception e) {
			throw new SettingServiceException(e);
		}
		if (notify) {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				String name = namesAndValues[i];
				String value = namesAndValues[i + 1];
				if (!Objects.equals(oldValues.get(name), value)) {
					if (isSecret(name)) {
						eventService.eventInfo(EventConstants.SOURCE.SETTINGS, new SensitiveSettingChangedEvent(name, value));
					} else {
						eventService.eventInfo(EventConstants.SOURCE.SETTINGS, new SettingChangedEvent(name, oldValues.get(name), value));
					}
				}
			}
		}
	}

	// --- storage

	private static boolean isSecret(String name) {
		SettingMetadata metadata = METADATA.get(name);
		return metadata != null && metadata.isClearOnForget();
	}

	private static Long ownerOf(String name) {
		return name.startsWith(USER_PREFIX) ? BasicAccountInfo.createCurrent().getUserId() : null;
	}

	private String read(String name) throws EncryptionException {
		Long owner = ownerOf(name);
		NativeQuery<?> query = sessionFactory.getCurrentSession()
				.createNativeQuery("select Value from Settings where Name = :name and " + (owner == null ? "OwnerId is null" : "OwnerId = :owner"))
				.addScalar("Value", StringType.INSTANCE)
				.setParameter("name", name);
		if (owner != null) {
			query.setParameter("owner", owner);
		}
		List<?> rows = query.list();
		if (rows.isEmpty()) {
			SettingMetadata metadata = METADATA.get(name);
			return metadata == null ? null : metadata.getDefaultValue();
		}
		String value = (String) rows.get(0);
		return value != null && isSecret(name) ? DatabaseEncryptionUtils.decryptToString(Base64.decodeBase64(value)) : value;
	}

	private void store(String name, String value) throws EncryptionException {
		Long owner = ownerOf(name);
		String ownerClause = owner == null ? "OwnerId is null" : "OwnerId = :owner";
		NativeQuery<?> delete = sessionFactory.getCurrentSession()
				.createNativeQuery("delete from Settings where Name = :name and " + ownerClause)
				.setParameter("name", name);
		if (owner != null) {
			delete.setParameter("owner", owner);
		}
		delete.executeUpdate();
		if (value == null) {
			return;
		}
		String stored = isSecret(name) ? Base64.encodeBase64String(DatabaseEncryptionUtils.encryptToBytes(value)) : value;
		sessionFactory.getCurrentSession()
				.createNativeQuery("insert into Settings (Name, Value, OwnerId) values (:name, :value, :owner)")
				.setParameter("name", name)
				.setParameter("value", stored)
				.setParameter("owner", owner, LongType.INSTANCE)
				.executeUpdate();
	}
}
