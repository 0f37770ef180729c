/*
 * Builds the QUESTIONS list for a bargain confirmation. Answers are first grouped by their
 * QUESTION_NUM, then each question is paired with a group by its position. The client comment is
 * added as COMMENTS_FROM_CLIENT.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Формирует набор данных для вывода вопросов и ответов в подтверждении сделки
 */
public class BargainConfirmationBankContentPreparer implements IBankDataContentPreparer {

	@Override
	public boolean isNeededToPrepare(IExportService exportService, InfExportDocument document) {
		// Runs for every document, whatever its state.
		return true;
	}

	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params) {
		Map<Integer, List<Map<String, Object>>> answersByNum = new HashMap<>();
		for (InfExportContent answer : document.getList("ANSWER")) {
			Map<String, Object> answerParams = new HashMap<>();
			// QUESTION_NUM must be a Number. Answers that share a number keep their list order
			// within one group.
			int questionNum = ((Number) answer.get("QUESTION_NUM")).intValue();
			answerParams.put("ANSWER_TEXT", answer.get("ANSWER_TEXT"));
			answerParams.put("ANSWER_SELECTED", answer.get("ANSWER_SELECTED"));
			answerParams.put("COMMENT_TEXT", answer.get("COMMENT_TEXT"));

			List<Map<String, Object>> answersForQuestion = answersByNum.get(questionNum);
			if (answersForQuestion == null) {
				answersForQuestion = new ArrayList<Map<String, Object>>();
				answersByNum.put(questionNum, answersForQuestion);
			}
			answersForQuestion.add(answerParams);
		}

		InfExportContentList questions = document.getList("QUESTION");
		// Если вопрос один, то не надо его нумеровать
		boolean oneElement = questions.size() == 1;

		List<Map<String, Object>> questionsList = new ArrayList<>();
		int i = 0;
		// Questions are matched to answer groups by zero-based position i, so the first question
		// gets the answers whose QUESTION_NUM is 0. A position with no answers puts null into
		// ANSWERS_LIST.
		for (InfExportContent question : questions) {
			Map<String, Object> questionParams = new HashMap<>();
			questionParams.put("QUESTION_TEXT", question.get("QUESTION_TEXT"));
			if (!oneElement) {
				// Example: with three questions the ANSWER_NUM values are "1. ", "2. " and "3. ";
				// a single question gets no ANSWER_NUM key at all.
				questionParams.put("ANSWER_NUM", (i + 1) + ". ");
			}
			questionParams.put("ANSWERS_LIST", answersByNum.get(i));
			questionsList.add(questionParams);
			i++;
		}
		params.put("QUESTIONS", questionsList);
		params.put("COMMENTS_FROM_CLIENT", document.getClientComment());
	}

}
