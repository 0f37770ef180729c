/*
 * Registry of reference-book record classes. init scans the package on the classpath for classes
 * annotated with Ref, keys them by type in a TreeMap and publishes a fresh instance in
 * REF_INFORMATOR, through which every other method is reached. Descriptions are parsed lazily per
 * type and cached. toContent and fromContent convert between records and text maps, merging values
 * from declared class fields with the positional content array of ContentRef records, both indexed
 * by field id.
 */
package com.melrinia.sinker.thesaurus;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.ContentMetaParser;
import com.melrinia.sinker.content.KeyFieldInfo;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.web.protocol.Content;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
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

	/**
	 * Replaced wholesale by each init call; volatile so other threads see the fully built
	 * instance. Stays null until init has run.
	 */
	public static volatile RefInformator REF_INFORMATOR;

	/** Тип справочника -> класс записи, в порядке типов. */
	private final Map<String, Class<?>> refClasses;
	/**
	 * Per-type cache filled by getRefMeta under the instance lock; a new init starts with a new,
	 * empty cache.
	 */
	private final Map<String, ContentMeta> metas = new HashMap<>();

	private RefInformator(Map<String, Class<?>> refClasses) {
		this.refClasses = refClasses;
	}

	/**
	 * Находит классы справочников. Повторный вызов строит сведения заново.
	 */
	public static synchronized void init() {
		// A TreeMap keeps types sorted, so getRefClasses yields classes in type order; a second
		// class with the same type replaces the first.
		Map<String, Class<?>> classes = new TreeMap<>();
		try {
			for (String className : listPackageClasses(REF_PACKAGE)) {
				// initialize=false loads the class without running its static initializers, which
				// is enough to read annotations.
				Class<?> cls = Class.forName(className, false, RefInformator.class.getClassLoader());
				Ref ref = cls.getAnnotation(Ref.class);
				if (ref != null) {
					classes.put(ref.type(), cls);
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Не удалось загрузить сведения о справочниках", e);
		}
		// Assigned only after the scan succeeds, so on failure the previous instance stays in
		// place.
		REF_INFORMATOR = new RefInformator(classes);
	}

	/**
	 * Классы справочников, хранящихся по схеме scheme, кроме перечисленных.
	 */
	public Set<Class<?>> getRefClasses(RefUpdateScheme scheme, Class<?>... excluded) {
		List<Class<?>> skip = Arrays.asList(excluded);
		Set<Class<?>> result = new LinkedHashSet<>();
		for (Class<?> cls : refClasses.values()) {
			// getAnnotation cannot return null here, since only annotated classes were registered.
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
			// Needs a no-argument constructor; if it is missing or throws, the failure surfaces as
			// IllegalStateException.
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
		// Because the method is synchronized, concurrent first requests for one type parse the
		// definition once.
		ContentMeta meta = metas.get(refName);
		if (meta == null) {
			Class cls = getRefClassChecked(refName);
			// The definition name is "ref/" plus the type; for example, type "bank" reads
			// "ref/bank".
			meta = new ContentMetaParser().parseMeta(Handler.getDocDefenition("ref/" + refName), cls);
			metas.put(refName, meta);
		}
		return meta;
	}

	/**
	 * Документ, присланный банком в текстовой форме (cp1251, пары КЛЮЧ=значение через табуляцию
	 * или по строкам), одной записью.
	 */
	public Content toContent(InputStream stream) throws IOException {
		Content content = new Content();
		// The whole stream is read into memory and decoded as Cp1251. Records are merged in order,
		// so a key repeated in a later record overwrites the earlier value.
		for (Content record : ContentConverter.toContentList(new String(stream.readAllBytes(), "Cp1251"))) {
			content.putAll(record);
		}
		return content;
	}

	/**
	 * Значения полей записи справочника с ключами - номерами полей.
	 */
	public Content toContent(boolean withId, AbstractRef ref) {
		return toContent(withId, ref, false);
	}

	/**
	 * Значения полей записи справочника текстом.
	 *
	 * @param withId добавить идентификатор записи под именем ключа справочника (по умолчанию "ID"):
	 *               значение ключевого поля, а у справочника без ключа - oid записи
	 * @param byName ключи - онлайн-имена полей, иначе номера полей
	 */
	public Content toContent(boolean withId, AbstractRef ref, boolean byName) {
		ContentMeta meta = getMeta(ref);
		Object[] values = getValues(ref, meta);
		Content content = new Content();
		// List fields are skipped. Keys are online names or field ids as text; for example, field
		// id 7 gives key "7".
		for (ContentField field : meta.getFields()) {
			if (!field.isListField()) {
				content.put(byName ? field.getOnlineName() : String.valueOf(field.getId()), field.getStringValue(values));
			}
		}
		if (withId) {
			KeyFieldInfo key = meta.getKeyFieldInfo();
			// The key name falls back to "ID" when the description has no key field; the value
			// comes from getId and may be null.
			content.put(key == null ? "ID" : key.getContentIdName(), getId(ref, meta));
		}
		return content;
	}

	/**
	 * Переносит в запись значения полей, заданные по онлайн-имени, имени или номеру поля.
	 * Поля, которых нет в values, не меняются.
	 *
	 * @throws IllegalArgumentException если значение не соответствует типу поля
	 */
	public void fromContent(AbstractRef ref, Map<String, String> values) {
		ContentMeta meta = getMeta(ref);
		for (ContentField field : meta.getFields()) {
			if (field.isListField()) {
				continue;
			}
			String key = findKey(values, field);
			if (key == null) {
				continue;
			}
			Object value = field.getTypedValue(values.get(key));
			try {
				// Fields bound to a class field are written there. Otherwise only ContentRef
				// records take the value, in their positional array; for other records, unbound
				// fields are left unchanged.
				if (field.getClassField() != null) {
					Field f = field.getClassField();
					f.set(ref, convert(value, f.getType()));
				} else if (ref instanceof ContentRef) {
					ContentRef cr = (ContentRef) ref;
					// The array grows to maxId+1 when it is missing or too short, keeping existing
					// values; for example, ids up to 12 and a 5-slot array give 13 slots with
					// slots 0-4 kept.
					if (cr.content == null || cr.content.length <= field.getId()) {
						Object[] content = new Object[maxId(meta) + 1];
						if (cr.content != null) {
							System.arraycopy(cr.content, 0, content, 0, cr.content.length);
						}
						cr.content = content;
					}
					cr.content[field.getId()] = value;
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Идентификатор записи: значение ключевого поля справочника, а без ключа - oid.
	 */
	public String getId(AbstractRef ref, ContentMeta meta) {
		KeyFieldInfo key = meta.getKeyFieldInfo();
		if (key == null) {
			return ref.oid == null ? null : ref.oid.toString();
		}
		// A key stored in the description is formatted like any other field; otherwise it is read
		// from a class field.
		if (key.isContentField()) {
			return meta.getField(key.getContentFieldName()).getStringValue(getValues(ref, meta));
		}
		try {
			// getField finds only public fields, inherited ones included; a non-public or missing
			// field becomes IllegalStateException.
			Object v = ref.getClass().getField(key.getClassFieldName()).get(ref);
			return v == null ? null : v.toString();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Описание справочника записи: по типу из {@link Ref} класса, для записей-ContentRef без
	 * аннотации - их собственное.
	 */
	public ContentMeta getMeta(AbstractRef ref) {
		// The annotation takes priority: an annotated ContentRef uses the registry description,
		// not its own.
		Ref annotation = ref.getClass().getAnnotation(Ref.class);
		if (annotation == null && ref instanceof ContentRef) {
			return ((ContentRef) ref).getMeta();
		}
		if (annotation == null) {
			throw new IllegalArgumentException("Класс " + ref.getClass().getName() + " не является справочником");
		}
		return getRefMeta(annotation.type());
	}

	/** Значения полей записи по номерам полей. */
	private static Object[] getValues(AbstractRef ref, ContentMeta meta) {
		// Content values are copied first so that class-field values at the same id override them.
		// Slots beyond maxId are dropped; for example, 20 content slots with maxId 9 keep only the
		// first 10.
		Object[] values = new Object[maxId(meta) + 1];
		if (ref instanceof ContentRef && ((ContentRef) ref).content != null) {
			Object[] content = ((ContentRef) ref).content;
			System.arraycopy(content, 0, values, 0, Math.min(content.length, values.length));
		}
		try {
			for (ContentField field : meta.getFields()) {
				if (field.getClassField() != null) {
					values[field.getId()] = field.getClassField().get(ref);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private static int maxId(ContentMeta meta) {
		// Starts at -1, so a description with no fields yields a zero-length values array.
		int max = -1;
		for (ContentField field : meta.getFields()) {
			max = Math.max(max, field.getId());
		}
		return max;
	}

	private static String findKey(Map<String, String> values, ContentField field) {
		// The order gives priority to the online name, then the name, then the id as text; the
		// first present key wins even if its value is null.
		for (String key : new String[] { field.getOnlineName(), field.getName(), String.valueOf(field.getId()) }) {
			if (values.containsKey(key)) {
				return key;
			}
		}
		return null;
	}

	/** Значение поля описания в тип поля класса. */
	private static Object convert(Object value, Class<?> type) {
		if (value == null || type.isInstance(value)) {
			// A null for a primitive becomes false or zero; for example, null for int recurses
			// with BigDecimal.ZERO and returns 0. isInstance is always false for primitive types,
			// so a boxed Integer bound for int continues below.
			if (value == null && type.isPrimitive()) {
				return type == boolean.class ? Boolean.FALSE : convert(BigDecimal.ZERO, type);
			}
			return value;
		}
		String s = value.toString();
		if (type == String.class) {
			return s;
		}
		if (type == boolean.class || type == Boolean.class) {
			// Only "1" or "true" in any case give true; any other text, such as "yes", gives
			// false.
			return "1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim());
		}
		// Non-numeric text throws NumberFormatException. The exact conversions throw
		// ArithmeticException on a fraction or an overflow, e.g. "2.5" or 3000000000 for int,
		// while "2.00" gives 2.
		BigDecimal n = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(s.trim());
		if (type == int.class || type == Integer.class) {
			return n.intValueExact();
		}
		if (type == long.class || type == Long.class) {
			return n.longValueExact();
		}
		if (type == BigDecimal.class) {
			return n;
		}
		throw new IllegalArgumentException("Тип поля " + type.getName() + " не поддерживается");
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
		// Every classpath root that holds the package path is returned, so classes split across
		// directories and jars are merged. URLs with other protocols are skipped.
		Enumeration<URL> urls = RefInformator.class.getClassLoader().getResources(path);
		for (URL url : Collections.list(urls)) {
			if ("file".equals(url.getProtocol())) {
				// The path is URL-decoded so that escaped characters such as %20 resolve. Only
				// direct entries are listed; subdirectories do not end in .class and are ignored.
				File[] files = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8.name())).listFiles();
				if (files != null) {
					for (File f : files) {
						addClassName(result, packageName, f.getName());
					}
				}
			} else if ("jar".equals(url.getProtocol())) {
				JarURLConnection connection = (JarURLConnection) url.openConnection();
				// With caching off, the JarFile belongs to this connection, so closing it in
				// try-with-resources does not affect other users of the jar.
				connection.setUseCaches(false);
				try (JarFile jar = connection.getJarFile()) {
					for (JarEntry entry : Collections.list(jar.entries())) {
						String name = entry.getName();
						// Keeps only direct children: the entry must start with the package path
						// and a slash and contain no further slash, e.g. path/A.class is kept and
						// path/sub/B.class is dropped.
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
		// A '$' excludes nested and anonymous classes such as Foo$1.class.
		if (fileName.endsWith(".class") && fileName.indexOf('$') < 0) {
			result.add(packageName + "." + fileName.substring(0, fileName.length() - ".class".length()));
		}
	}
}
