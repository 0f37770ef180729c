package com.melrinia.sinker.thesaurus;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.ContentMetaParser;
import com.melrinia.sinker.core.AbstractRef;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Сведения о справочниках: классы записей, помеченные {@link Ref}, в пакете
 * com.melrinia.sinker.core, база каждого справочника и его описание (определение "ref/&lt;тип&gt;"
 * из ресурсов прошивки).
 */
public class RefInformator {

	private static final String REF_PACKAGE = "com.melrinia.sinker.core";

	public static volatile RefInformator REF_INFORMATOR;

	/** Тип справочника -> класс записи, в порядке типов. */
	private final Map<String, Class<?>> refClasses;
	private final Map<String, ContentMeta> metas = new HashMap<>();

	private RefInformator(Map<String, Class<?>> refClasses) {
		this.refClasses = refClasses;
	}

	/**
	 * Находит классы справочников. Повторный вызов строит сведения заново.
	 */
	public static synchronized void init() {
		Map<String, Class<?>> classes = new TreeMap<>();
		try {
			for (String className : listPackageClasses(REF_PACKAGE)) {
				Class<?> cls = Class.forName(className, false, RefInformator.class.getClassLoader());
				Ref ref = cls.getAnnotation(Ref.class);
				if (ref != null) {
					classes.put(ref.type(), cls);
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Не удалось загрузить сведения о справочниках", e);
		}
		REF_INFORMATOR = new RefInformator(classes);
	}

	/**
	 * Классы справочников, хранящихся по схеме scheme, кроме перечисленных.
	 */
	public Set<Class<?>> getRefClasses(RefUpdateScheme scheme, Class<?>... excluded) {
		List<Class<?>> skip = Arrays.asList(excluded);
		Set<Class<?>> result = new LinkedHashSet<>();
		for (Class<?> cls : refClasses.values()) {
			if (cls.getAnnotation(Ref.class).scheme() == scheme && !skip.contains(cls)) {
				result.add(cls);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public Class<? extends AbstractRef> getRefClass(String refName) {
		return (Class<? extends AbstractRef>) getRefClassChecked(refName);
	}

	/**
	 * Справочник хранится в базе клиента.
	 */
	public boolean isClientSchema(String refName) {
		return getRefClassChecked(refName).getAnnotation(Ref.class).scheme() == RefUpdateScheme.TUS_CLIENT;
	}

	/**
	 * Новая пустая запись справочника.
	 */
	public AbstractRef createRef(String refName) {
		try {
			return (AbstractRef) getRefClassChecked(refName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Не удалось создать запись справочника '" + refName + "'", e);
		}
	}

	/**
	 * Описание справочника, связанное с полями его класса.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public synchronized ContentMeta getRefMeta(String refName) {
		ContentMeta meta = metas.get(refName);
		if (meta == null) {
			Class cls = getRefClassChecked(refName);
			meta = new ContentMetaParser().parseMeta(Handler.getDocDefenition("ref/" + refName), cls);
			metas.put(refName, meta);
		}
		return meta;
	}

	private Class<?> getRefClassChecked(String refName) {
		Class<?> cls = refClasses.get(refName);
		if (cls == null) {
			throw new IllegalArgumentException("Неизвестный справочник '" + refName + "'");
		}
		return cls;
	}

	/**
	 * Имена классов пакета (без вложенных) во всех каталогах и jar-файлах пути классов.
	 */
	private static Set<String> listPackageClasses(String packageName) throws IOException {
		String path = packageName.replace('.', '/');
		Set<String> result = new LinkedHashSet<>();
		Enumeration<URL> urls = RefInformator.class.getClassLoader().getResources(path);
		for (URL url : Collections.list(urls)) {
			if ("file".equals(url.getProtocol())) {
				File[] files = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8.name())).listFiles();
				if (files != null) {
					for (File f : files) {
						addClassName(result, packageName, f.getName());
					}
				}
			} else if ("jar".equals(url.getProtocol())) {
				JarURLConnection connection = (JarURLConnection) url.openConnection();
				connection.setUseCaches(false);
				try (JarFile jar = connection.getJarFile()) {
					for (JarEntry entry : Collections.list(jar.entries())) {
						String name = entry.getName();
						if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
							addClassName(result, packageName, name.substring(path.length() + 1));
						}
					}
				}
			}
		}
		return result;
	}

	private static void addClassName(Set<String> result, String packageName, String fileName) {
		if (fileName.endsWith(".class") && fileName.indexOf('$') < 0) {
			result.add(packageName + "." + fileName.substring(0, fileName.length() - ".class".length()));
		}
	}
}
