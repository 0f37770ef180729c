// Stand-in for the outside library's renamed JSON tree (obfuscated package "__"): not the vendor's code.
// It hands everything on to Gson.
package __;

import com.google.gson.JsonArray;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A JSON array. */
@JsonAdapter(Element.GsonAdapter.class)
public class ElementArray extends Element implements Iterable<Element> {

	private final List<Element> elements = new ArrayList<>();

	ElementArray(JsonArray json) {
		super(json);
		for (com.google.gson.JsonElement e : json)
			elements.add(wrap(e));
	}

	@Override
	public Iterator<Element> iterator() {
		return elements.iterator();
	}
}
