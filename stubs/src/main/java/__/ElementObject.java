// Stand-in for the outside library's renamed JSON tree (obfuscated package "__"): not the vendor's code.
// It hands everything on to Gson.
package __;

import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON object; members holds its entries in order. */
@JsonAdapter(Element.GsonAdapter.class)
public class ElementObject extends Element {

	public final Map<String, Element> members = new LinkedHashMap<>();

	ElementObject(JsonObject json) {
		super(json);
		for (Map.Entry<String, com.google.gson.JsonElement> e : json.entrySet())
			members.put(e.getKey(), wrap(e.getValue()));
	}

	public Element get(String name) {
		return members.get(name);
	}
}
