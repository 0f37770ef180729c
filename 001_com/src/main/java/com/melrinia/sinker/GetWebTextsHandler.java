/*
 * Loads the bank's web text records from the main database ($ibank_dao) through OrmListLoader and
 * reports failures under CanNotLoadWebTexts.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.WebTexts;

/**
 * Тексты банка для страницы из iBank.odb (GET_WEB_TEXT).
 */
public class GetWebTextsHandler extends OrmListLoader {

    public GetWebTextsHandler() {
        super(WebTexts.class, "$ibank_dao", "CanNotLoadWebTexts");
    }
}
