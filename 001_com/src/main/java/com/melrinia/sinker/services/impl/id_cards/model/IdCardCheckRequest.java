/*
 * Holds an identity-document check request: the document's details as the page sends them, an
 * optional owner birth date, an optional check date and a flag that lets the subdivision code stay
 * empty. The nested IdCardData keeps every document field as text, including the issue date, so
 * any parsing is done by the code that reads these getters. Neither class has setters or
 * constructor arguments, so fields are filled only by reflective binding; unbound fields read as
 * null or false.
 */
package com.melrinia.sinker.services.impl.id_cards.model;

import com.melrinia.sinker.services.rest.validation.NotNull;

/**
 * Запрос проверки документа, удостоверяющего личность.
 */
public class IdCardCheckRequest {

    /** Реквизиты документа */
    @NotNull(message = "Отсутствуют реквизиты документа, удостоверяющего личность")
    private IdCardData idCard;
    /** Дата рождения владельца (ДД.ММ.ГГГГ), необязательна */
    private String personBirthDate;
    /** Дата, на которую проверяется документ (ДД.ММ.ГГГГ); пустая - текущая дата */
    private String idCardCheckDate;
    /** Код подразделения можно не заполнять */
    private boolean optionalCodeSubdivision;

    /**
     * Non-null once the NotNull rule on the field has been applied; the fields inside it are not
     * checked here.
     */
    public IdCardData getIdCard() {
        return idCard;
    }

    public String getPersonBirthDate() {
        return personBirthDate;
    }

    public String getIdCardCheckDate() {
        return idCardCheckDate;
    }

    /**
     * Defaults to false when the request does not set it.
     */
    public boolean isOptionalCodeSubdivision() {
        return optionalCodeSubdivision;
    }

    /**
     * Реквизиты документа в том виде, в каком их передает страница (даты - текстом ДД.ММ.ГГГГ).
     */
    public static class IdCardData {
        private String type;
        private String other;
        private String serial;
        private String number;
        /**
         * Text in DD.MM.YYYY form, not a parsed date.
         */
        private String issueDate;
        private String issuer;
        /**
         * Whether this may be empty is governed by the outer request's optionalCodeSubdivision
         * flag.
         */
        private String subCode;

        public String getType() {
            return type;
        }

        public String getOther() {
            return other;
        }

        public String getSerial() {
            return serial;
        }

        public String getNumber() {
            return number;
        }

        public String getIssueDate() {
            return issueDate;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getSubCode() {
            return subCode;
        }
    }
}
