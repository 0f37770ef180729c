/*
 * Static helpers for stamp components. They build print text fields in fixed fonts, estimate the
 * height of wrapped text with AWT font metrics to stretch fields, draw borders, join non-blank
 * strings and load localized labels. Stretching runs from toAwtFont to the line metrics, then
 * counts lines per paragraph, clamps the height and finally updates the field's line spacing,
 * leading offset, text height and height. All state is constant, so the methods can be called in
 * any order.
 */
package com.melrinia.ibank.print.components;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JRBoxContainer;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;

/**
 * Общие методы пользовательских компонентов печатных форм (штампов): выражения, текстовые поля,
 * их растяжение по тексту, рамки и локализованные надписи.
 */
public final class ComponentsUtils {
    private static final String BUNDLE = "com.melrinia.ibank.print.components.messages";
    /** Шрифт надписей штампов; семейство с кириллицей, доступное и при экспорте в PDF. */
    private static final String SERIF_FAMILY = "DejaVu Serif";
    private static final String SANS_FAMILY = "DejaVu Sans";
    /**
     * Size used by the alignment overload of makeTextField. The Font overload takes the size from
     * the font.
     */
    private static final float DEFAULT_FONT_SIZE = 7f;
    private static final int WRAP_RESERVE = 4;
    /**
     * Identity transform with antialiasing and fractional metrics. It is shared by all
     * measurements, which is possible because FontRenderContext is immutable.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private ComponentsUtils() {
    }

    /**
     * Текст выражения, читающего значение key из карты bank-data.
     */
    public static String makeBankDataExpression(String key) {
        // For example, "DOC_ID" gives $F{bank-data}.get("DOC_ID"). The key is inserted without
        // escaping.
        return "$F{bank-data}.get(\"" + key + "\")";
    }

    public static JRBasePrintText makeTextField(JRDefaultStyleProvider styleProvider, int x, int y, int width, int height,
                                                HorizontalTextAlignEnum align, String text) {
        JRBasePrintText field = makeField(styleProvider, x, y, width, height, text);
        field.setFontName(SERIF_FAMILY);
        field.setFontSize(DEFAULT_FONT_SIZE);
        field.setHorizontalTextAlign(align);
        return field;
    }

    public static JRBasePrintText makeTextField(JRDefaultStyleProvider styleProvider, int x, int y, int width, int height,
                                                Font font, String text) {
        JRBasePrintText field = makeField(styleProvider, x, y, width, height, text);
        // Only the logical family or name "SansSerif" maps to DejaVu Sans. Any other font, for
        // example Arial, is printed in DejaVu Serif. The integer point size becomes a float.
        field.setFontName(Font.SANS_SERIF.equals(font.getFamily()) || Font.SANS_SERIF.equals(font.getName())
                ? SANS_FAMILY : SERIF_FAMILY);
        field.setFontSize((float) font.getSize());
        field.setBold(font.isBold());
        field.setItalic(font.isItalic());
        field.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
        return field;
    }

    private static JRBasePrintText makeField(JRDefaultStyleProvider styleProvider, int x, int y, int width, int height,
                                             String text) {
        JRBasePrintText field = new JRBasePrintText(styleProvider);
        field.setX(x);
        field.setY(y);
        field.setWidth(width);
        field.setHeight(height);
        // Null text is stored as an empty string, so measuring and printing never see null.
        field.setText(text == null ? "" : text);
        field.setVerticalTextAlign(VerticalTextAlignEnum.TOP);
        field.setLineSpacingFactor(1f);
        field.setLeadingOffset(0f);
        // Text height starts equal to the box height, and stretching recalculates it.
        field.setTextHeight(height);
        return field;
    }

    /**
     * Растягивает поле по высоте текста с переносом в любом месте строки, не выше availableHeight.
     */
    public static void stretchTextField(JasperReportsContext context, JRBasePrintText field, int availableHeight) {
        // Breaks lines at any character.
        stretch(field, availableHeight, false);
    }

    /**
     * Растягивает поле по высоте текста с переносом по словам, не выше availableHeight.
     */
    public static void stretchTextFieldWithTextWrappingInTheWords(JasperReportsContext context, JRBasePrintText field,
                                                                  int availableHeight) {
        stretch(field, availableHeight, true);
    }

    private static void stretch(JRBasePrintText field, int availableHeight, boolean byWords) {
        Font font = toAwtFont(field);
        JRLineBox box = field.getLineBox();
        // Only the vertical padding is added to the text height, while the horizontal padding
        // narrows the width instead.
        int padding = box.getTopPadding() + box.getBottomPadding();
        // Stamps add their cell padding after stretching, so a few points are kept in reserve.
        float width = field.getWidth() - box.getLeftPadding() - box.getRightPadding() - WRAP_RESERVE;
        // Ascent, descent and leading of a sample string give the height of one line in this font.
        LineMetrics metrics = font.getLineMetrics("Ag", FRC);
        float lineHeight = metrics.getAscent() + metrics.getDescent() + metrics.getLeading();
        int lines = 0;
        // The -1 limit keeps trailing empty paragraphs, so "a\n" counts as two lines.
        for (String paragraph : field.getFullText().split("\n", -1)) {
            lines += countLines(paragraph, font, width, byWords);
        }
        // Empty text still reserves one line.
        float textHeight = Math.max(1, lines) * lineHeight;
        // The height never drops below the field's own height, and availableHeight ≤ 0 means no
        // cap. Suppose a line height of 8.2, 3 lines, padding 4, field height 20 and
        // availableHeight 26. Then 24.6 rounds up to 25, plus 4 gives 29, which is capped to 26.
        // The text height becomes min(24.6, 22) = 22.
        int height = Math.max(field.getHeight(), (int) Math.ceil(textHeight) + padding);
        if (availableHeight > 0) {
            height = Math.min(height, Math.max(field.getHeight(), availableHeight));
        }
        // Line spacing is set to the measured line height divided by the font size, so rendering
        // uses the same line height the estimate assumed.
        field.setLineSpacingFactor(lineHeight / font.getSize2D());
        field.setLeadingOffset(-metrics.getDescent());
        field.setTextHeight(Math.min(textHeight, height - padding));
        field.setHeight(height);
    }

    private static int countLines(String text, Font font, float width, boolean byWords) {
        // An empty paragraph, or a usable width of zero or less, counts as one line.
        if (text.isEmpty() || width <= 0) {
            return 1;
        }
        if (!byWords) {
            // Greedy per-character fit. A character that would overflow starts a new line, unless
            // the line is still empty, so one over-wide character stays on its own line. With
            // width 10 and characters 4 wide, "abc" gives 2 lines.
            int lines = 1;
            float lineWidth = 0;
            for (int i = 0; i < text.length(); i++) {
                // Each character is measured on its own, so kerning between neighbours is not
                // counted.
                float charWidth = (float) font.getStringBounds(text, i, i + 1, FRC).getWidth();
                if (lineWidth + charWidth > width && lineWidth > 0) {
                    lines++;
                    lineWidth = 0;
                }
                lineWidth += charWidth;
            }
            return lines;
        }
        AttributedString attributed = new AttributedString(text);
        attributed.addAttribute(TextAttribute.FONT, font);
        // LineBreakMeasurer breaks at word boundaries. A word wider than the line is broken inside
        // the word.
        LineBreakMeasurer measurer = new LineBreakMeasurer(attributed.getIterator(), FRC);
        int lines = 0;
        while (measurer.getPosition() < text.length()) {
            TextLayout layout = measurer.nextLayout(width);
            // A null layout ends the loop, so the count cannot run forever.
            if (layout == null) {
                break;
            }
            lines++;
        }
        return Math.max(1, lines);
    }

    /**
     * Rebuilds the field's font from its name, size, bold and italic flags. Italic maps to oblique
     * posture.
     */
    private static Font toAwtFont(JRBasePrintText field) {
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.FAMILY, field.getFontName());
        attributes.put(TextAttribute.SIZE, field.getFontsize());
        if (field.isBold()) {
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }
        if (field.isItalic()) {
            attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        return new Font(attributes);
    }

    /**
     * Рисует линии рамки указанной толщины; 0 - линии нет.
     */
    public static void addBorder(JRBoxContainer container, float left, float top, float right, float bottom) {
        JRLineBox box = container.getLineBox();
        setPen(box.getLeftPen(), left);
        setPen(box.getTopPen(), top);
        setPen(box.getRightPen(), right);
        setPen(box.getBottomPen(), bottom);
    }

    /**
     * A width of 0 or less leaves the pen as it was, without clearing it.
     */
    private static void setPen(JRPen pen, float width) {
        if (width > 0) {
            pen.setLineWidth(width);
            pen.setLineColor(java.awt.Color.BLACK);
        }
    }

    public static boolean isEmpty(String value) {
        // Whitespace-only strings count as empty.
        return value == null || value.trim().isEmpty();
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Соединяет непустые части разделителем.
     */
    public static String join(String separator, String... parts) {
        // Null and blank parts are skipped, and kept parts are appended untrimmed with the
        // separator only between them. join(", ", "a", " ", null, "b") gives "a, b".
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (notEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Надпись штампа на языке формы; args подставляются по шаблону MessageFormat.
     */
    public static String getLocalizedMessage(String key, Locale locale, Object... args) {
        // The base bundle is Russian, so the JVM default locale must not be tried before it.
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale == null ? new Locale("ru", "RU") : locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        String pattern;
        try {
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key shows up on the stamp as the key text itself.
            return key;
        }
        // Without arguments the pattern is returned as is, so its quotes and braces stay literal.
        // With arguments, MessageFormat treats single quotes as escapes and replaces {0}, {1} and
        // so on.
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
