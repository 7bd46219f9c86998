package com.company.product.utils;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.hibernate.encryption.DatabaseEncryptionUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * Helpers shared by the product's services.
 */
public final class CommonUtils {

	private static final String DATABASE_ENCRYPTION_KEY = "database.encryption.key";
	private static final int MAX_PASSWORD_LENGTH = 128;

	private CommonUtils() {
	}

	/**
	 * Gives the encryption of database secrets the password kept, as Base64, in the settings of the installation; a new random one is
	 * made and kept on the first start.
	 */
	public static void setupDatabaseEncryptionPassword() {
		UserdataSettingsService settings = new UserdataSettingsServiceImpl();
		String key = settings.getValue(DATABASE_ENCRYPTION_KEY);
		if (key == null || key.isEmpty()) {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			key = Base64.getEncoder().encodeToString(Base64.getEncoder().encodeToString(random).getBytes(StandardCharsets.UTF_8));
			settings.addSetting(DATABASE_ENCRYPTION_KEY, key);
		}
		DatabaseEncryptionUtils.setPassword(new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8));
	}

	/**
	 * The first of the texts that is neither null nor empty, or null.
	 */
	public static String firstNonEmpty(String... texts) {
		for (String text : texts) {
			if (text != null && !text.isEmpty()) {
				return text;
			}
		}
		return null;
	}

	/**
	 * The class of the object, rather than of a proxy of it.
	 */
	public static Class<?> resolveClass(Object object) {
		return org.springframework.util.ClassUtils.getUserClass(Hibernate.getClass(object));
	}

	/**
	 * The discovery item that the item belongs to: the item itself, or its nearest ancestor that is one; null when none is.
	 */
	public static DiscoveryItem getDiscoveryItem(Hierarchical item) {
		Hierarchical current = item;
		while (current != null && !(current instanceof DiscoveryItem)) {
			current = current.getParent();
		}
		return (DiscoveryItem) current;
	}

	/**
	 * The credentials to log in to a host with: the private key, user name and password of a private key credential, else the user
	 * name and password.
	 */
	public static EntranceCredentials getEntranceCredentials(Credential credential) {
		if (CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(credential.getType())) {
			return new LinuxPkiCredentials(credential.getPrivateKey(), credential.getUsername(), credential.getPassword());
		}
		return new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
	}

	/**
	 * The vids of the ancestors of the item.
	 */
	public static Set<String> getParents(Hierarchical item) {
		Set<String> vids = new HashSet<>();
		for (Hierarchical parent = item.getParent(); parent != null; parent = parent.getParent()) {
			vids.add(InventoryTypeService.toVid(parent));
		}
		return vids;
	}

	public static Long getId(Identifiable item) {
		return item == null ? null : item.getId();
	}

	public static Long[] extractIds(Collection<? extends Identifiable> items) {
		return extractIdsToList(items).toArray(new Long[0]);
	}

	public static List<Long> extractIdsToList(Collection<? extends Identifiable> items) {
		return items.stream().map(Identifiable::getId).collect(Collectors.toList());
	}

	public static List<String> extractNames(Collection<? extends Identifiable> items) {
		return items.stream().map(Identifiable::getName).collect(Collectors.toList());
	}

	/**
	 * The names of the items, separated by commas.
	 */
	public static String toNamesString(Collection<? extends Identifiable> items) {
		return String.join(", ", extractNames(items));
	}

	/**
	 * The elements, separated by commas.
	 */
	public static String toString(Collection<?> items) {
		return items.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}

	/**
	 * The elements, one a line.
	 */
	public static String toStringCollection(Collection<?> items) {
		return items == null ? "" : items.stream().map(String::valueOf).collect(Collectors.joining("\n"));
	}

	/**
	 * Whether the items hold one with the id of the item.
	 */
	public static boolean containsIdentifiable(Collection<? extends Identifiable> items, Identifiable item) {
		return item != null && items.stream().anyMatch(candidate -> Objects.equals(candidate.getId(), item.getId()));
	}

	/**
	 * Whether the items hold one with the id of any of the other items.
	 */
	public static boolean containsAnyIdentifiable(Collection<? extends Identifiable> items, Collection<? extends Identifiable> others) {
		Set<Long> ids = new HashSet<>(extractIdsToList(items));
		return others.stream().anyMatch(other -> ids.contains(other.getId()));
	}

	public static <T> T getFirstOrNull(List<T> items) {
		return items == null || items.isEmpty() ? null : items.get(0);
	}

	/**
	 * The name of the item, or "None" in the current language when it has no name.
	 */
	public static String getNoneOnEmptyName(Identifiable item) {
		return item == null || item.getName() == null || item.getName().isEmpty() ? Lang.get("common.none") : item.getName();
	}

	/**
	 * The items of a comma separated text.
	 */
	public static List<String> getItemList(String items) {
		if (items == null || items.isEmpty()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(items.split(",")));
	}

	/**
	 * The items as a comma separated text, or null for none.
	 */
	public static String getItemString(List<String> items) {
		return items == null || items.isEmpty() ? null : String.join(",", items);
	}

	/**
	 * Whether a password may be used: set, not only white space, and at most 128 characters long.
	 */
	public static boolean isPasswordValid(String password) {
		return password != null && !password.isBlank() && password.length() <= MAX_PASSWORD_LENGTH;
	}

	/**
	 * The value rounded half up to the decimals.
	 */
	public static double roundDecimal(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * The text with each character outside printable ASCII replaced.
	 */
	public static String replaceNonAsciiCharacters(String text, String replacement) {
		return text == null ? null : text.replaceAll("[^\\x20-\\x7E]", replacement);
	}

	/**
	 * The ordinal of an enum constant, anything else as it is; for query parameters of columns that store ordinals.
	 */
	public static Object toOrdinal(Object value) {
		return value instanceof Enum ? ((Enum<?>) value).ordinal() : value;
	}

	/**
	 * Whether the databases of the session factory are PostgreSQL ones.
	 */
	public static boolean isPostgres(SessionFactory sessionFactory) {
		return ((SessionFactoryImplementor) sessionFactory).getJdbcServices().getDialect().getClass().getSimpleName().startsWith("PostgreSQL");
	}

	/**
	 * Whether the class path holds the resource.
	 */
	public static boolean existResource(String path) {
		String resource = path.startsWith("/") ? path.substring(1) : path;
		return Thread.currentThread().getContextClassLoader().getResource(resource) != null;
	}

	/**
	 * A file of the folder that does not exist yet, named by the name and extension, or by the name with a number in brackets.
	 */
	public static File createUniqueFile(File folder, String name, String extension) {
		File file = new File(folder, name + extension);
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, name + " (" + i + ")" + extension);
		}
		return file;
	}

	/**
	 * The path by which the web server serves a file of the user data folder: relative, with forward slashes.
	 */
	public static String userdataToWebPath(String path) {
		if (path == null) {
			return null;
		}
		String webPath = path.replace('\\', '/');
		while (webPath.startsWith("./") || webPath.startsWith("/")) {
			webPath = webPath.substring(webPath.indexOf('/') + 1);
		}
		return webPath;
	}

	/**
	 * The web path of the file of the folder of the tenant, in the user data folder.
	 */
	public static String userdataToWebPath2(String tenantUuid, String folder, String fileName) {
		return fileName == null ? null : userdataToWebPath("userdata/tenants/" + tenantUuid + "/" + folder + "/" + fileName);
	}

	/**
	 * The user agent of the product's HTTP calls: product name and version, then the Java version.
	 */
	public static String createUserAgentString() {
		ProductVersion version = VersionService.getProductVersion();
		return version.getProductName().replace(' ', '-') + "/" + version.getVersion() + " Java/" + System.getProperty("java.version");
	}
}
