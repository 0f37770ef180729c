// Stand-in for the bank's server (a server that can't be had): its state, kept as JSON files in the
// state folder and read again for every request, so the command-line tools and a text editor can put
// data in while it runs. Not the bank's code.
package bankserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BankState {

    static final String DATE = "dd.MM.yyyy";
    static final String TIMESTAMP = "dd.MM.yyyy HH:mm:ss";
    static final String TIMESTAMP_MS = "dd.MM.yyyy HH:mm:ss.SSS";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    static final class Settings {
        public String bankName = "Банк (стенд)";
        public String bankBic = "044525999";
        public String bankCorrAccount = "30101810400000000999";
        public String bankCity = "г. Москва";
        public int systemId = 1;
        public String branchId = "1";
        /** Платежи на сумму больше этой требуют подтверждения одноразовым паролем (статус 9). */
        public String confirmOver = "1000000";
        /** Через сколько секунд принятый документ переходит в следующий статус. */
        public int execDelaySeconds = 30;
        /** Наибольший размер части файла в ответе FILE_PART (0 - без ограничения). */
        public int filePartSize = 0;
        /** FILE_PART со смещения не меньше этого числа байт отклоняется, как при обрыве связи (0 - без обрыва). */
        public int filePartBreakAt = 0;
        /** Последний закрытый операционный день банка (ДД.ММ.ГГГГ), передается со счетами выписки; пусто - не передается. */
        public String lastClosedDay = "";
        /** Срок действия ключа клиента в днях от его регистрации. */
        public int keyValidityDays = 365;
        /** Свойства, передаваемые клиенту в заголовке SYNCCLIENTINFO (заменяют все его системные свойства). */
        public Map<String, String> systemProperties = new LinkedHashMap<>();
        /** Неплатежные документы, которые клиент подписывает одной подписью (платежные - по счетам). */
        public List<String> nonPaymentSignTypes = new ArrayList<>(List.of("doc/letter", "doc/recall", "doc/inquiry",
                "doc/bargain_passport_contract", "doc/bargain_passport_renewal", "doc/bargain_passport_closing",
                "doc/currency_transit_notify", "doc/inquiry_voucher_docs", "doc/refuse_accept", "doc/currency_sale",
                "doc/currency_fsale", "doc/currency_purchase", "doc/budget_expense_list", "doc/budget_order"));
        public long nextId = 1000;
    }

    static final class Client {
        public String id;
        public String name;
        public String fullName;
        public String nameEn;
        public String inn;
        public String kpp;
        public String ogrn;
        public String okpo;
        public String type;
        public String address;
        public String factAddress;
        public String phone;
        public String email;
        public String lockWord;
        public String created;
        public List<Employee> employees = new ArrayList<>();
        /** Права клиента: схема (opers - выписка, doc/... - документы) -> маска (r - загрузка, ...). */
        public Map<String, String> permissions = new LinkedHashMap<>();
        /** Свойства клиента, которые задает банк (имя -> значение). */
        public Map<String, String> properties = new LinkedHashMap<>();
        /** Клиенты, которыми управляет клиент как ЦФК (центр финансового контроля), по идентификаторам. */
        public List<String> subClients = new ArrayList<>();
    }

    static final class Employee {
        public String id;
        public String lastName;
        public String firstName;
        public String middleName;
        public String position;
        public String phone;
        public String idCardType;
        public String idCardSerial;
        public String idCardNumber;
        public String idCardIssueDate;
        public String idCardIssuer;
        public String idCardCodeSubdivision;
        public String idCardOther;
        /** ACTIVE when not set. */
        public String status;

        String fullName() {
            return (nz(lastName) + " " + nz(firstName) + " " + nz(middleName)).trim().replaceAll(" +", " ");
        }
    }

    static final class Key {
        public String id;
        public String clientId;
        public String employeeId;
        /** hex SubjectPublicKeyInfo */
        public String publicKey;
        public String paramId;
        public String algorithm;
        public String provider;
        public String tokenSerial;
        /** ACTIVE, NEW (не привязан к клиенту), BLOCKED */
        public String status;
        public String created;
    }

    static final class Account {
        public int id;
        public String clientId;
        public String number;
        public String currency;
        public String bic;
        public String openDate;
        public String openSaldo = "0";
        public String closedDate;
    }

    static final class Operation {
        public String uid;
        public int accountId;
        public String date;
        public String documentDate;
        public String documentNumber;
        public String operationCode = "01";
        public String debit;
        public String credit;
        public String corrAcc;
        public String corrName;
        public String corrInn;
        public String rcptKpp;
        public String corrBankBic;
        public String corrBankAcc;
        public String corrBankName;
        public String paymentPurpose;
        public String documentId;
        /** когда операция появилась на сервере (для выдачи изменений) */
        public String created;
    }

    static final class Document {
        public String externalId;
        public String clientId;
        public String clientDocId;
        public String type;
        public int version;
        public int status;
        public String message;
        public String received;
        public String statusChanged;
        public Map<String, String> content = new LinkedHashMap<>();
        public List<String> signKeys = new ArrayList<>();
        /** вложения документа от клиента: имя -> содержимое (hex) */
        public Map<String, String> attachments = new LinkedHashMap<>();
    }

    static final class Login {
        public long id;
        public String clientId;
        public String keyId;
        public String owner;
        public String channel;
        public String time;
        public String address;
        public String result;
    }

    static final class Session {
        /** LOGIN, под которым клиент работает в сеансе */
        public String login;
        public String keyId;
        public String pass;
        public long lastUse;
    }

    static final class Confirmation {
        public String sessionId;
        public String clientId;
        public String keyId;
        public String confirmType;
        public String docType;
        public String ids;
        public String otp;
        public int attempts;
        public boolean closed;
    }

    static final class Update {
        public String version;
        public String fileId;
        /** имя файла в папке updates */
        public String file;
        public String description;
    }

    static final class ExtOper {
        public String clientId;
        public String file;
        public String account;
        public String date;
        public String amount;
        public String number;
        public String payer;
        public String receiver;
        public String purpose;
    }

    final File dir;
    Settings settings;
    List<Client> clients;
    List<Key> keys;
    List<Account> accounts;
    List<Document> documents;
    List<Operation> operations;
    List<Login> logins;
    List<Session> sessions;
    List<Confirmation> confirmations;
    List<Update> updates;
    List<ExtOper> extOpers;
    List<Map<String, String>> banks;
    List<Map<String, String>> currencies;
    List<Map<String, String>> rates;
    List<Map<String, String>> crossRates;
    /** Other reference books of the bank (refs/NAME.json): the client stores those it defines under that name. */
    Map<String, List<Map<String, String>>> books;

    BankState(File dir) {
        this.dir = dir;
    }

    /** Reads every file; missing files start empty (the bank's own branch and currencies are seeded). */
    void load() throws IOException {
        settings = read("settings.json", Settings.class, new Settings());
        clients = readList("clients.json", new TypeToken<List<Client>>() { }.getType());
        keys = readList("keys.json", new TypeToken<List<Key>>() { }.getType());
        accounts = readList("accounts.json", new TypeToken<List<Account>>() { }.getType());
        documents = readList("documents.json", new TypeToken<List<Document>>() { }.getType());
        operations = readList("operations.json", new TypeToken<List<Operation>>() { }.getType());
        logins = readList("logins.json", new TypeToken<List<Login>>() { }.getType());
        sessions = readList("sessions.json", new TypeToken<List<Session>>() { }.getType());
        confirmations = readList("confirmations.json", new TypeToken<List<Confirmation>>() { }.getType());
        updates = readList("updates/updates.json", new TypeToken<List<Update>>() { }.getType());
        extOpers = readList("ext-opers.json", new TypeToken<List<ExtOper>>() { }.getType());
        Type rows = new TypeToken<List<Map<String, String>>>() { }.getType();
        banks = readList("refs/banks.json", rows);
        currencies = readList("refs/currencies.json", rows);
        rates = readList("refs/rates.json", rows);
        crossRates = readList("refs/cross_rates.json", rows);
        books = new java.util.TreeMap<>();
        File[] refFiles = new File(dir, "refs").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : refFiles == null ? new File[0] : refFiles) {
            String name = f.getName().substring(0, f.getName().length() - 5);
            if (!List.of("banks", "currencies", "rates", "cross_rates").contains(name)) {
                books.put(name, readList("refs/" + f.getName(), rows));
            }
        }
        if (!new File(dir, "refs/country.json").exists()) {
            books.put("country", new ArrayList<>(List.of(
                    row("code", "643", "name", "Россия", "ziso_code", "RU", "name_latin", "RUSSIA", "ibanISOCode", "RU", "ibanLength", "33"),
                    row("code", "156", "name", "Китай", "ziso_code", "CN", "name_latin", "CHINA"),
                    row("code", "840", "name", "США", "ziso_code", "US", "name_latin", "UNITED STATES"))));
        }
        books.putIfAbsent("swift", new ArrayList<>());
        books.putIfAbsent("ident_codes_china_ref", new ArrayList<>());
        if (!new File(dir, "refs/banks.json").exists()) {
            banks.add(row("bic", settings.bankBic, "name", settings.bankName, "city", settings.bankCity,
                    "account", settings.bankCorrAccount, "branchId", settings.branchId));
        }
        if (!new File(dir, "refs/currencies.json").exists()) {
            currencies.add(row("num_code", "643", "iso_code", "RUB", "name", "Российский рубль", "decimals", "2"));
            currencies.add(row("num_code", "840", "iso_code", "USD", "name", "Доллар США", "decimals", "2"));
            currencies.add(row("num_code", "978", "iso_code", "EUR", "name", "Евро", "decimals", "2"));
            currencies.add(row("num_code", "156", "iso_code", "CNY", "name", "Китайский юань", "decimals", "2"));
        }
    }

    void save() throws IOException {
        write("settings.json", settings);
        write("clients.json", clients);
        write("keys.json", keys);
        write("accounts.json", accounts);
        write("documents.json", documents);
        write("operations.json", operations);
        write("logins.json", logins);
        write("sessions.json", sessions);
        write("confirmations.json", confirmations);
        write("updates/updates.json", updates);
        write("ext-opers.json", extOpers);
        write("refs/banks.json", banks);
        write("refs/currencies.json", currencies);
        write("refs/rates.json", rates);
        write("refs/cross_rates.json", crossRates);
        for (Map.Entry<String, List<Map<String, String>>> book : books.entrySet()) {
            write("refs/" + book.getKey() + ".json", book.getValue());
        }
    }

    /** Version of a reference book: changes whenever its rows change. */
    String refVersion(List<Map<String, String>> rows) {
        return Long.toString(Integer.toUnsignedLong(GSON.toJson(rows).hashCode()));
    }

    String nextId() {
        return Long.toString(++settings.nextId);
    }

    Client client(String id) {
        for (Client c : clients) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    Key key(String id) {
        for (Key k : keys) {
            if (k.id.equals(id)) {
                return k;
            }
        }
        return null;
    }

    Account account(int id) {
        for (Account a : accounts) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    Account accountByNumber(String number) {
        for (Account a : accounts) {
            if (a.number.equals(number)) {
                return a;
            }
        }
        return null;
    }

    List<Account> accountsOf(String clientId) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts) {
            if (clientId.equals(a.clientId)) {
                list.add(a);
            }
        }
        return list;
    }

    /** Opens an account on openDate (today when null); a BIC the bank has no branch at gets a branch of the bank. */
    Account addAccount(String clientId, String number, String bic, Date openDate) {
        Account a = new Account();
        a.id = accounts.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        a.clientId = clientId;
        a.number = number;
        a.bic = bic == null || bic.isEmpty() ? settings.bankBic : bic;
        a.currency = currencyOfAccount(number);
        a.openDate = format(DATE, openDate == null ? new Date() : openDate);
        accounts.add(a);
        branch(a.bic);
        return a;
    }

    /** The bank's branch at a BIC (a row of refs/banks.json with a branchId); a bank of the book or a new row becomes one. */
    Map<String, String> branch(String bic) {
        Map<String, String> found = null;
        int max = 0;
        for (Map<String, String> b : banks) {
            if (bic.equals(b.get("bic"))) {
                found = b;
            }
            if (b.get("branchId") != null) {
                max = Math.max(max, Integer.parseInt(b.get("branchId")));
            }
        }
        if (found == null) {
            found = row("bic", bic, "name", settings.bankName + " (филиал " + bic + ")", "city", settings.bankCity,
                    "account", "30101810400000000" + bic.substring(Math.max(0, bic.length() - 3)));
            banks.add(found);
        }
        found.putIfAbsent("branchId", String.valueOf(max + 1));
        return found;
    }

    /** Код валюты счета - разряды 6-8 номера счета (810 - рубли). */
    String currencyOfAccount(String number) {
        String code = number != null && number.length() >= 8 ? number.substring(5, 8) : "810";
        if ("810".equals(code)) {
            code = "643";
        }
        for (Map<String, String> c : currencies) {
            if (code.equals(c.get("num_code"))) {
                return c.get("iso_code");
            }
        }
        return code;
    }

    /** Balance of an account: opening balance plus credits minus debits. */
    BigDecimal balance(Account a) {
        BigDecimal sum = dec(a.openSaldo);
        for (Operation o : operations) {
            if (o.accountId == a.id) {
                sum = sum.add(dec(o.credit)).subtract(dec(o.debit));
            }
        }
        return sum;
    }

    static BigDecimal dec(String s) {
        if (s == null || s.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(s.trim().replace(',', '.').replace(" ", ""));
    }

    static String now() {
        return format(TIMESTAMP_MS, new Date());
    }

    static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Parses the date and timestamp forms used here; null when the text is none of them. */
    static Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String p : new String[] {TIMESTAMP_MS, TIMESTAMP, DATE, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(text.trim());
            } catch (java.text.ParseException ignored) {
                // следующий формат
            }
        }
        return null;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private <T> T read(String name, Class<T> type, T empty) throws IOException {
        File f = new File(dir, name);
        if (!f.isFile()) {
            return empty;
        }
        T value = GSON.fromJson(Files.readString(f.toPath(), StandardCharsets.UTF_8), type);
        return value == null ? empty : value;
    }

    private <T> List<T> readList(String name, Type type) throws IOException {
        File f = new File(dir, name);
        if (!f.isFile()) {
            return new ArrayList<>();
        }
        List<T> value = GSON.fromJson(Files.readString(f.toPath(), StandardCharsets.UTF_8), type);
        return value == null ? new ArrayList<>() : new ArrayList<>(value);
    }

    private void write(String name, Object value) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        Files.writeString(tmp.toPath(), GSON.toJson(value), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
