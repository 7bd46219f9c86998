package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Short builders of lists, sets and maps, and checks on collections.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * A new array list holding the items.
	 */
	@SafeVarargs
	public static <T> ArrayList<T> arl(T... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	/**
	 * A new array list holding the items, for callers that go on to change it.
	 */
	@SafeVarargs
	public static <T> ArrayList<T> arlm(T... items) {
		ArrayList<T> list = new ArrayList<>(items.length + 4);
		list.addAll(Arrays.asList(items));
		return list;
	}

	/**
	 * A new set holding the items, in their order.
	 */
	@SafeVarargs
	public static <T> Set<T> set(T... items) {
		return new LinkedHashSet<>(Arrays.asList(items));
	}

	/**
	 * A new hash map of the keys and values given in turn: key, value, key, value... It is raw, so that it fits a map of
	 * any key and value types, also where the caller declares it with var.
	 */
	@SuppressWarnings("rawtypes")
	public static Map map(Object... keysAndValues) {
		return fill(new HashMap<>(), keysAndValues);
	}

	/**
	 * A new linked map, in the order given, of the keys and values given in turn: key, value, key, value...
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> lmap(Object... keysAndValues) {
		return (Map<K, V>) fill(new LinkedHashMap<>(), keysAndValues);
	}

	private static Map<Object, Object> fill(Map<Object, Object> map, Object[] keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Keys and values must come in pairs: " + keysAndValues.length);
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNullOrEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNullOrEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNotNullAndNotEmpty(Collection<?> collection) {
		return !isNullOrEmpty(collection);
	}

	public static boolean isNotNullAndNotEmpty(Map<?, ?> map) {
		return !isNullOrEmpty(map);
	}

	public static boolean isNotNullAndNotEmpty(Object[] array) {
		return !isNullOrEmpty(array);
	}

	/**
	 * The values that the map holds for the keys, in the order of the keys; keys that it does not hold are skipped.
	 */
	public static <K, V> List<V> collect(Map<K, ? extends V> map, Collection<K> keys) {
		List<V> result = new ArrayList<>(keys.size());
		for (K key : keys) {
			if (map.containsKey(key)) {
				result.add(map.get(key));
			}
		}
		return result;
	}

	/**
	 * A map from each value to its key. Where several keys share a value, the last one wins.
	 */
	public static <K, V> Map<V, K> invert(Map<K, V> map) {
		Map<V, K> result = new HashMap<>();
		for (Map.Entry<K, V> entry : map.entrySet()) {
			result.put(entry.getValue(), entry.getKey());
		}
		return result;
	}

	/**
	 * Whether both collections hold the same elements, in any order and ignoring repeats. Two nulls are equal; null and empty are not.
	 */
	public static boolean equals(Collection<?> one, Collection<?> two) {
		if (one == null || two == null) {
			return one == two;
		}
		return new LinkedHashSet<>(one).equals(new LinkedHashSet<>(two));
	}

	/**
	 * The elements separated by commas, in square brackets.
	 */
	public static String toString(Collection<?> collection) {
		if (collection == null) {
			return "null";
		}
		return collection.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
	}

	/**
	 * The first elements, at most limit of them, separated by commas in square brackets; "..." stands for the rest.
	 */
	public static String toString(Collection<?> collection, int limit) {
		if (collection == null) {
			return "null";
		}
		String items = collection.stream().limit(limit).map(String::valueOf).collect(Collectors.joining(", "));
		return "[" + items + (collection.size() > limit ? ", ..." : "") + "]";
	}

	/**
	 * The elements, one a line.
	 */
	public static String toPrettyString(Collection<?> collection) {
		if (collection == null) {
			return "null";
		}
		return collection.stream().map(item -> Objects.toString(item)).collect(Collectors.joining("\n"));
	}
}
