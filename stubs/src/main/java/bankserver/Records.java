// Stand-in for the bank's server (a server that can't be had): the bank's other records about a
// client - budgets and their books, contracts, currency control contracts and customs declarations,
// accept criteria of documents, sent notifications, state charges, deposit products, the bank's web
// texts, salary project transit accounts, the bank's mailboxes (recipients of letters), and operations with fields of their own (partial payments) and
// statement enclosures - kept as JSON in <state>/records/<kind>.json and sent by the SYNCRECORDS step
// (operations and enclosures by SYNCOPERS). Not the bank's code.
package bankserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class Records {

    /** Виды записей (имена, которые понимает клиент), операции с дополнительными полями и приложения к выписке. */
    static final List<String> KINDS = List.of("budget", "budget_item", "budget_codes_ref", "budget_codes_sections", "budget_codes",
            "budget_accounts", "contract", "curm_contract", "curm_gtd", "accept_criteria", "sent_message", "state_charge",
            "investment", "web_text", "salary_transit_accounts", "mailboxes", "operation", "enclosure");

    private Records() {
    }

    /**
     * add-records KIND CLIENT_ID FILE.json: добавляет записи из файла (массив объектов; вложенный объект
     * или массив передается строкой JSON); запись с id (externalId) уже присланной клиенту заменяет ее. У операций (operation) поле account - номер счета клиента.
     */
    static void add(BankState state, List<String> args) throws IOException {
        File dir = state.dir;
        if (args.size() < 3 || !KINDS.contains(args.get(0))) {
            throw new IllegalArgumentException("add-records KIND CLIENT_ID FILE.json; виды: " + KINDS);
        }
        String kind = args.get(0);
        JsonArray rows = read(dir, kind);
        JsonElement added = JsonParser.parseString(Files.readString(new File(args.get(2)).toPath(), StandardCharsets.UTF_8));
        for (JsonElement e : added.isJsonArray() ? added.getAsJsonArray() : single(added)) {
            JsonObject row = new JsonObject();
            row.addProperty("client", args.get(1));
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                JsonElement v = f.getValue();
                row.addProperty(f.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? null : v.toString());
            }
            if ("operation".equals(kind) && !row.has("zzzzzzzzzzzzzOperationUid")) {
                // клиент узнает уже полученные операции по uid
                row.addProperty("zzzzzzzzzzzzzOperationUid", "rec-" + args.get(1) + "-" + rows.size());
            }
            if ("enclosure".equals(kind) && !row.has("externalId")) {
                // и полученные документы - по идентификатору банка, числу, как номера других документов банка
                row.addProperty("externalId", state.nextId());
            }
            int same = -1;
            for (int i = 0; i < rows.size(); i++) {
                // запись с тем же id (externalId) этого клиента заменяется
                if (args.get(1).equals(field(rows.get(i), "client")) && (sameField(rows.get(i), row, "id") || sameField(rows.get(i), row, "externalId"))) {
                    same = i;
                }
            }
            if (same < 0) {
                rows.add(row);
            } else {
                rows.set(same, row);
            }
        }
        File f = new File(dir, "records/" + kind + ".json");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), BankState.toJson(rows), StandardCharsets.UTF_8);
    }

    /** Шаг SYNCRECORDS: все записи клиента каждого вида, для которого есть файл. */
    static void sync(File dir, String clientId, Xml body) throws IOException {
        Xml records = body.add("records");
        for (String kind : KINDS) {
            if ("operation".equals(kind) || "enclosure".equals(kind) || !new File(dir, "records/" + kind + ".json").isFile()) {
                continue;
            }
            Xml x = records.add("records").set("kind", kind);
            for (JsonElement e : read(dir, kind)) {
                if (clientId.equals(field(e, "client"))) {
                    row(x.add("row"), e, "client");
                }
            }
        }
    }

    /** Операции счета из records/operation.json и документы банка к выписке (с даты from, если она задана) - в ответ SYNCOPERS. */
    static void opers(File dir, String account, Date from, Xml x) throws IOException {
        for (JsonElement e : read(dir, "operation")) {
            Date date = BankState.parse(field(e, "date"));
            if (account.equals(field(e, "account")) && (from == null || date != null && !date.before(from))) {
                row(x.add("oper"), e, "client", "account");
            }
        }
        // приложения к валютной выписке (doc/enclosure) по счету ACCOUNT с даты операции OPER_DATE
        for (JsonElement e : read(dir, "enclosure")) {
            Date date = BankState.parse(field(e, "OPER_DATE"));
            if (account.equals(field(e, "ACCOUNT")) && (from == null || date != null && !date.before(from))) {
                row(x.add("document").set("type", "doc/enclosure"), e, "client");
            }
        }
    }

    private static void row(Xml x, JsonElement e, String... skip) {
        for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
            if (!List.of(skip).contains(f.getKey()) && !f.getValue().isJsonNull()) {
                x.set(f.getKey(), f.getValue().getAsString());
            }
        }
    }

    private static boolean sameField(JsonElement old, JsonObject row, String name) {
        return field(row, name) != null && field(row, name).equals(field(old, name));
    }

    private static String field(JsonElement e, String name) {
        JsonElement v = e.getAsJsonObject().get(name);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /** The client's first salary transit account that is not a fee account: {TRANSIT_ACC_NUM, TRANSIT_ACC_BIC}, or nulls. */
    static String[] salaryTransitAccount(File dir, String clientId) {
        try {
            for (JsonElement e : read(dir, "salary_transit_accounts")) {
                if (clientId.equals(field(e, "client")) && !"1".equals(field(e, "IS_FEE_ACC"))) {
                    return new String[] {field(e, "TRANSIT_ACC_NUM"), field(e, "TRANSIT_ACC_BIC")};
                }
            }
        } catch (IOException e) {
            BankServer.log("  транзитные счета не прочитаны: " + e);
        }
        return new String[2];
    }

    private static JsonArray read(File dir, String kind) throws IOException {
        File f = new File(dir, "records/" + kind + ".json");
        return f.isFile() ? JsonParser.parseString(Files.readString(f.toPath(), StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray();
    }
}
