package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Справочник контрагентов (получателей платежей) клиента: поля - по описанию "ref/recipients".
 */
@Ref(type = "recipients", scheme = RefUpdateScheme.TUS_CLIENT)
public class RcptInfo extends ContentRef {
}
