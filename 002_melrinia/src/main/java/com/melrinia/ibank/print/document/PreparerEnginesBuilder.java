/*
 * Collects one preparer engine per document type and turns them into a PreparerEngines lookup.
 * Each engine pairs a user-data chain with a bank-data chain. Shared built-in preparers sit around
 * classes named in semicolon-separated lists, which are created by reflection. The "doc/budget"
 * type gets a reduced set of chains, with no card masking, base, stamps or sign preparers. Call
 * append for each configured type, then build, which adds a default engine holding built-ins only.
 */
package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.content.BaseContentPreparer;
import com.melrinia.ibank.print.document.content.CardNumberPreparer;
import com.melrinia.ibank.print.document.content.ContentPreparerComponent;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.content.PrintPreparerComponent;
import com.melrinia.ibank.print.document.content.SignContentPreparer;
import com.melrinia.ibank.print.document.content.StampsContentPreparer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreparerEnginesBuilder {
    // Общие преобразователи, не требующие загрузки через загрузчик классов
    private static final ContentPreparerComponent CONTENT_PREPARER_COMPONENT = new ContentPreparerComponent();
    /**
     * These static instances are shared by every engine from every builder, so one object serves
     * all document types at once.
     */
    private static final CardNumberPreparer CARD_NUMBER_PREPARER = new CardNumberPreparer();
    private static final BaseContentPreparer BASE_CONTENT_PREPARER = new BaseContentPreparer();
    private static final StampsContentPreparer STAMPS_CONTENT_PREPARER = new StampsContentPreparer();
    private static final SignContentPreparer SIGN_CONTENT_PREPARER = new SignContentPreparer();
    private static final PrintPreparerComponent PRINT_PREPARER_COMPONENT = new PrintPreparerComponent();

    /**
     * Keyed by document type; appending the same type twice keeps only the later engine.
     */
    private Map<String, PreparerEngine> engines = new HashMap<String, PreparerEngine>();
    private ILogService logService;

    public PreparerEnginesBuilder(ILogService logService) {
        this.logService = logService;
    }

    /**
     * Either class list may be null or empty; the engine then holds only the built-in preparers
     * for its kind.
     */
    public void append(String docType, String userDataContentPreparerClasses, String bankDataContentPreparerClasses) {
        // Only the exact type "doc/budget" takes the reduced budget chains; every other type gets
        // the standard ones.
        PreparerEngine engine = "doc/budget".equals(docType) ?
                buildBudgetEngine(userDataContentPreparerClasses, bankDataContentPreparerClasses) :
                buildEngine(userDataContentPreparerClasses, bankDataContentPreparerClasses);
        engines.put(docType, engine);
    }

    public PreparerEngines build() {
        PreparerEngine defaultEngine = buildDefaultEngine();
        return new PreparerEngines(defaultEngine, engines);
    }

    /**
     * Passing null lists makes the fallback engine used by PreparerEngines for unregistered types
     * carry the built-ins alone.
     */
    private PreparerEngine buildDefaultEngine() {
        return buildEngine(null, null);
    }

    private PreparerEngine buildEngine(String userDataContentPreparerClasses, String bankDataContentPreparerClasses) {
        List<IUserDataContentPreparer> userDataPreparers =
                makeUserDataContentPreparers(userDataContentPreparerClasses);
        List<IBankDataContentPreparer> bankDataPreparers =
                makeBankDataContentPreparers(bankDataContentPreparerClasses);
        return new PreparerEngine(userDataPreparers,
                bankDataPreparers);
    }

    private PreparerEngine buildBudgetEngine(String userDataContentPreparerClasses, String bankDataContentPreparerClasses) {
        List<IUserDataContentPreparer> userDataPreparers =
                makeBudgetUserDataContentPreparers(userDataContentPreparerClasses);
        List<IBankDataContentPreparer> bankDataPreparers =
                makeBudgetBankDataContentPreparers(bankDataContentPreparerClasses);
        return new PreparerEngine(userDataPreparers,
                bankDataPreparers);
    }

    /**
     * Builds the user-data chain in a fixed order: the shared component, then card masking, then
     * configured classes in list order.
     */
    private List<IUserDataContentPreparer> makeUserDataContentPreparers(String preparersClasses) {
        List<IUserDataContentPreparer> preparers = new ArrayList<IUserDataContentPreparer>();
        preparers.add(CONTENT_PREPARER_COMPONENT);
        preparers.add(CARD_NUMBER_PREPARER); // Маскирует номера платёжных карт
        if (Util.isNotEmpty(preparersClasses)) {
            preparers.addAll(this.<IUserDataContentPreparer>load(preparersClasses));
        }
        return preparers;
    }

    /**
     * Builds the bank-data chain in a fixed order: base, stamps and sign preparers, then
     * configured classes, then the print component as the final entry.
     */
    private List<IBankDataContentPreparer> makeBankDataContentPreparers(String preparersClasses) {
        List<IBankDataContentPreparer> preparers = new ArrayList<IBankDataContentPreparer>();
        preparers.add(BASE_CONTENT_PREPARER); // Заполняет основные поля
        preparers.add(STAMPS_CONTENT_PREPARER);
        preparers.add(SIGN_CONTENT_PREPARER);
        if (Util.isNotEmpty(preparersClasses)) {
            preparers.addAll(this.<IBankDataContentPreparer>load(preparersClasses));
        }
        // Added after the configured classes so the print component always stays the last entry,
        // whatever the configuration adds.
        preparers.add(PRINT_PREPARER_COMPONENT);
        return preparers;
    }

    /**
     * The budget user-data chain keeps the shared component but leaves out card masking.
     */
    private List<IUserDataContentPreparer> makeBudgetUserDataContentPreparers(String preparersClasses) {
        List<IUserDataContentPreparer> preparers = new ArrayList<IUserDataContentPreparer>();
        preparers.add(CONTENT_PREPARER_COMPONENT);
        if (Util.isNotEmpty(preparersClasses)) {
            preparers.addAll(this.<IUserDataContentPreparer>load(preparersClasses));
        }
        return preparers;
    }

    /**
     * The budget bank-data chain holds only the configured classes plus the print component at the
     * end.
     */
    private List<IBankDataContentPreparer> makeBudgetBankDataContentPreparers(String preparersClasses) {
        List<IBankDataContentPreparer> preparers = new ArrayList<IBankDataContentPreparer>();
        if (Util.isNotEmpty(preparersClasses)) {
            preparers.addAll(this.<IBankDataContentPreparer>load(preparersClasses));
        }
        preparers.add(PRINT_PREPARER_COMPONENT);
        return preparers;
    }

    @SuppressWarnings("unchecked")
    private <Preparer> List<Preparer> load(String preparersClasses) {
        List<Preparer> preparers = new ArrayList<Preparer>();
        // Names are not trimmed. "a.B;c.D" yields two names; "a.B;;c.D" yields an empty name that
        // fails to load and is logged. A trailing ";" adds nothing, because split drops trailing
        // empty strings.
        for (String preparerClass: preparersClasses.split(";")) {
            try {
                // Requires an accessible no-argument constructor; any exception, including one
                // thrown by the constructor, lands in the catch below.
                preparers.add((Preparer)Class.forName(preparerClass).newInstance());
            } catch (Exception ex) {
                logService.logError("Не удалось создать класс '" + preparerClass + "'", ex);
            }
        }
        return preparers;
    }
}
