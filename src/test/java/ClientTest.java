/*
 * Exercises the Client window end to end against a live POP3 server. Before each test the config
 * file and the profile0 folder are cleared and the user joe is registered, and each test then
 * delivers mails built from MAIL. Each test starts Client.main and answers the modal option panes
 * it raises, polling Window.getWindows from the test thread. Clicks and text edits are posted to
 * the event dispatch thread, and idle() waits for that queue to drain, so checks on the list,
 * fields and status bar see finished updates. Results are read from config.ini, the saved .msg
 * files and the server mailbox.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

// Drives the real window as a user does, against a GreenMail POP3 server on a free loopback port.
class ClientTest {
	/**
	 * dynamicPort picks a free port; account() and the account form read it back through
	 * getPop3().getPort().
	 */
	@RegisterExtension
	static GreenMailExtension server = new GreenMailExtension(ServerSetupTest.POP3.dynamicPort());

	/**
	 * Shared header block that already ends with the blank line, so deliver() appends the body
	 * straight after it; the encoded From and Subject test the decoding done by the list and the
	 * message view.
	 */
	static final String MAIL = "From: =?iso-8859-2?Q?Kov=E1cs_J=F3zsef?= <kj@example.com>\r\n"
			+ "Date: Thu, 17 Dec 2026 10:00:00 +0100\r\n"
			+ "Subject: =?utf-8?B?SGVsbG8gV29ybGQ=?=\r\n\r\n";

	GreenMailUser user;

	@BeforeEach
	void clean() {
		// Removing the config and the first profile's mail folder makes every test start with no
		// account and no saved mails.
		Client.deleteDir(new File(Client.CONFIG));
		Client.deleteDir(new File("profile0"));
		user = server.setUser("joe@localhost", "joe", "secret");
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Disposing every window, leftover dialogs included, keeps client() and answer() from
		// finding stale frames in the next test.
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	void deliver(String subject, String body) {
		// A null subject keeps MAIL's own Subject; otherwise only that encoded word is replaced,
		// so From and Date stay the same.
		String head = subject == null ? MAIL : MAIL.replace("=?utf-8?B?SGVsbG8gV29ybGQ=?=", subject);
		user.deliver(GreenMailUtil.newMimeMessage(head + body + "\r\n"));
	}

	// config.ini as "Létrehoz" writes it; r57s5q is "secret" under encryptString
	void account(String host, String key, boolean deleteMails, int onlyHeader) throws Exception {
		// Host and key are parameters so that syncErrorsShowDialogAndStatus can use an
		// unresolvable host or a wrong key.
		Files.writeString(Path.of(Client.CONFIG), "[profile0]\nHost=" + host + "\nPort=" + server.getPop3().getPort()
				+ "\nAccount=joe\nKey=" + key + "\nLastMail=0000 00 00 00:00:00\nDeleteMails=" + deleteMails
				+ "\nOnlyHeader=" + onlyHeader + "\n");
	}

	// Starts the program as main() does; the sync runs at once and its dialogs are answered
	static Client startAndSync(String newMails) throws Exception {
		// With an account present, main shows the window and syncs at once, so its dialogs must be
		// answered before client() is used.
		Client.main(new String[0]);
		answerSync(newMails);
		return client();
	}

	// Answers the two dialogs of a sync: the login and the count of new mails
	static void answerSync(String newMails) throws Exception {
		assertTrue(answer(null).contains("Sikeres bejelentkezés!"));
		assertTrue(answer(null).contains("Új levelek: " + newMails));
		// Lets the list and status updates that follow the last dialog finish.
		idle();
	}

	// Starts the program with no config.ini and closes its "no account" dialog
	static Client startWithoutAccount() throws Exception {
		Client.main(new String[0]);
		answer(null);
		return client();
	}

	static Client client() {
		// The isDisplayable check skips frames already disposed in the same test, as after
		// closeWindows() in onlyHeaderLimitAgainstEachMailSize; the Client is the first action
		// listener of the File menu's first item.
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable() && "POP3 kliens".equals(f.getTitle()))
				return (Client) ((JFrame) f).getJMenuBar().getMenu(0).getItem(0).getActionListeners()[0];
		throw new AssertionError("no window");
	}

	static void idle() throws Exception {
		// An empty task returns only after every event queued before it has run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void click(AbstractButton b) throws Exception {
		// invokeLater rather than invokeAndWait because the click may open a modal dialog, which
		// would block the call until the dialog closed and leave the test thread unable to answer
		// it.
		SwingUtilities.invokeLater(b::doClick);
		idle();
	}

	// Waits for the showing message dialog, presses the named button (null: its only one), returns its text
	static String answer(String button) throws Exception {
		// 300 rounds of 50 ms give a dialog about 15 seconds to appear.
		for (int t = 0; t < 300; t++) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class, null) : null;
				if (pane != null) {
					AbstractButton b = find(pane, AbstractButton.class, button);
					SwingUtilities.invokeAndWait(b::doClick);
					// The pane keeps its message after the click closes the dialog.
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// The text is compared only when one is given, and then the match is cast to
			// AbstractButton, so a text must only be passed when searching for buttons.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			// Depth-first search, so the first match in component order wins.
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	// Focuses the field, types into it; leaving it for the next one fires its "value" change
	static void type(JTextComponent field, String text) throws Exception {
		SwingUtilities.invokeAndWait(field::requestFocus);
		// Waits up to 100 × 20 ms for the focus to arrive before setting the text.
		for (int t = 0; t < 100 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != field; t++)
			Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	static String row(Client c, int i) {
		return c.listModel.get(i).toString();
	}

	static void doubleClick(Client c, int row) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The click lands 5 pixels inside the row's cell, with a click count of 2.
			Rectangle cell = c.list.getCellBounds(row, row);
			c.list.dispatchEvent(new MouseEvent(c.list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					cell.x + 5, cell.y + 5, 2, false));
		});
	}

	@Test
	void startWithoutAccountPointsToNewAccount() throws Exception {
		Client.main(new String[0]);
		assertTrue(answer(null).contains("Fájl->Új postafiók"));
		Client c = client();
		assertEquals("Nincs POP3 levelezőfiók!", c.statusBar.getText());
		assertEquals("Fájl", c.menuBar.getMenu(0).getText());
		assertEquals("Súgó", c.menuBar.getMenu(1).getText());
	}

	@Test
	void newAccountWritesSectionAndSyncs() throws Exception {
		// The mail waits on the server before the account exists, so the sync that follows
		// creation reports 1 new mail.
		deliver(null, "Hi");
		Client c = startWithoutAccount();
		click(c.new_account);
		type(c.field[0], "localhost");
		type(c.field[1], String.valueOf(server.getPop3().getPort()));
		type(c.field[2], "joe");
		type(c.field[3], "0");
		// The button stays disabled until focus leaves field 3 for the password field, which
		// commits field 3's value.
		assertFalse(c.makenewaccount.isEnabled());
		type(c.password, "secret");
		assertTrue(c.makenewaccount.isEnabled());
		click(c.makenewaccount);
		assertTrue(answer(null).contains("Az új profil sikeresen elkészült!"));
		answerSync("1");
		String config = Files.readString(Path.of(Client.CONFIG));
		// LastMail is only checked to begin with a 2, since the sync replaces the zero value.
		assertTrue(config.startsWith("[profile0]\nHost=localhost\nPort=" + server.getPop3().getPort()
				+ "\nAccount=joe\nKey=r57s5q\nLastMail=2"), config);
		assertTrue(config.endsWith("DeleteMails=false\nOnlyHeader=0\n"), config);
		assertTrue(new File("profile0/1.msg").exists());

		// A second account is refused.
		click(c.new_account);
		assertTrue(answer(null).contains("Már van fiók!"));
	}

	@Test
	void accountFieldRules() throws Exception {
		Client c = startWithoutAccount();
		click(c.new_account);
		// Each bad value is paired with the field index in of[]: an empty host; ports 0, 65536 and
		// x; an empty account; limits -1 and x.
		String[] bad = { "", "0", "65536", "x", "", "-1", "x" };
		int[] of = { 0, 1, 1, 1, 2, 3, 3 };
		for (int i = 0; i < bad.length; i++) {
			type(c.field[of[i]], bad[i]);
			// Moving focus to the password field fires the checked field's value change.
			type(c.password, "");
			assertEquals(Color.red, c.field[of[i]].getBackground(), bad[i]);
		}
		String[] good = { "localhost", "65535", "joe", "0" };
		// The button must stay disabled until the fourth valid field is committed.
		for (int i = 0; i < good.length; i++) {
			assertFalse(c.makenewaccount.isEnabled());
			type(c.field[i], good[i]);
			type(c.password, "");
			assertEquals(Color.white, c.field[i].getBackground());
		}
		assertTrue(c.makenewaccount.isEnabled());
	}

	@Test
	void syncSavesMailsAndListsDecodedHeaders() throws Exception {
		deliver(null, "Hi");
		deliver("=?iso-8859-2?Q?Sz=E9p_=DAj_t=FCk=F6r?=", "Ho");
		account("localhost", "r57s5q", false, 0);
		Client c = startAndSync("2");
		assertTrue(new File("profile0/1.msg").exists() && new File("profile0/2.msg").exists());
		assertFalse(Files.readString(Path.of(Client.CONFIG)).contains("LastMail=0000"));
		// The list holds one more row than there are mails; rows 1 and 2 are the mails.
		assertEquals(3, c.listModel.size());
		assertTrue(row(c, 1).contains("<b>1.</b>") && row(c, 1).contains("<b>Hello World</b>"), row(c, 1));
		assertTrue(row(c, 1).contains("<b>Kovács József (kj@example.com)</b>"), row(c, 1));
		assertTrue(row(c, 1).contains("<b>2026 Dec 17 10:00:00</b>"), row(c, 1));
		assertTrue(row(c, 2).contains("<b>Szép Új tükör</b>"), row(c, 2));

		// a second sync saves nothing twice
		click(c.sync);
		// Mails already saved are not counted again.
		answerSync("0");
	}

	@Test
	void doubleClickShowsMessage() throws Exception {
		// The body holds HTML special characters, which the view must escape.
		deliver(null, "a <b> & c");
		account("localhost", "r57s5q", false, 0);
		Client c = startAndSync("1");
		String before = c.message.getText();
		// Row 0 is not a mail, so double-clicking it leaves the view unchanged.
		doubleClick(c, 0);
		assertEquals(before, c.message.getText());
		doubleClick(c, 1);
		String shown = c.message.getText();
		assertTrue(shown.contains("Feladó: Kovács József (kj@example.com)<br/>"), shown);
		assertTrue(shown.contains("Dátum: 2026 Dec 17 10:00:00<br/>"), shown);
		assertTrue(shown.contains("Tárgy: Hello World<br/>"), shown);
		assertTrue(shown.contains("a &lt;b&gt; &amp; c<br/>"), shown);
	}

	@Test
	void deleteAccountRemovesConfigAndMails() throws Exception {
		deliver(null, "Hi");
		account("localhost", "r57s5q", false, 0);
		Client c = startAndSync("1");
		// Shows a mail first so the test can check that deleting the account clears the view.
		doubleClick(c, 1);
		click(c.delete_account);
		// Pressing Igen confirms the deletion.
		assertTrue(answer("Igen").contains("Biztosan törölni akarja a postafiókját: joe?"));
		idle();
		assertFalse(new File(Client.CONFIG).exists());
		assertFalse(new File("profile0").exists());
		assertEquals(0, c.listModel.size());
		assertEquals("", c.message.getText());

		// With the account gone, a second delete only reports that no account exists.
		click(c.delete_account);
		assertTrue(answer(null).contains("Nincs fiók"));
	}

	@Test
	void deleteMailsEmptiesServerAndKeepsLaterMails() throws Exception {
		deliver(null, "one");
		deliver(null, "two");
		account("localhost", "r57s5q", true, 0);
		Client c = startAndSync("2");
		// With DeleteMails=true the server mailbox is empty after the sync.
		assertEquals(0, server.getReceivedMessages().length);
		deliver(null, "three");
		click(c.sync);
		answerSync("1");
		assertEquals(0, server.getReceivedMessages().length);
		assertTrue(Files.readString(Path.of("profile0/3.msg")).contains("three"));
		// One extra row plus three mails, with the third saved as 3.msg.
		assertEquals(4, c.listModel.size());
	}

	@Test
	void onlyHeaderLimitAgainstEachMailSize() throws Exception {
		deliver(null, "x".repeat(3000));
		// A 3000-byte mail passes a limit of 100 but not a limit of 1, while a tiny mail passes 1,
		// so the limit counts in units larger than bytes.
		account("localhost", "r57s5q", false, 100);
		startAndSync("1");
		assertTrue(Files.readString(Path.of("profile0/1.msg")).contains("xxx"));
		closeWindows();
		// DeleteMails=false kept the first mail on the server, so this sync finds 2.
		clean();
		deliver(null, "tiny");
		account("localhost", "r57s5q", false, 1);
		startAndSync("2");
		String saved = Files.readString(Path.of("profile0/1.msg"));
		assertTrue(saved.contains("Subject:") && !saved.contains("xxx"), saved);
		// the mailbox is above the limit, this mail is not
		assertTrue(Files.readString(Path.of("profile0/2.msg")).contains("tiny"));
	}

	@Test
	void syncErrorsShowDialogAndStatus() throws Exception {
		Throwable[] thrown = new Throwable[1];
		// Catches exceptions escaping any thread, so the test can assert that the failed lookup
		// throws nothing uncaught.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		// The .invalid top-level name never resolves.
		account("no-such-host.invalid", "r57s5q", false, 0);
		Client.main(new String[0]);
		assertTrue(answer(null).contains("A host nem létezik"));
		idle();
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(null, thrown[0]);
		assertEquals("Sikertelen kapcsolódás!", client().statusBar.getText());
		closeWindows();

		// A key that does not match the server password makes the server reject the login.
		account("localhost", "wrong", false, 0);
		Client.main(new String[0]);
		assertTrue(answer(null).contains("Érvénytelen jelszó!"));
		assertEquals("Hiba! A szerver nem nyugtázta a parancsot!", client().statusBar.getText());
	}

	@Test
	void exitNoKeepsWindow() throws Exception {
		Client c = startWithoutAccount();
		click(c.exit);
		// Answering Nem must leave the window open.
		assertTrue(answer("Nem").contains("Biztosan kilép?"));
		idle();
		assertTrue(c.frame.isDisplayable());
	}

	@Test
	void helpAndAbout() throws Exception {
		Client c = startWithoutAccount();
		click(c.help);
		assertEquals("Sorry! Nothing there...", answer(null));
		click(c.about);
		assertEquals("POP3 kliens v.1.0", answer(null));
	}
}
