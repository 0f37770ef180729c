package com.melrinia.ibank.print.components.corporateibankstamp;

import com.melrinia.ibank.print.components.ComponentsUtils;

import java.awt.Font;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

/**
 * Класс для заполнения данными компонента штампа КИ-Подписи
 */
public class CorporateIBankStampFillComponent extends BaseFillComponent {

    /*
    Высота одной строки текстового поля тела штампа
     */
    private static final int BODY_FIELD_HEIGHT = 9;

    /*
    Высота одной строки текстового поля верхнего и нижнего колонтитулов
     */
    private static final int HEADER_FOOTER_FIELD_HEIGHT = 11;

    /*
    Отступ слева для текстовых полей в штампе
     */
    private static final int STAMP_TEXT_LEFT_PADDING = 3;

    /*
    Внутренний отступ текстовых полей штампа
     */
    private static final int STAMP_PADDING = 2;

    /*
    Высота штампа
     */
    private int stampHeight;

    /*
    Ширина штампа
     */
    private int stampWidth;

    /*
    Доступная высота под текстовые поля
     */
    private int availableHeight;

    private CorporateIBankStampComponent component;

    /*
    Все значения полей комопонента
     */
    private Map<String, String> fieldValues = new HashMap<>();

    /*
    Список вычисленных элементов отчёта: текстовых полей и границ
     */
    private List<JRPrintElement> stampElements;

    private Locale locale;

    /**
     * This shares the same component definition, but field values are not carried over. The new
     * instance must be evaluated again.
     */
    public CorporateIBankStampFillComponent(CorporateIBankStampFillComponent component) {
        this(component.getComponent());
    }

    public CorporateIBankStampFillComponent(CorporateIBankStampComponent component) {
        this.component = component;
    }

    /**
     * Вычисляет значения выражений полей согласно типу заполнения evaluationType
     *
     * @param evaluationType - тип заполнения
     * @throws JRException - исключение
     */
    public void evaluate(byte evaluationType) throws JRException {
        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            Object evaluate = fillContext.evaluate(entry.getValue(), evaluationType);
            // A null result stays null instead of becoming the text "null", so the notEmpty checks
            // treat a missing value as empty.
            fieldValues.put(entry.getKey(), evaluate == null ? null : String.valueOf(evaluate));
        }
    }

    /**
     * Выполняет все вычисления, связанные с размерами, заполненностью, расстояние колонтитулов.
     *
     * @param availableHeight - доступная высота для заполнения
     * @return FillPrepareResult.printStretch - результат
     */
    @Override
    public FillPrepareResult prepare(int availableHeight) {

        /*
        Доступная высота передаётся извне
         */
        this.availableHeight = availableHeight;

        // The locale is read here in prepare, before any text is built. Every localized message in
        // the stamp depends on it.
        locale = (Locale)fillContext.getFiller().getMasterFiller().getParameterValuesMap().get("REPORT_LOCALE");
        makeStampElements();

        // The height is the bottom of the last placed element. Passing false reports that the
        // stamp does not overflow, even if its content exceeds the height offered.
        return FillPrepareResult.printStretch(stampHeight, false);
    }

    /**
     * Создаёт все элементы (текстовые поля и границы) штампа, а также вычисляет их размеры.
     */
    private void makeStampElements() {

        /*
        Тут будут созданы все необходимые элементы
         */
        stampElements = new ArrayList<>();

        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        /*
        Общий шрифт для всех верхних и нижних колонтитулов
         */
        Font commonFont = new Font(Font.SERIF, Font.BOLD, 8);

        // A non-empty second key means the document carries several signatures, so the plural
        // "authentic" message is chosen.
        boolean groupSigned = ComponentsUtils.notEmpty(fieldValues.get("KEY_2"));

        stampWidth = fillContext.getComponentElement().getWidth();

        /*
        Нужно локализовывать полученные в XML значения
         */
        String signsStatusText;
        // A missing or null CHECK_SIGNS_RES makes this switch throw NullPointerException. Any
        // value other than "true", "false" or "not_checked" throws IllegalArgumentException, so
        // the stamp is never built with an unknown status.
        switch (fieldValues.get("CHECK_SIGNS_RES")) {
            case "true": {
                signsStatusText = groupSigned ?
                        ComponentsUtils.getLocalizedMessage("essAuthentic", locale) :
                        ComponentsUtils.getLocalizedMessage("esAuthentic", locale);
                break;
            }
            case "false": {
                // The leading line break starts the failure message on its own line, after the
                // system date in the header.
                signsStatusText = "\n" + ComponentsUtils.getLocalizedMessage("esAuthenticationFailed", locale);
                break;
            }
            case "not_checked": {
                signsStatusText = ComponentsUtils.getLocalizedMessage("esNotChecked", locale);
                break;
            }
            default:
                throw new IllegalArgumentException("Некорректный статус подписи: " + fieldValues.get("CHECK_SIGNS_RES"));
        }

        String headerText = ComponentsUtils.getLocalizedMessage("deliveredByIbank2System", locale) + " " +
                fieldValues.get("iBANK_SYSTEM_DATE") + " " + signsStatusText;

        JRBasePrintText stampCaption = ComponentsUtils.makeTextField(defaultStyleProvider, 0, 0,
                stampWidth, HEADER_FOOTER_FIELD_HEIGHT,
                commonFont, headerText);

        ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(
                fillContext.getFiller().getJasperReportsContext(),
                stampCaption, availableHeight);

        /*
        Добавляем к высоте заголовка внутренний отступ
         */
        stampCaption.setHeight(stampCaption.getHeight() + STAMP_PADDING);

        /*
        Явное установление внутренних паддингов - внутренних отступов
         */
        setLeftTopPadding(stampCaption);
        /*
        Нижняя граница заголовка штампа
         */
        ComponentsUtils.addBorder(stampCaption,
                0f, 0f, 0f, 0.5f);
        stampElements.add(stampCaption);

        int textPos = stampCaption.getY() + stampCaption.getHeight();

        // The availableHeight field shrinks as rows are placed, so later stretch calls get only
        // the height still left. prepare resets it on every call.
        availableHeight -= stampCaption.getHeight();

        String docId = fieldValues.get("DOC_ID");
        docId = docId == null ? "" : docId;
        /*
        Ширина текстового поля констатации номера документа в iBank 2
         */
        int docIdKeyFieldWidth = (int) (stampWidth * 0.45);
        /*
        Ширина текстового поля для даты и времени печати
         */
        int timeOfPrintingFieldWidth = stampWidth - docIdKeyFieldWidth;

        // The row is split 45/55 and the cast truncates. For stampWidth 201 the document ID cell
        // is 90 wide and the print-time cell is 111, so the rounding goes to the right cell.
        JRBasePrintText docIdField = ComponentsUtils.makeTextField(defaultStyleProvider, 0, textPos,
                docIdKeyFieldWidth, HEADER_FOOTER_FIELD_HEIGHT,
                commonFont, ComponentsUtils.getLocalizedMessage("documentId", locale) + docId);

        // This row has a fixed height of 13 (11 + 2) and is not stretched, so its height does not
        // depend on the length of the text.
        docIdField.setHeight(HEADER_FOOTER_FIELD_HEIGHT + 2);

        setLeftTopPadding(docIdField);

        ComponentsUtils.addBorder(docIdField,
                0f, 0f, 0.5f, 0.5f);
        stampElements.add(docIdField);

        // It starts at x = docIdKeyFieldWidth and the same textPos, so both cells share one row
        // and together span the full stamp width.
        JRBasePrintText timeOfPrintingField = ComponentsUtils.makeTextField(defaultStyleProvider,
                docIdKeyFieldWidth, textPos,
                timeOfPrintingFieldWidth, HEADER_FOOTER_FIELD_HEIGHT,
                commonFont, ComponentsUtils.getLocalizedMessage("print", locale) + fieldValues.get("CURRENT_TIME"));


        timeOfPrintingField.setHeight(HEADER_FOOTER_FIELD_HEIGHT + 2);
        setLeftTopPadding(timeOfPrintingField);

        ComponentsUtils.addBorder(timeOfPrintingField,
                0f, 0f, 0f, 0.5f);
        stampElements.add(timeOfPrintingField);

        /*
        Сдвигаем позицию на высоту поля времени печати
         */
        textPos = timeOfPrintingField.getY() + timeOfPrintingField.getHeight();

        availableHeight -= timeOfPrintingField.getHeight();

        // All elements are positioned from y = 0 of the frame, so the final y position is the
        // total stamp height.
        stampHeight = fillStampBody(defaultStyleProvider, textPos);
    }

    /**
     * Метод для инициализации компонента данными (создаёт конечный объект).
     *
     * @return - созданный объект JRPrintFrame, содержащий список всех
     * текстовых полей с данными
     */
    @Override
    public JRPrintElement fill() {
        // The outer frame gets a 1-point border on every side. The inner rows draw only their own
        // dividers.
        JRTemplateFrame templateFrame = new JRTemplateFrame(fillContext.getElementOrigin(),
                fillContext.getDefaultStyleProvider());

        ComponentsUtils.addBorder(templateFrame, 1f, 1f, 1f, 1f);

        // deduplicate lets stamps with equal frame templates share one template object.
        JRTemplateFrame template = (JRTemplateFrame) deduplicate(templateFrame);

        JRTemplatePrintFrame frame = new JRTemplatePrintFrame(template, fillContext.getPrintElementOriginator());

        /*
         * Добавляем все собранные в коллекцию необходимые текстовые поля и границы
         */
        frame.addElements(stampElements);

        frame.setX(fillContext.getComponentElement().getX());
        frame.setY(fillContext.getElementPrintY());
        // The width and height come from prepare, so fill must run after prepare.
        frame.setWidth(stampWidth);
        frame.setHeight(stampHeight);

        return frame;
    }

    /*
    Возвращает заполняемый компонент
     */
    public CorporateIBankStampComponent getComponent() {
        return component;
    }

    /**
     * Заполняет тело штампа
     *
     * @param defaultStyleProvider - провайдер стилей
     * @param textPosY             - начальная позиция
     */
    private int fillStampBody(JRDefaultStyleProvider defaultStyleProvider, int textPosY) {

        List<Map.Entry<String, String>> keys = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();

        String key1 = fieldValues.get("KEY_1");
        String key2 = fieldValues.get("KEY_2");
        String key3 = fieldValues.get("KEY_3");

        if (ComponentsUtils.notEmpty(key1)) {
            keys.add(prepareSignEntry(1));
            slots.add(1);
        }

        if (ComponentsUtils.notEmpty(key2)) {
            keys.add(prepareSignEntry(2));
            slots.add(2);
        }

        if (ComponentsUtils.notEmpty(key3)) {
            keys.add(prepareSignEntry(3));
            slots.add(3);
        }

        /*
        Если нет ключей, то и заполнять нечего
         */
        if (keys.isEmpty()) {
            // With no signer keys the body is empty and the stamp ends right below the header
            // rows.
            return textPosY;
        }

        /*
        Текстовое поле ключа
         */
        int keyFieldWidth = (int) (stampWidth * 0.48);
        /*
        Текстовое поле данных по ключу
         */
        int dataFieldWidth = stampWidth - keyFieldWidth;

        /*
        Шрифт одинаков для всех полей штампа.
         */
        Font commonFont = new Font(Font.SERIF, Font.BOLD, BODY_FIELD_HEIGHT - 2);

        JasperReportsContext jrContext = fillContext.getFiller().getJasperReportsContext();

        int keyIndex = 0;
        for (Map.Entry<String, String> key : keys) {
            int codeIndex = slots.get(keyIndex++);
            // The entry's key text is placed in the right column, from x = 48% of the width. The
            // entry's value goes in the left column. For stampWidth 200 the columns are 96 and 104
            // wide. The body font is size 7 (BODY_FIELD_HEIGHT - 2).
            JRBasePrintText keyField = ComponentsUtils.makeTextField(defaultStyleProvider,
                    keyFieldWidth, textPosY, dataFieldWidth, BODY_FIELD_HEIGHT,
                    commonFont, key.getKey());

            ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(jrContext, keyField, availableHeight);

            setLeftTopPadding(keyField);

            JRBasePrintText dataField = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, textPosY, keyFieldWidth, BODY_FIELD_HEIGHT,
                    commonFont, key.getValue());

            ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(jrContext, dataField, availableHeight);

            setLeftTopPadding(dataField);

            // The row height is the taller of the two wrapped cells. For example, cells of 18 and
            // 27 give a row of 27.
            int keyFieldHeight = Math.max(keyField.getHeight(), dataField.getHeight());

            // Only signers with a code get both cells resized to one height (27 + 2 = 29 in the
            // example) and a bottom line. Otherwise each cell keeps its own wrapped height, but
            // the position still advances by the larger one.
            if (ComponentsUtils.notEmpty(fieldValues.get("CODE_" + codeIndex))) {
                /*
                Добавляем ещё 2 пункта к высоте
                */
                keyFieldHeight += 2;
                keyField.setHeight(keyFieldHeight);
                /*
                 * Добавляем нижнюю границу полю ключа
                 */
                ComponentsUtils.addBorder(keyField,
                        0f, 0f, 0f, 0.5f);

                dataField.setHeight(keyFieldHeight);
                /*
                 * Добавляем нижнюю границу полю данных по ключу
                 */
                ComponentsUtils.addBorder(dataField,
                        0f, 0f, 0f, 0.5f);
            }

            stampElements.add(keyField);
            stampElements.add(dataField);

            textPosY += keyFieldHeight;

            availableHeight -= keyFieldHeight;

            String validFrom = fieldValues.get("VALIDITY_FROM_" + codeIndex);

            // The validity row is added only when a start date is present. The end date is passed
            // on as it is, even if it is null.
            if (ComponentsUtils.notEmpty(validFrom)) {
                /* 
                Линия действия ключа шириной на всю строку 
                */
                String validTo = fieldValues.get("VALIDITY_TO_" + codeIndex);
                textPosY = fillValidityKey(defaultStyleProvider, commonFont, textPosY,
                        validFrom, validTo);
            }
        }

        return textPosY;
    }

    /**
     * Заполняет значения для полей Действителен с Действителен по
     *
     * @param defaultStyleProvider - провайдер стилей
     * @param commonFont           - параметры шрифта
     * @param textPosY             - начальная позиция
     * @param validFrom            - от
     * @param validTo              - до
     */
    private int fillValidityKey(JRDefaultStyleProvider defaultStyleProvider,
                                Font commonFont,
                                int textPosY,
                                String validFrom,
                                String validTo) {

        /*
         * По ширине на всю строку
         */
        JRBasePrintText validityKeyField = ComponentsUtils.makeTextField(defaultStyleProvider,
                0, textPosY,
                stampWidth, HEADER_FOOTER_FIELD_HEIGHT,
                commonFont, ComponentsUtils.getLocalizedMessage("validityKey", locale,
                validFrom, validTo));

        // This row has a fixed height of 13 and is not stretched, like the document ID row.
        validityKeyField.setHeight(HEADER_FOOTER_FIELD_HEIGHT + 2);

        ComponentsUtils.addBorder(validityKeyField,
                0f, 0f, 0f, 0.5f);

        setLeftTopPadding(validityKeyField);

        stampElements.add(validityKeyField);

        textPosY += validityKeyField.getHeight();

        availableHeight -= validityKeyField.getHeight();

        return textPosY;
    }

    /**
     * Установка левой и верхней сторон отступа
     *
     * @param fieldToSet - текстовое поле
     */
    private void setLeftTopPadding(JRBasePrintText fieldToSet) {
        fieldToSet.getLineBox().setLeftPadding(STAMP_TEXT_LEFT_PADDING);
        fieldToSet.getLineBox().setTopPadding(STAMP_PADDING);
    }

    /**
     * Подготовка данных для подписи в разных формах
     *
     * @param index - индекс
     */
    private AbstractMap.SimpleEntry<String, String> prepareSignEntry(int index) {
        String simpleEsCode;
        // The assignment inside the condition both reads and tests CODE_n. A signer with a code
        // gets a two-line key text (simple ES code and technical key ID), and the employee ID is
        // appended to the name.
        if (ComponentsUtils.notEmpty(simpleEsCode = fieldValues.get("CODE_" + index))) {
            String esCode = ComponentsUtils.getLocalizedMessage("simpleEsCode", locale, simpleEsCode) +
                    "\n" + ComponentsUtils.getLocalizedMessage("techKeyId", locale, fieldValues.get("KEY_" + index));
            String esSigner = fieldValues.get("SIGNER_NAME_" + index) +
                    " (ID " + fieldValues.get("EMP_ID_" + index) + ")";
            return new AbstractMap.SimpleEntry<>(esCode, esSigner);
        }
        // A signer without a code gets a single-line key text and a value holding only the
        // signer's name.
        String esCode = ComponentsUtils.getLocalizedMessage("esId138I", locale) + fieldValues.get("KEY_" + index);
        return new AbstractMap.SimpleEntry<>(esCode, fieldValues.get("SIGNER_NAME_" + index));
    }
}
