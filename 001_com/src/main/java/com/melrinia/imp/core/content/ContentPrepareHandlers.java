/*
 * Chooses the content-preparation handler for a document type. A fixed map links type names to
 * handler classes. create wraps the chosen class and BaseContentPrepareHandler in phase adapters
 * and combines them with the IoC container into one lifecycle handler.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.ioc.IocContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Обработчики подготовки содержимого по типам документов.
 */
public final class ContentPrepareHandlers {

    /**
     * The map is filled once during static initialisation and only read afterwards.
     */
    private static final Map<String, Class<?>> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("doc/payment", PaymentContentPrepareHandler.class);
        HANDLERS.put("doc/payment_request", PaymentRequestContentPrepareHandler.class);
        HANDLERS.put("doc/currency_payment", CurrencyPaymentContentPrepareHandler.class);
        HANDLERS.put("doc/currency_purchase", CurrencyPurchaseContentPrepareHandler.class);
        HANDLERS.put("doc/currency_sale", CurrencySaleContentPrepareHandler.class);
        HANDLERS.put("doc/currency_fsale", CurrencyFsaleContentPrepareHandler.class);
        HANDLERS.put("doc/salary_registry", SalaryRegistryPrepareHandler.class);
        HANDLERS.put("doc/letter", LetterContentPrepareHandler.class);
        HANDLERS.put("doc/budget_order", BudgetOrderContentPrepareHandler.class);
    }

    private ContentPrepareHandlers() {
    }

    /**
     * Тип без собственного обработчика проходит только базовые фазы.
     */
    public static IContentPrepareHandler create(String docType, IocContainer contextIoc) {
        // A type missing from the map, including null, falls back to NoCustomHandler. Each call
        // builds new adapters and a new lifecycle handler.
        Class<?> custom = HANDLERS.getOrDefault(docType, NoCustomHandler.class);
        return new LifecycleContentPreparerHandler(new PrepareContentPhaseAdapter(custom),
                new PrepareContentPhaseAdapter(BaseContentPrepareHandler.class), contextIoc);
    }

    /**
     * Обработчик без фаз: все фазы выполняются базовым обработчиком.
     */
    static final class NoCustomHandler {
    }
}
