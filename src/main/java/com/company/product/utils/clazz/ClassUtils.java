package com.company.product.utils.clazz;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * Finds the classes of a package on the class path.
 */
public final class ClassUtils {

	private ClassUtils() {
	}

	/**
	 * The classes of the package (and of its subpackages when recursive) that every filter accepts. Classes that cannot be loaded are
	 * skipped.
	 */
	public static List<Class<?>> getClasses(String packageName, boolean recursive, ClassFilter[] filters) throws IOException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);
		MetadataReaderFactory readers = new CachingMetadataReaderFactory(resolver);
		String pattern = "classpath*:" + packageName.replace('.', '/') + (recursive ? "/**/*.class" : "/*.class");
		List<Class<?>> classes = new ArrayList<>();
		for (Resource resource : resolver.getResources(pattern)) {
			String className = readers.getMetadataReader(resource).getClassMetadata().getClassName();
			Class<?> clazz;
			try {
				clazz = Class.forName(className, false, classLoader);
			} catch (ClassNotFoundException | LinkageError e) {
				continue;
			}
			if (accepted(clazz, filters)) {
				classes.add(clazz);
			}
		}
		return classes;
	}

	private static boolean accepted(Class<?> clazz, ClassFilter[] filters) {
		if (filters != null) {
			for (ClassFilter filter : filters) {
				if (!Boolean.TRUE.equals(filter.isValidClass(clazz))) {
					return false;
				}
			}
		}
		return true;
	}
}
