/*
 * Integration tests for the server's database layer, all run through TestServer. One test checks
 * that the server's start opens the iBank database, indexes RussianSWIFTInfo by bic and writes a
 * start record to its log. Another mounts a client database through the bridge endpoints and
 * checks the password rules. A third fills a client database with documents, accounts, links,
 * saldos, operations and banks, then runs each IVelnovioDao query form before and after a remount.
 * makeClientDatabase writes the client's file directly through DatabaseManager before any mount.
 * mount and isMounted wrap the bridge calls, which act on the one client database that
 * Handler.getClientDatabase returns.
 */
package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import __.pw;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.VelnovioOrm;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;

/** Handler.init at the server's start, and a client database mounted the way the page does it. */
class ClientDatabaseIT {

	@Test
	void initOpensIBankBuildsItsIndexAndWritesItsLog() throws Exception {
		// The returned URL is not used; the call is made so that the test server is running before
		// its database file and log are examined.
		TestServer.url();
		assertTrue(new File("db/iBank.odb").isFile());
		String info = Handler.getMainDatabase().getInfo().toString();
		// getInfo() is compared as text, and the whole description is the failure message, so a
		// missing index shows what the database does list.
		assertTrue(info.contains("Индекс: " + RussianSWIFTInfo.class.getName() + ".bic (уникальный)"), info);
		String log = Files.readString(Path.of("log", "iBank.log"), StandardCharsets.UTF_8);
		// The log must hold both the start record and the running JVM's java.home path, so a log
		// without this start's details fails.
		assertTrue(log.contains("Начало работы") && log.contains(System.getProperty("java.home")), log);
	}

	@Test
	void mountChecksThePasswordAndSetDBPasswordRefusesNonCp1251() throws Exception {
		String client = "30030001";
		// A fresh file with no password, so the empty password is expected to open it.
		makeClientDatabase(client);

		assertEquals(200, mount(client, "").statusCode(), "no password set: the empty one opens");
		assertTrue(isMounted());
		// The mounted database's description must name ReplicationStatus.doc_id, in the same text
		// form used for the main database's index.
		assertTrue(Handler.getClientDatabase().getInfo().toString().contains(ReplicationStatus.class.getName() + ".doc_id"));

		HttpResponse<String> refused = TestServer.service("/sinkerTransportBridge/setDBPassword", "пароль\u0101");
		assertEquals(400, refused.statusCode());
		assertTrue(refused.body().contains("Недопустимые символы в пароле: \u0101"), refused.body());
		// The same password without the bad character is accepted and applies to the database
		// mounted above, so the next mounts must supply it.
		assertEquals(200, TestServer.service("/sinkerTransportBridge/setDBPassword", "пароль").statusCode());

		// A wrong password gives 400 with the InvalidPassword text, and afterwards no database is
		// mounted at all, not even the one mounted before.
		HttpResponse<String> wrong = mount(client, "другой");
		assertEquals(400, wrong.statusCode());
		assertTrue(wrong.body().contains(Messages.get("InvalidPassword")), wrong.body());
		assertFalse(isMounted());

		assertEquals(200, mount(client, "пароль").statusCode());
		assertTrue(isMounted());
		// Unmounting at the end leaves the server with no client database for the tests that
		// follow.
		assertEquals(200, TestServer.service("/sinkerTransportBridge/unmountClientDB", "").statusCode());
		assertFalse(isMounted());
	}

	/**
	 * Each filter form the code sends through IVelnovioDao returns exactly the matching records, and
	 * again after the database was closed and read back from its file (the mount of the next start).
	 */
	@Test
	void selectsByEachFilterFormAlsoAfterReopen() throws Exception {
		// Each test uses its own client id, so each gets its own db/<client>.odb and the counts
		// below are not disturbed.
		String client = "30030002";
		makeClientDatabase(client);
		assertEquals(200, mount(client, "").statusCode());
		IVelnovioDao dao = DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
		// The oids are kept in insertion order. Content is {date, code}: three payments with
		// statuses 1, 2, 3 and one "doc/other" with status 1, which the status filters must leave
		// out.
		List<Long> d = List.of(doc(dao, "doc/payment", 1, "E1", "10.01.2024", "15"), doc(dao, "doc/payment", 2, "E2", "20.01.2024", "16"),
				doc(dao, "doc/payment", 3, "E3", "05.02.2024", "17"), doc(dao, "doc/other", 1, "E4", "10.01.2024", "15"));
		// All three accounts share the bic set in account(); accounts 1 and 3 are RUR, and account
		// 2 is USD and has a closing date.
		List<Long> a = List.of(account(dao, 1, "RUR", "01.01.2024", null), account(dao, 2, "USD", "01.01.2024", "01.02.2024"),
				account(dao, 3, "RUR", "01.03.2024", null));
		// Two links have linkedId 10 (xstatus 1 and 2); the third has linkedId 11.
		List<Long> l = List.of(link(dao, 10L, 1L), link(dao, 10L, 2L), link(dao, 11L, 2L));
		List<Long> s = new ArrayList<>();
		// Three saldos, all on account 1, on increasing dates.
		for (String date : new String[] { "10.01.2024", "20.01.2024", "01.02.2024" }) {
			AccountSaldo saldo = new AccountSaldo();
			saldo.accountId = 1;
			saldo.date = date(date);
			s.add(dao.insertOrm(saldo));
		}
		// All four operations are on account 1 with code "01" and AbsId "ABS". They differ in
		// date, debit or credit, hash and cipher, which is what each query below filters on.
		List<Long> o = List.of(operation(dao, "05.02.2024", "100", null, "h1", "01"), operation(dao, "10.02.2024", null, "50", "h2", "01"),
				operation(dao, "10.02.2024", "30", null, "h3", "03"), operation(dao, "10.03.2024", "70", null, "h1", "01"));
		Long sber = bank(dao, "044525225", "ПАО Сбербанк");
		bank(dao, "044525593", "АО Альфа-Банк");

		// Pass 0 queries the database as filled; pass 1 queries it after the remount at the end of
		// the loop body, so every expectation must also hold for data read back from the file.
		for (int pass = 0; pass < 2; pass++) {
			assertEquals(d.get(0), dao.selectDocumentByExtId("E1").oid);
			// Statuses {1, 2} of type doc/payment give the first two payments; the doc/other
			// record has status 1 but the wrong type.
			assertEquals(List.of(d.get(0), d.get(1)), oids(dao.listPersistentDocument("doc/payment", new Integer[] { 1, 2 }, null, null)));
			assertEquals(List.of(d.get(2)), oids(dao.listPersistentDocument("doc/payment", new Integer[] { 3 }, null, null)));
			// Only the second payment's date falls inside the range.
			assertEquals(List.of(d.get(1)), oids(dao.listPersistentDocument("doc/payment", null, date("15.01.2024"), date("31.01.2024"))));
			// {0} is the type and {1} the status array {1,3}; [1] is the content code, compared
			// with both quote styles. Payment 1 (status 1, code 15) and payment 3 (status 3, code
			// 17) match; payment 2 is out by status.
			assertEquals(List.of(d.get(0), d.get(2)), oids(dao.listPersistentDocumentByQuery(
					"type=={0} && status IN{1} && ([1]=='15' || [1]==\"17\") && [0]>='01.01.2024'", "doc/payment", new Integer[] { 1, 3 })));
			// The matcher receives each document's content as the Object[] stored by doc(), so
			// element 1 is the code; only payment 2 has "16".
			assertEquals(List.of(d.get(1)), oids(dao.listPersistentDocumentByContentMatcher("doc/payment", c -> "16".equals(((Object[]) c)[1]))));

			// Matched by bic and currency, with the account number left null: the two RUR
			// accounts.
			assertEquals(List.of(a.get(0), a.get(2)), oids(dao.findAccounts("044525225", null, "RUR")));
			// At that date account 2 is already closed and account 3 not yet opened, so only
			// account 1 is active.
			assertEquals(List.of(a.get(0)), oids(dao.findAccountsByActiveDate(null, null, null, date("15.02.2024"))));
			// Of the two links with linkedId 10, only the second (xstatus 2) is expected for these
			// arguments.
			assertEquals(List.of(l.get(1)), oids(dao.listDocLinks(10L, null, null, 1L)));
			// The range runs from the first saldo's date to the third's, and only the first two
			// come back, so the upper bound is exclusive.
			assertEquals(List.of(s.get(0), s.get(1)), oids(Arrays.asList(dao.listAccountSaldo(1, date("10.01.2024"), date("01.02.2024"), AccountSaldo.class))));
			// Parameters are indexed by position: {0} is 1, {1} a predicate for "match", {2}
			// unused and {3} the hash array. Operation 2 is out by debit (it has only a credit)
			// and operation 4 by date, which leaves 1 and 3.
			assertEquals(List.of(o.get(0), o.get(2)), oids(dao.listAccountOperation(
					"accountId=={0} && date match{1} && date>='01.02.2024' && date<'01.03.2024' && zzzzzzzzzoperHash IN {3} && debit>0.00",
					1, v -> v instanceof Date, null, new String[] { "h1", "h2", "h3" }, AccountOperation.class)));
			// Operation 2 fails "debit!=NULL" and operation 3 has cipher "03", outside {01,02}; 1
			// and 4 pass all four conditions.
			assertEquals(List.of(o.get(0), o.get(3)), oids(dao.listPartialPayInfo(
					"debit!=NULL && operationCode=={0} && zzzzzzPayDocCipher IN {1} && zzzzzzzzzzzzzzzzPayDocAbsId=={2}", "01",
					new String[] { "01", "02" }, "ABS")));
			// The IN list is written inline, so the three trailing parameters are null; only
			// operation 3 has cipher "03".
			assertEquals(List.of(o.get(2)), oids(dao.listAccountOperation("accountId=={0} && zzzzzzPayDocCipher IN (\"03\", \"04\")",
					1, null, null, null, AccountOperation.class)));
			// "сбер" finds "ПАО Сбербанк" although the case differs, and the Alfa-Bank record is
			// not returned.
			assertEquals(List.of(sber), oids(dao.selectRussianSwiftInfoByName("сбер")));

			// the next start: the database is closed and read back from db/<client>.odb
			assertEquals(200, mount(client, "").statusCode());
			// The DAO is rebuilt because the old one was created on the database handle from
			// before the remount.
			dao = DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
		}
		TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
	}

	/** A client database as registration leaves it: its sync info (no password) and the client's data. */
	static void makeClientDatabase(String client) throws Exception {
		// The server must be running before DatabaseManager is used.
		TestServer.url();
		// Any file from an earlier run is removed so the database starts empty; the delete's
		// result is ignored, so a missing file is fine.
		new File("db", client + ".odb").delete();
		pw db = DatabaseManager.getDatabase(client + ".odb");
		// Both inserts run between db.b() and db.c(), and the finally makes c() run even when an
		// insert throws.
		db.b();
		try {
			ClientSyncInfo info = new ClientSyncInfo();
			// Only clientId is set: the sync info holds no password, so the first mount opens with
			// the empty one.
			info.clientId = client;
			db.insert(info);
			ClientInfo data = new ClientInfo();
			data.content = "{\"main\": {\"NAME\": \"ООО Клиент " + client + "\"}}";
			db.insert(data);
		} finally {
			db.c();
		}
	}

	static HttpResponse<String> mount(String client, String password) throws Exception {
		// The client id is URL-encoded into the path; the password is sent as the body, possibly
		// empty.
		return TestServer.service("/sinkerTransportBridge/mountClientDB/" + URLEncoder.encode(client, StandardCharsets.UTF_8), password);
	}

	private static boolean isMounted() throws Exception {
		// The service answers with the text true or false; trim drops surrounding whitespace, and
		// any other text reads as false.
		return Boolean.parseBoolean(TestServer.service("/sinkerTransportBridge/isClientDbMount", "").body().trim());
	}

	private static Long doc(IVelnovioDao dao, String type, int status, String externalId, Object... content) throws Exception {
		PersistentDocument doc = new PersistentDocument();
		doc.type = type;
		doc.status = status;
		doc.externalId = externalId;
		// The varargs array itself is stored as the content, which is why the matcher above can
		// cast it to Object[].
		doc.content = content;
		return dao.insertOrm(doc);
	}

	private static Long account(IVelnovioDao dao, int id, String currency, String open, String closed) throws Exception {
		AccountInfo account = new AccountInfo();
		account.id = id;
		account.bic = "044525225";
		// The account number is a 19-character prefix plus the id, e.g. id 1 gives a 20-digit
		// number ending in 1.
		account.account = "4070281000000000000" + id;
		account.currency = currency;
		account.openDate = date(open);
		// A null closed date leaves the account open.
		account.zzzzClosingDate = closed == null ? null : date(closed);
		return dao.insertOrm(account);
	}

	private static Long link(IVelnovioDao dao, Long linkedId, Long xstatus) throws Exception {
		DocLinks link = new DocLinks();
		link.linkedId = linkedId;
		link.xstatus = xstatus;
		return dao.insertOrm(link);
	}

	private static Long operation(IVelnovioDao dao, String date, String debit, String credit, String hash, String cipher) throws Exception {
		AccountOperation op = new AccountOperation();
		op.accountId = 1;
		op.date = date(date);
		op.operationCode = "01";
		op.debit = debit == null ? null : new BigDecimal(debit);
		op.credit = credit == null ? null : new BigDecimal(credit);
		op.zzzzzzzzzoperHash = hash;
		op.zzzzzzPayDocCipher = cipher;
		op.zzzzzzzzzzzzzzzzPayDocAbsId = "ABS";
		return dao.insertOrm(op);
	}

	private static Long bank(IVelnovioDao dao, String bic, String name) throws Exception {
		RussianSWIFTInfo bank = new RussianSWIFTInfo();
		bank.bic = bic;
		bank.name = name;
		return dao.insertOrm(bank);
	}

	/**
	 * A new formatter is made on each call; the text is read as dd.MM.yyyy in the JVM's default
	 * time zone.
	 */
	private static Date date(String text) throws Exception {
		return new SimpleDateFormat("dd.MM.yyyy").parse(text);
	}

	/**
	 * The order of the list is kept, so the assertions also check the order of the query results;
	 * an element that is not a VelnovioOrm throws ClassCastException.
	 */
	private static List<Long> oids(List<?> list) {
		List<Long> res = new ArrayList<>();
		for (Object o : list)
			res.add(((VelnovioOrm) o).oid);
		return res;
	}
}
