// Stand-in for the outside library's renamed JSON tree (obfuscated package "__"): not the vendor's code.
// It hands everything on to Gson.
package __;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/** A JSON value over a Gson JsonElement; Gson reads and writes it as plain JSON. */
@JsonAdapter(Element.GsonAdapter.class)
public class Element {

	final JsonElement json;

	Element(JsonElement json) {
		this.json = json;
	}

	static Element wrap(JsonElement json) {
		if (json == null || json.isJsonNull())
			return ElementNull.INSTANCE;
		if (json.isJsonObject())
			return new ElementObject(json.getAsJsonObject());
		if (json.isJsonArray())
			return new ElementArray(json.getAsJsonArray());
		return new Element(json);
	}

	public ElementObject getAsObject() {
		if (this instanceof ElementObject)
			return (ElementObject) this;
		throw new IllegalStateException("Not a JSON Object: " + this);
	}

	public ElementArray getAsArray() {
		if (this instanceof ElementArray)
			return (ElementArray) this;
		throw new IllegalStateException("Not a JSON Array: " + this);
	}

	public String getAsString() {
		return json.getAsString();
	}

	public long getAsLong() {
		return json.getAsLong();
	}

	public int getAsInt() {
		return json.getAsInt();
	}

	public boolean getAsBoolean() {
		return json.getAsBoolean();
	}

	@Override
	public String toString() {
		return json.toString();
	}

	/** Lets Gson turn JSON text into these classes and back. */
	public static class GsonAdapter implements JsonSerializer<Element>, JsonDeserializer<Element> {

		@Override
		public JsonElement serialize(Element src, Type type, JsonSerializationContext context) {
			return src.json;
		}

		@Override
		public Element deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			return wrap(json);
		}
	}
}
