// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns a stored object into bytes and back. Objects are written field by field under the field
 * names, so a class may gain or lose fields between versions of a database file.
 */
final class Codec {

	private static final int NULL = 0, STRING = 1, INT = 2, LONG = 3, SHORT = 4, BYTE = 5, DOUBLE = 6, FLOAT = 7,
			BOOL = 8, CHAR = 9, DECIMAL = 10, BIGINT = 11, DATE = 12, BYTES = 13, ARRAY = 14, COLLECTION = 15,
			MAP = 16, ENUM = 17, OBJECT = 18, SERIAL = 19, CLASS = 20;

	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
	private static Object unsafe;
	private static Method allocate;

	private Codec() {
	}

	static byte[] encode(Object obj) throws px {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			write(out, obj, new IdentityHashMap<>());
		} catch (IOException | ReflectiveOperationException e) {
			throw new px("Не удалось записать объект " + obj.getClass().getName(), e);
		}
		return bytes.toByteArray();
	}

	static Object decode(byte[] data) throws px {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			return read(in);
		} catch (IOException | ReflectiveOperationException | RuntimeException e) {
			throw new px("Не удалось прочитать объект: " + e, e);
		}
	}

	/** The instance fields a class stores, the class's own first; a hidden field of a superclass is skipped. */
	static List<Field> fields(Class<?> cls) {
		return FIELDS.computeIfAbsent(cls, c -> {
			List<Field> res = new ArrayList<>();
			Set<String> names = new LinkedHashSet<>();
			for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !names.add(f.getName()))
						continue;
					f.setAccessible(true);
					res.add(f);
				}
			}
			return res;
		});
	}

	static Field field(Class<?> cls, String name) {
		for (Field f : fields(cls))
			if (f.getName().equals(name))
				return f;
		return null;
	}

	static Class<?> classFor(String name) throws ClassNotFoundException {
		switch (name) {
			case "int": return int.class;
			case "long": return long.class;
			case "short": return short.class;
			case "byte": return byte.class;
			case "double": return double.class;
			case "float": return float.class;
			case "boolean": return boolean.class;
			case "char": return char.class;
			default:
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return Class.forName(name, false, cl != null ? cl : Codec.class.getClassLoader());
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static boolean isJdk(Class<?> c) {
		String n = c.getName();
		return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("jdk.") || n.startsWith("sun.");
	}

	private static void write(DataOutputStream out, Object v, IdentityHashMap<Object, Object> path)
			throws IOException, ReflectiveOperationException {
		if (v == null) { out.writeByte(NULL); return; }
		Class<?> c = v.getClass();
		if (v instanceof String) { out.writeByte(STRING); writeString(out, (String) v); }
		else if (c == Integer.class) { out.writeByte(INT); out.writeInt((Integer) v); }
		else if (c == Long.class) { out.writeByte(LONG); out.writeLong((Long) v); }
		else if (c == Short.class) { out.writeByte(SHORT); out.writeShort((Short) v); }
		else if (c == Byte.class) { out.writeByte(BYTE); out.writeByte((Byte) v); }
		else if (c == Double.class) { out.writeByte(DOUBLE); out.writeDouble((Double) v); }
		else if (c == Float.class) { out.writeByte(FLOAT); out.writeFloat((Float) v); }
		else if (c == Boolean.class) { out.writeByte(BOOL); out.writeBoolean((Boolean) v); }
		else if (c == Character.class) { out.writeByte(CHAR); out.writeChar((Character) v); }
		else if (c == BigDecimal.class) { out.writeByte(DECIMAL); writeString(out, v.toString()); }
		else if (c == BigInteger.class) { out.writeByte(BIGINT); writeString(out, v.toString()); }
		else if (v instanceof Date && isJdk(c)) { out.writeByte(DATE); writeString(out, c.getName()); out.writeLong(((Date) v).getTime()); }
		else if (c == byte[].class) { out.writeByte(BYTES); out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
		else if (v instanceof Class) { out.writeByte(CLASS); writeString(out, ((Class<?>) v).getName()); }
		else if (v instanceof Enum) { out.writeByte(ENUM); writeString(out, ((Enum<?>) v).getDeclaringClass().getName()); writeString(out, ((Enum<?>) v).name()); }
		else {
			if (path.put(v, v) != null)
				throw new IOException("Циклическая ссылка в объекте " + c.getName());
			if (c.isArray()) {
				out.writeByte(ARRAY);
				writeString(out, c.getComponentType().getName());
				int n = Array.getLength(v);
				out.writeInt(n);
				for (int i = 0; i < n; i++)
					write(out, Array.get(v, i), path);
			} else if (v instanceof Collection) {
				out.writeByte(COLLECTION);
				writeString(out, c.getName());
				out.writeInt(((Collection<?>) v).size());
				for (Object e : (Collection<?>) v)
					write(out, e, path);
			} else if (v instanceof Map) {
				out.writeByte(MAP);
				writeString(out, c.getName());
				out.writeInt(((Map<?, ?>) v).size());
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					write(out, e.getKey(), path);
					write(out, e.getValue(), path);
				}
			} else if (!isJdk(c)) {
				out.writeByte(OBJECT);
				writeString(out, c.getName());
				List<Field> fs = fields(c);
				out.writeInt(fs.size());
				for (Field f : fs) {
					writeString(out, f.getName());
					write(out, f.get(v), path);
				}
			} else if (v instanceof Serializable) {
				out.writeByte(SERIAL);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				try (ObjectOutputStream o = new ObjectOutputStream(b)) {
					o.writeObject(v);
				}
				out.writeInt(b.size());
				b.writeTo(out);
			} else
				throw new IOException("Объект класса " + c.getName() + " не может храниться в БД");
			path.remove(v);
		}
	}

	private static Object read(DataInputStream in) throws IOException, ReflectiveOperationException {
		int tag = in.readByte();
		switch (tag) {
			case NULL: return null;
			case STRING: return readString(in);
			case INT: return in.readInt();
			case LONG: return in.readLong();
			case SHORT: return in.readShort();
			case BYTE: return in.readByte();
			case DOUBLE: return in.readDouble();
			case FLOAT: return in.readFloat();
			case BOOL: return in.readBoolean();
			case CHAR: return in.readChar();
			case DECIMAL: return new BigDecimal(readString(in));
			case BIGINT: return new BigInteger(readString(in));
			case DATE: {
				Class<?> c = classFor(readString(in));
				return c.getConstructor(long.class).newInstance(in.readLong());
			}
			case BYTES: {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				return b;
			}
			case CLASS: return classFor(readString(in));
			case ENUM: {
				Class<?> c = classFor(readString(in));
				String name = readString(in);
				for (Object e : c.getEnumConstants())
					if (((Enum<?>) e).name().equals(name))
						return e;
				return null;
			}
			case ARRAY: {
				Class<?> c = classFor(readString(in));
				int n = in.readInt();
				Object a = Array.newInstance(c, n);
				for (int i = 0; i < n; i++) {
					Object e = read(in);
					if (e != null || !c.isPrimitive())
						Array.set(a, i, e);
				}
				return a;
			}
			case COLLECTION: {
				Collection<Object> col = newCollection(readString(in));
				int n = in.readInt();
				for (int i = 0; i < n; i++)
					col.add(read(in));
				return col;
			}
			case MAP: {
				Map<Object, Object> map = newMap(readString(in));
				int n = in.readInt();
				for (int i = 0; i < n; i++)
					map.put(read(in), read(in));
				return map;
			}
			case OBJECT: {
				Class<?> c = classFor(readString(in));
				Object obj = newInstance(c);
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					String name = readString(in);
					Object v = read(in);
					Field f = field(c, name);
					// A field the class no longer has, or whose type changed, keeps its default.
					if (f != null && !(v == null && f.getType().isPrimitive())) {
						try {
							f.set(obj, v);
						} catch (IllegalArgumentException e) {
							// incompatible stored value
						}
					}
				}
				return obj;
			}
			case SERIAL: {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				try (ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(b))) {
					return o.readObject();
				}
			}
			default:
				throw new IOException("Повреждённая запись (тег " + tag + ")");
		}
	}

	@SuppressWarnings("unchecked")
	private static Collection<Object> newCollection(String className) {
		try {
			Class<?> c = classFor(className);
			if (Collection.class.isAssignableFrom(c))
				return (Collection<Object>) c.getConstructor().newInstance();
			return new ArrayList<>();
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Unmodifiable and other collections without a public constructor.
			if (className.contains("Sorted") || className.contains("Tree"))
				return new TreeSet<>();
			if (className.contains("Set"))
				return new LinkedHashSet<>();
			return new ArrayList<>();
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> newMap(String className) {
		try {
			Class<?> c = classFor(className);
			if (Map.class.isAssignableFrom(c))
				return (Map<Object, Object>) c.getConstructor().newInstance();
			return new LinkedHashMap<>();
		} catch (ReflectiveOperationException | RuntimeException e) {
			if (className.contains("Sorted") || className.contains("Tree"))
				return new TreeMap<>();
			return new LinkedHashMap<>();
		}
	}

	/** A no-argument constructor if the class has one, otherwise an instance with no constructor run. */
	static Object newInstance(Class<?> c) throws ReflectiveOperationException {
		try {
			Constructor<?> ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (NoSuchMethodException e) {
			synchronized (Codec.class) {
				if (allocate == null) {
					Class<?> u = Class.forName("sun.misc.Unsafe");
					Field f = u.getDeclaredField("theUnsafe");
					f.setAccessible(true);
					unsafe = f.get(null);
					allocate = u.getMethod("allocateInstance", Class.class);
				}
			}
			return allocate.invoke(unsafe, c);
		}
	}
}
