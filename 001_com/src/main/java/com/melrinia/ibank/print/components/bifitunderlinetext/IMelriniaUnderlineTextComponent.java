/*
 * Declares the contract for an underlined text component that is both a JasperReports report
 * component and a box container: a text expression plus a separate label with its own font,
 * evaluation time and group, indent, margin, vertical alignment and line-count limits, each as a
 * getter and setter pair.
 */
package com.melrinia.ibank.print.components.bifitunderlinetext;

import net.sf.jasperreports.engine.JRBoxContainer;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;

interface IMelriniaUnderlineTextComponent extends JRBoxContainer, Component {
    JRExpression getTextFieldExpression();

    String getLabel();

    int getFirstLineIndent();

    String getEvaluationGroup();

    EvaluationTimeEnum getEvaluationTimeValue();

    void setTextFieldExpression(JRExpression textFieldExpression);

    void setFirstLineIndent(int firstLineIndent);

    void setLabel(String label);

    JRFont getLabelFont();

    void setLabelFont(JRFont labelFont);

    void setEvaluationTimeValue(EvaluationTimeEnum evaluationTime);

    void setEvaluationGroup(String evaluationGroup);

    JRFont getFont();

    void setFont(JRFont font);

    int getTopMargin();

    void setTopMargin(int topMargin);

    /**
     * The minimum and maximum line counts are Integer rather than int, so either bound may be left
     * null while the other is set.
     */
    Integer getMinLinesNumber();

    void setMinLinesNumber(Integer minLinesNumber);

    Integer getMaxLinesNumber();

    void setMaxLinesNumber(Integer maxLinesNumber);

    VerticalTextAlignEnum getVerticalTextAlign();

    void setVerticalTextAlign(VerticalTextAlignEnum verticalTextAlign);
}
