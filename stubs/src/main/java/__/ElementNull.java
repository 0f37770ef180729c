// Stand-in for the outside library's renamed JSON tree (obfuscated package "__"): not the vendor's code.
// It hands everything on to Gson.
package __;

import com.google.gson.JsonNull;
import com.google.gson.annotations.JsonAdapter;

/** The JSON null. */
@JsonAdapter(Element.GsonAdapter.class)
public class ElementNull extends Element {

	static final ElementNull INSTANCE = new ElementNull();

	private ElementNull() {
		super(JsonNull.INSTANCE);
	}
}
