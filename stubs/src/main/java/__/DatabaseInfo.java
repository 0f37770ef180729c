// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import java.util.List;
import java.util.Map;

/** What Database.getInfo() reports about a database file; the report is its toString(). */
public class DatabaseInfo {

	private final String file;
	private final long size;
	private final int entries;
	private final int objects;
	private final long nextOid;
	private final Map<String, Integer> schemas;
	private final List<String> indexes;
	private final long damaged;
	private final int unreadable;
	private final String firstError;

	DatabaseInfo(String file, long size, int entries, int objects, long nextOid, Map<String, Integer> schemas,
			List<String> indexes, long damaged, int unreadable, String firstError) {
		this.file = file;
		this.size = size;
		this.entries = entries;
		this.objects = objects;
		this.nextOid = nextOid;
		this.schemas = schemas;
		this.indexes = indexes;
		this.damaged = damaged;
		this.unreadable = unreadable;
		this.firstError = firstError;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("БД: ").append(file).append('\n');
		sb.append("Размер файла: ").append(size).append(" байт, записей в журнале: ").append(entries).append('\n');
		sb.append("Объектов: ").append(objects).append(", следующий oid: ").append(nextOid).append('\n');
		sb.append("Схемы (").append(schemas.size()).append("):\n");
		for (Map.Entry<String, Integer> e : schemas.entrySet())
			sb.append("    ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		for (String i : indexes)
			sb.append("Индекс: ").append(i).append('\n');
		if (damaged > 0)
			sb.append("Отброшен повреждённый конец файла: ").append(damaged).append(" байт\n");
		if (unreadable > 0)
			sb.append("Нечитаемых объектов: ").append(unreadable).append(" (").append(firstError).append(")\n");
		sb.append(damaged == 0 && unreadable == 0 ? "Ошибок нет" : "Найдены ошибки");
		return sb.toString();
	}
}
