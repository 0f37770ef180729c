package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Информация по банку с bic-ом российским.
 * 
 * @class RussianSWIFTInfo
 */
@Ref(type = "russian_swift", scheme = RefUpdateScheme.TUS_IBANK)
public class RussianSWIFTInfo extends BIC {

	public String name;
	public String city;
	public String account;
	/**
	 * Способ доставки карты. PLENS: "4" - передать в Налоговую службу. "5" -
	 * передать в Банк. "0" - передать клиенту. NPS: "0" - забрать из Банка. "1"
	 * - доставить
	 */
	@Deprecated
	public String delivery;
	public String regn;
	@Deprecated
	public int zNpsParticipant;
	/**
	 * Состояние.
	 * 
	 * <ul>
	 * <li>0 - обычный
	 * <li>1 - особый порядок оплаты доставки
	 * <li>2 - непрямые расчеты
	 * <li>3 - резиденты
	 * </ul>
	 */
	public int zState;

	public String toString() {
		// FIXME: писать все поля!
		StringBuilder sb = new StringBuilder();
		// bic is inherited from BIC. The output has no class name or brackets and reads as a bare
		// field list.
		sb.append("bic=").append(this.bic).append(", ");
		sb.append("name=").append(this.name).append(", ");
		sb.append("city=").append(this.city).append(", ");
		sb.append("account=").append(this.account).append(", ");
		sb.append("regn=").append(this.regn).append(", ");
		// zState is printed as its raw code (0 to 3 as listed on the field). The last field takes
		// no trailing separator.
		sb.append("zState=").append(this.zState);
		return sb.toString();
	}
}
