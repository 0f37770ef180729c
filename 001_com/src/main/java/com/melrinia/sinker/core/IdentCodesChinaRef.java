/*
 * Declares a ContentRef reference of type "ident_codes_china_ref", updated by the TUS_IBANK
 * scheme, with no members of its own.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "ident_codes_china_ref", scheme = RefUpdateScheme.TUS_IBANK)
public class IdentCodesChinaRef extends ContentRef {
}
