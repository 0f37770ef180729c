// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * One database file, shared by every handle opened on it. The file is a header and a log of
 * entries (schema created/dropped, object stored, object deleted), each with its length and CRC;
 * it is read into memory on the first open and every change is appended at once. shrink rewrites
 * it with the live objects only.
 */
final class Store {

	private static final int MAGIC = 0x4F444231; // "ODB1"
	private static final int VERSION = 1;
	private static final byte SCHEMA = 1, DROP = 2, PUT = 3, DELETE = 4, NEXT_OID = 5;

	private static final Map<String, Store> STORES = new HashMap<>();

	static final class Rec {
		final String schema;
		final long oid;
		byte[] data;
		Object live;

		Rec(String schema, long oid, byte[] data) {
			this.schema = schema;
			this.oid = oid;
			this.data = data;
		}
	}

	static final class Index {
		final String field;
		final boolean unique;
		final Map<Object, Set<Long>> map = new HashMap<>();
		final Map<Long, Object> keys = new HashMap<>();
		/** The class of every key when they all share one, else null. */
		Class<?> family;
		boolean mixed;

		Index(String field, boolean unique) {
			this.field = field;
			this.unique = unique;
		}

		void add(long oid, Object key) {
			if (key == null)
				return;
			map.computeIfAbsent(key, k -> new TreeSet<>()).add(oid);
			keys.put(oid, key);
			if (family == null && !mixed)
				family = key.getClass();
			else if (family != key.getClass()) {
				family = null;
				mixed = true;
			}
		}

		void remove(long oid) {
			Object key = keys.remove(oid);
			if (key != null) {
				Set<Long> s = map.get(key);
				s.remove(oid);
				if (s.isEmpty())
					map.remove(key);
			}
		}
	}

	final File file;
	private int users;
	private OutputStream out;
	private long nextOid;
	private long damaged;
	private int entries;
	private final Map<String, TreeMap<Long, Rec>> schemas = new LinkedHashMap<>();
	private final Map<Long, Rec> byOid = new HashMap<>();
	private final Map<String, Map<String, Index>> indexes = new HashMap<>();

	private Store(File file) {
		this.file = file;
	}

	static synchronized Store of(String path) {
		File f = new File(path).getAbsoluteFile();
		String key;
		try {
			key = f.getCanonicalPath();
		} catch (IOException e) {
			key = f.getPath();
		}
		return STORES.computeIfAbsent(key, k -> new Store(new File(k)));
	}

	// ---------------------------------------------------------------- open / close / file

	synchronized void open() throws px {
		if (users == 0) {
			try {
				load();
			} catch (IOException e) {
				clear();
				throw new px("Не удалось открыть БД " + file, e);
			}
		}
		users++;
	}

	synchronized void close() throws px {
		if (users == 0)
			return;
		if (--users == 0) {
			try {
				out.close();
			} catch (IOException e) {
				throw new px("Ошибка при закрытии БД " + file, e);
			} finally {
				out = null;
				clear();
			}
		}
	}

	private void clear() {
		schemas.clear();
		byOid.clear();
		indexes.clear();
		nextOid = 1;
		entries = 0;
	}

	private void load() throws IOException, px {
		clear();
		damaged = 0;
		if (!file.exists() || file.length() == 0) {
			File dir = file.getParentFile();
			if (dir != null)
				dir.mkdirs();
			try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file))) {
				o.writeInt(MAGIC);
				o.writeInt(VERSION);
			}
		} else {
			ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
			int len = buf.limit();
			if (len < 8 || buf.getInt(0) != MAGIC)
				throw new px("Файл " + file + " не является файлом БД");
			int p = 8;
			CRC32 crc = new CRC32();
			while (p + 4 <= len) {
				int n = buf.getInt(p);
				if (n <= 0 || (long) p + 8 + n > len)
					break;
				crc.reset();
				crc.update(buf.array(), p + 4, n);
				if ((int) crc.getValue() != buf.getInt(p + 4 + n))
					break;
				apply(new DataInputStream(new ByteArrayInputStream(buf.array(), p + 4, n)));
				p += 8 + n;
				entries++;
			}
			if (p < len) {
				// A torn or damaged tail (for example after a crash while writing) is cut off so
				// that the entries appended from now on follow the last whole one.
				damaged = len - p;
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
					raf.setLength(p);
				}
			}
		}
		out = new BufferedOutputStream(new FileOutputStream(file, true));
		if (DatabaseAdminFactory.verbose)
			System.out.println("Открыта БД " + file + ": объектов " + byOid.size() + ", схем " + schemas.size()
					+ (damaged > 0 ? ", отброшено повреждённых байт " + damaged : ""));
	}

	private void apply(DataInputStream in) throws IOException {
		byte type = in.readByte();
		switch (type) {
			case SCHEMA:
				schemas.computeIfAbsent(readString(in), k -> new TreeMap<>());
				break;
			case DROP: {
				TreeMap<Long, Rec> recs = schemas.remove(readString(in));
				if (recs != null)
					byOid.keySet().removeAll(recs.keySet());
				break;
			}
			case PUT: {
				String schema = readString(in);
				long oid = in.readLong();
				byte[] data = new byte[in.available()];
				in.readFully(data);
				remove(oid);
				Rec r = new Rec(schema, oid, data);
				schemas.computeIfAbsent(schema, k -> new TreeMap<>()).put(oid, r);
				byOid.put(oid, r);
				nextOid = Math.max(nextOid, oid + 1);
				break;
			}
			case DELETE:
				remove(in.readLong());
				break;
			case NEXT_OID:
				nextOid = Math.max(nextOid, in.readLong());
				break;
			default:
				throw new IOException("Неизвестная запись " + type + " в файле БД " + file);
		}
	}

	private void remove(long oid) {
		Rec old = byOid.remove(oid);
		if (old != null) {
			schemas.get(old.schema).remove(oid);
			Map<String, Index> idx = indexes.get(old.schema);
			if (idx != null)
				for (Index i : idx.values())
					i.remove(oid);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static byte[] payload(byte type, String schema, Long oid, byte[] data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 + (data == null ? 0 : data.length));
		try (DataOutputStream o = new DataOutputStream(bytes)) {
			o.writeByte(type);
			if (schema != null) {
				byte[] s = schema.getBytes(StandardCharsets.UTF_8);
				o.writeInt(s.length);
				o.write(s);
			}
			if (oid != null)
				o.writeLong(oid);
			if (data != null)
				o.write(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static void entry(OutputStream o, byte[] payload) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(payload);
		ByteBuffer b = ByteBuffer.allocate(payload.length + 8);
		b.putInt(payload.length).put(payload).putInt((int) crc.getValue());
		o.write(b.array());
	}

	private void write(byte[] payload) throws px {
		try {
			entry(out, payload);
			out.flush();
			entries++;
		} catch (IOException e) {
			throw new px("Ошибка записи в БД " + file, e);
		}
	}

	// ---------------------------------------------------------------- schemas

	synchronized boolean existsSchema(String schema) {
		return schemas.containsKey(schema);
	}

	synchronized void createSchema(String schema) throws px {
		if (!schemas.containsKey(schema)) {
			write(payload(SCHEMA, schema, null, null));
			schemas.put(schema, new TreeMap<>());
		}
	}

	synchronized void deleteSchema(String schema) throws px {
		if (schemas.containsKey(schema)) {
			write(payload(DROP, schema, null, null));
			byOid.keySet().removeAll(schemas.remove(schema).keySet());
		}
		indexes.remove(schema);
	}

	// ---------------------------------------------------------------- objects

	static Long oidOf(Object obj) {
		Field f = Codec.field(obj.getClass(), "oid");
		if (f == null || !(f.getType() == Long.class || f.getType() == long.class))
			return null;
		try {
			Object v = f.get(obj);
			return v == null ? null : ((Number) v).longValue();
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	private static void setOid(Object obj, Long oid) {
		Field f = Codec.field(obj.getClass(), "oid");
		if (f != null && (f.getType() == Long.class || (f.getType() == long.class && oid != null))) {
			try {
				f.set(obj, oid);
			} catch (IllegalAccessException e) {
				// left as it is
			}
		}
	}

	synchronized Long insert(Object obj) throws px {
		long oid = nextOid;
		Long before = oidOf(obj);
		setOid(obj, oid);
		try {
			put(obj.getClass().getName(), oid, Codec.encode(obj), obj);
		} catch (px e) {
			setOid(obj, before);
			throw e;
		}
		return oid;
	}

	/** Stores obj under an oid that exists. */
	synchronized void update(Long oid, Object obj) throws px {
		if (oid == null || !byOid.containsKey(oid))
			throw new px("Объект с oid " + oid + " не найден в БД " + file.getName());
		Rec old = byOid.get(oid);
		setOid(obj, oid);
		put(obj.getClass().getName(), oid, Codec.encode(obj), obj);
		if (old.live == obj)
			byOid.get(oid).live = obj;
	}

	/** A copied object: keeps its oid unless another schema holds it here. */
	synchronized void save(StoredObject so) throws px {
		Rec there = byOid.get(so.oid);
		long oid = there == null || there.schema.equals(so.schema) ? so.oid : nextOid;
		Map<String, Index> idx = indexes.get(so.schema);
		Object obj = idx == null || idx.isEmpty() ? null : Codec.decode(so.data);
		put(so.schema, oid, so.data, obj);
	}

	private void put(String schema, long oid, byte[] data, Object obj) throws px {
		Map<String, Index> idx = indexes.get(schema);
		Map<Index, Object> newKeys = new HashMap<>();
		if (idx != null) {
			for (Index i : idx.values()) {
				Object key = QueryFilter.key(new QueryFilter.Path(i.field.split("\\.")).value(obj, null));
				if (i.unique && key != null) {
					Set<Long> s = i.map.get(key);
					if (s != null && !(s.size() == 1 && s.contains(oid)))
						throw new px("Нарушение уникального ключа " + schema + "." + i.field + ": значение "
								+ key + " уже есть у объекта " + s.iterator().next());
				}
				newKeys.put(i, key);
			}
		}
		write(payload(PUT, schema, oid, data));
		remove(oid);
		Rec r = new Rec(schema, oid, data);
		schemas.computeIfAbsent(schema, k -> new TreeMap<>()).put(oid, r);
		byOid.put(oid, r);
		nextOid = Math.max(nextOid, oid + 1);
		for (Map.Entry<Index, Object> e : newKeys.entrySet())
			e.getKey().add(oid, e.getValue());
	}

	synchronized boolean delete(Long oid) throws px {
		if (oid == null || !byOid.containsKey(oid))
			return false;
		write(payload(DELETE, null, oid, null));
		remove(oid);
		return true;
	}

	synchronized int delete(ObjectQuery q) throws px {
		List<Rec> recs = find(q);
		for (Rec r : recs)
			delete(r.oid);
		return recs.size();
	}

	/** The object under oid if it belongs to schema (null schema: any). */
	synchronized Object load(String schema, Long oid, boolean detached) throws px {
		Rec r = oid == null ? null : byOid.get(oid);
		if (r == null || (schema != null && !r.schema.equals(schema)))
			return null;
		return detached ? copy(r) : live(r);
	}

	synchronized List<Object> select(ObjectQuery q) throws px {
		List<Object> res = new ArrayList<>();
		boolean detached = q.detached();
		for (Rec r : find(q))
			res.add(detached ? copy(r) : live(r));
		return res;
	}

	synchronized List<StoredObject> selectStored(ObjectQuery q) throws px {
		List<StoredObject> res = new ArrayList<>();
		for (Rec r : find(q))
			res.add(new StoredObject(r.schema, r.oid, r.data));
		return res;
	}

	synchronized int count(ObjectQuery q) throws px {
		return find(q).size();
	}

	private Object live(Rec r) throws px {
		if (r.live == null)
			r.live = copy(r);
		return r.live;
	}

	private static Object copy(Rec r) throws px {
		Object obj = Codec.decode(r.data);
		setOid(obj, r.oid);
		return obj;
	}

	private List<Rec> find(ObjectQuery q) throws px {
		TreeMap<Long, Rec> recs = schemas.get(q.schema);
		List<Rec> res = new ArrayList<>();
		if (recs == null)
			return res;
		if (q.filter == null) {
			res.addAll(recs.values());
			return res;
		}
		Collection<Rec> candidates = recs.values();
		Map<String, Index> idx = indexes.get(q.schema);
		if (idx != null && !q.filter.hasMatch) {
			// An equality on an indexed field narrows the candidates; the whole filter is still
			// checked on each of them.
			for (Object[] eq : q.filter.equalities) {
				Index i = idx.get(eq[0]);
				if (i == null || i.family == null)
					continue;
				Object key = QueryFilter.key(((QueryFilter.Operand) eq[1]).value(null, q.params));
				if (key == null || key.getClass() != i.family)
					continue;
				List<Rec> narrowed = new ArrayList<>();
				for (Long oid : i.map.getOrDefault(key, new TreeSet<>()))
					narrowed.add(recs.get(oid));
				candidates = narrowed;
				break;
			}
		}
		for (Rec r : candidates)
			if (q.filter.root.test(live(r), q.params))
				res.add(r);
		return res;
	}

	// ---------------------------------------------------------------- indexes

	synchronized void index(Class<?> cls, String field, boolean unique) throws px {
		if (Codec.field(cls, field.split("\\.")[0]) == null)
			throw new px("Поле " + field + " не найдено в классе " + cls.getName());
		String schema = cls.getName();
		Index i = new Index(field, unique);
		QueryFilter.Path path = new QueryFilter.Path(field.split("\\."));
		TreeMap<Long, Rec> recs = schemas.get(schema);
		if (recs != null) {
			for (Rec r : recs.values()) {
				Object key = QueryFilter.key(path.value(live(r), null));
				if (unique && key != null && i.map.containsKey(key))
					throw new px("Нарушение уникального ключа " + schema + "." + field + ": значение " + key
							+ " есть у объектов " + i.map.get(key).iterator().next() + " и " + r.oid);
				i.add(r.oid, key);
			}
		}
		indexes.computeIfAbsent(schema, k -> new LinkedHashMap<>()).put(field, i);
	}

	// ---------------------------------------------------------------- shrink / info

	synchronized void shrink() throws px {
		File tmp = new File(file.getPath() + ".shrink");
		long before = file.length();
		int count = 0;
		try {
			try (OutputStream o = new BufferedOutputStream(new FileOutputStream(tmp))) {
				o.write(ByteBuffer.allocate(8).putInt(MAGIC).putInt(VERSION).array());
				entry(o, payload(NEXT_OID, null, nextOid, null));
				count++;
				for (Map.Entry<String, TreeMap<Long, Rec>> s : schemas.entrySet()) {
					entry(o, payload(SCHEMA, s.getKey(), null, null));
					count++;
					for (Rec r : s.getValue().values()) {
						entry(o, payload(PUT, r.schema, r.oid, r.data));
						count++;
					}
				}
			}
			out.close();
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			entries = count;
		} catch (IOException e) {
			tmp.delete();
			throw new px("Не удалось сжать БД " + file, e);
		} finally {
			try {
				out = new BufferedOutputStream(new FileOutputStream(file, true));
			} catch (IOException e) {
				throw new px("Не удалось открыть БД " + file, e);
			}
		}
		if (DatabaseAdminFactory.verbose)
			System.out.println("Сжата БД " + file + ": " + before + " -> " + file.length() + " байт");
	}

	synchronized DatabaseInfo info() {
		Map<String, Integer> counts = new LinkedHashMap<>();
		int unreadable = 0;
		String firstError = null;
		for (Map.Entry<String, TreeMap<Long, Rec>> s : schemas.entrySet()) {
			counts.put(s.getKey(), s.getValue().size());
			for (Rec r : s.getValue().values()) {
				try {
					Codec.decode(r.data);
				} catch (px e) {
					unreadable++;
					if (firstError == null)
						firstError = r.schema + "#" + r.oid + ": " + e.getMessage();
				}
			}
		}
		List<String> idx = new ArrayList<>();
		for (Map.Entry<String, Map<String, Index>> e : indexes.entrySet())
			for (Index i : e.getValue().values())
				idx.add(e.getKey() + "." + i.field + (i.unique ? " (уникальный)" : ""));
		return new DatabaseInfo(file.getPath(), file.length(), entries, byOid.size(), nextOid, counts, idx,
				damaged, unreadable, firstError);
	}
}
