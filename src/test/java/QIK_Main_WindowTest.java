/*
 * Tests the program's jobs from its main window. A single driver, with its program and simulated
 * QIK, is started once for the whole class, so every test shares one window, one device and the
 * files under ~/qik. Each test finds its buttons by their English texts from QIK_Translation. It
 * then checks the device commands captured between mark and commandsSince, the files written, the
 * window labels and the message boxes that answerMessage closes. Tests steer the simulator through
 * qik.sim.* system properties and clear or restore them in finally blocks, so later tests see the
 * defaults. load, start and getResults chain prepare, upload, run and results into one job.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program's jobs, each worked from the main window as a user works it. */
class QIK_Main_WindowTest {

	static final QIK_Translation T = MainWindowDriver.T;
	/**
	 * Settings, logs and saved results are all checked under the user's home folder.
	 */
	static final Path QIK_HOME = Paths.get(System.getProperty("user.home"), "qik");
	static MainWindowDriver gui;
	static Shell main;

	@BeforeAll
	static void start() {
		gui = new MainWindowDriver().start();
		// Found once and reused by every test, which all act on this one main window.
		main = gui.shellWith(T.fetch("en", "maintitle"));
	}

	@AfterAll
	static void exit() throws InterruptedException {
		gui.exit();
	}

	static String en(String key) {
		return T.fetch("en", key);
	}

	/**
	 * Takes a translation key, not a text, and reads the button's state on the UI thread.
	 */
	boolean enabled(String text) {
		return enabled(main, text);
	}

	@Test
	void startFindsTheDeviceAndFollowsItsCable() throws Exception {
		// A waitFor is needed because the device poll enables these buttons some time after the
		// window opens.
		gui.waitFor(() -> enabled("testprep") && enabled("saveresults") && enabled("stoptest"), 5000);
		assertTrue(Files.readString(QIK_HOME.resolve("settings.properties")).contains("language=en"));
		assertTrue(Files.readString(QIK_HOME.resolve(Paths.get("log", "qik.0.log"))).contains("tests read in"));
		// This property makes the simulated device look unplugged. All three buttons must turn
		// disabled, then testprep must come back once it is cleared.
		System.setProperty("qik.sim.unplugged", "true");
		try {
			gui.waitFor(() -> !enabled("testprep") && !enabled("saveresults") && !enabled("stoptest"), 5000);
		} finally {
			System.clearProperty("qik.sim.unplugged");
		}
		gui.waitFor(() -> enabled("testprep"), 5000);
	}

	Shell openPrepare() {
		// The prepare window is recognised by its showtarget button.
		gui.clickAndWait(gui.button(main, en("testprep")));
		return gui.shellWith(en("showtarget"));
	}

	void setText(Shell shell, int index, String text) {
		Text field = gui.find(shell, Text.class, index);
		gui.sync(() -> {
			field.setText(text);
			return null;
		});
	}

	org.eclipse.swt.widgets.List testList(Shell prepare) {
		return gui.find(prepare, org.eclipse.swt.widgets.List.class, 0);
	}

	void select(Shell prepare, String testName) {
		org.eclipse.swt.widgets.List tests = testList(prepare);
		gui.sync(() -> {
			tests.setSelection(tests.indexOf(testName));
			return null;
		});
	}

	/** Prepares the device with a test for a client and returns the upload window once it is done. */
	Shell load(String testName, String client, String note) {
		Shell prepare = openPrepare();
		select(prepare, testName);
		// Text fields 0 and 1 are the two Patient ID fields, which must hold the same number, and
		// field 2 is the comment.
		setText(prepare, 0, client);
		setText(prepare, 1, client);
		setText(prepare, 2, note);
		// Not waited on, so a message box from the handler cannot block the test thread.
		gui.click(gui.button(prepare, en("loadtest")));
		return gui.shellWith(en("testuploaded"));
	}

	/** Starts the prepared test with the given button and lets the simulated run finish. */
	List<String> start(Shell upload, String button, String ready) throws InterruptedException {
		// Marked before the start click, so the list returned holds only this run's commands.
		int mark = gui.mark();
		gui.clickAndWait(gui.button(upload, en(button)));
		// Label 0 of the upload window shows the ready text that belongs to the start button used.
		assertEquals(en(ready), label(upload, 0));
		gui.clickAndWait(gui.button(upload, en("close")));
		// Sleeps for the simulated run length (qik.sim.runMillis, default 5000 ms) plus 500 ms, so
		// the run has ended before its results are fetched.
		Thread.sleep(Long.getLong("qik.sim.runMillis", 5000) + 500);
		return gui.commandsSince(mark);
	}

	Shell getResults() {
		gui.clickAndWait(gui.button(main, en("saveresults")));
		// The results window is recognised by its EEG Expert button.
		return gui.shellWith(en("clipboardopeneegexpert"));
	}

	/** Where the download window says the results were saved. */
	String location(Shell results) {
		// The first Text of the results window holds the saved file's path.
		Text location = gui.find(results, Text.class, 0);
		return gui.sync(() -> location.getText());
	}

	String label(Shell shell, int index) {
		Label label = gui.find(shell, Label.class, index);
		return gui.sync(() -> label.getText());
	}

	boolean enabled(Shell shell, String text) {
		Button b = gui.button(shell, en(text));
		return gui.sync(() -> b.isEnabled());
	}

	/** The result bytes that follow the eight identification bytes in a saved .crw file. */
	static int resultBytes(byte[] crw) {
		// The first place where all eight bytes match is used. The two final bytes are not
		// counted: a 600-byte file with the match at 100 gives 600 - 100 - 8 - 2 = 490.
		byte[] id = { 3, 1, 4, 15, 6, 21, 0x34, 0x12 };
		for (int i = 0; i + id.length <= crw.length; i++) {
			if (Arrays.equals(id, Arrays.copyOfRange(crw, i, i + id.length))) {
				return crw.length - i - id.length - 2;
			}
		}
		throw new AssertionError("no device identification in the file");
	}

	@Test
	void prepareShowsTheTestsAndLightsTheirTargets() {
		Shell prepare = openPrepare();
		org.eclipse.swt.widgets.List tests = testList(prepare);
		// Compared as sets, so the order of the list does not matter.
		assertEquals(Set.of("QIK CPT Regular Test", "QIK Session Starter"), Set.of(gui.sync(() -> tests.getItems())));
		select(prepare, "QIK CPT Regular Test");
		int mark = gui.mark();
		gui.clickAndWait(gui.button(prepare, en("showtarget")));
		assertEquals(List.of("xn", "xv", "xr"), gui.commandsSince(mark));
		int mark2 = gui.mark();
		gui.clickAndWait(gui.button(prepare, en("shownontarget")));
		assertEquals(List.of("xn", "xl", "xf"), gui.commandsSince(mark2));
		int mark3 = gui.mark();
		// Waits for the later xn that follows a preview, so it cannot land in mark4's list below.
		gui.waitFor(() -> gui.commandsSince(mark3).contains("xn"), 8000);
		// with no test selected a preview only clears the device
		gui.sync(() -> {
			tests.deselectAll();
			return null;
		});
		int mark4 = gui.mark();
		gui.clickAndWait(gui.button(prepare, en("showtarget")));
		gui.clickAndWait(gui.button(prepare, en("shownontarget")));
		assertEquals(List.of("xn", "xn"), gui.commandsSince(mark4));
		gui.clickAndWait(gui.button(prepare, en("cancel")));
	}

	@Test
	void loadTestRefusesMissingOrDifferingClientIds() {
		Shell prepare = openPrepare();
		Button load = gui.button(prepare, en("loadtest"));
		// Each refusal below is set up alone: an empty second ID, a non-number, two different
		// numbers, then no selected test.
		setText(prepare, 1, "");
		gui.click(load);
		// answerMessage closes the box, which lets the next click's handler run.
		assertTrue(gui.answerMessage().contains("same Patient ID in both fields"));
		setText(prepare, 0, "12");
		setText(prepare, 1, "x12");
		gui.click(load);
		assertTrue(gui.answerMessage().contains("not numbers"));
		setText(prepare, 1, "13");
		gui.click(load);
		assertTrue(gui.answerMessage().contains("do not match"));
		setText(prepare, 1, "12");
		org.eclipse.swt.widgets.List tests = testList(prepare);
		gui.sync(() -> {
			tests.deselectAll();
			return null;
		});
		gui.click(load);
		assertTrue(gui.answerMessage().contains("No test selected"));
		// A refused load leaves the prepare window open.
		assertFalse(gui.sync(() -> prepare.isDisposed()));
		gui.clickAndWait(gui.button(prepare, en("cancel")));
	}

	@Test
	void fullTestIsSavedForEegExpert() throws Exception {
		Shell upload = load("QIK CPT Regular Test", "4711", "first visit");
		// The full-test start must send st3. The practice test and the session starter send st1.
		assertTrue(start(upload, "startlong", "fulltestready").contains("st3"));
		Shell results = getResults();
		Path crw = Paths.get(location(results));
		byte[] saved = Files.readAllBytes(crw);
		String header = new String(saved, StandardCharsets.ISO_8859_1);
		// The file lies under ~/qik/data, and its name begins with the Patient ID.
		assertTrue(crw.startsWith(QIK_HOME.resolve("data")) && crw.getFileName().toString().startsWith("4711-"));
		assertTrue(header.startsWith("Patient ID: 4711\r\n"));
		assertTrue(header.contains("Test Type: 1\r\nTest ID: 1\r\nTest Description:QIK CPT Regular Test\r\nComment:first visit"));
		// two bytes for each of the 200+17 entries of the uploaded sequence
		assertEquals(434, resultBytes(saved));
		assertTrue(enabled(results, "clipboardopeneegexpert"));
		// Label 7 stays empty for the full test, while practice and session starter runs show text
		// there.
		assertEquals("", label(results, 7));
		gui.clickAndWait(gui.button(results, en("close")));
		// a device that answers later than the 20 ms after its command gives the same results
		Files.delete(crw);
		System.setProperty("qik.sim.latencyMillis", "30");
		try {
			gui.click(gui.button(main, en("saveresults")));
			// without a message box in the way, the same file is written again
			gui.waitFor(() -> crw.toFile().length() == saved.length, 20000);
			// Now that no message box has come up, the results window is found by the path it
			// shows.
			results = gui.shellWith(crw.toString());
		} finally {
			System.clearProperty("qik.sim.latencyMillis");
		}
		// With the higher latency, the file written must match the first one byte for byte.
		assertArrayEquals(saved, Files.readAllBytes(crw));
		gui.clickAndWait(gui.button(results, en("close")));
	}

	@Test
	void practiceTestShowsStatisticsAndAsksForTheFullTest() throws Exception {
		Shell upload = load("QIK CPT Regular Test", "4712", "");
		assertTrue(start(upload, "startshort", "shorttestready").contains("st1"));
		Shell results = getResults();
		// Label 1 tells the user to go on with the full test.
		assertEquals(en("continuewithfulltest"), label(results, 1));
		assertFalse(label(results, 7).isEmpty());
		// After a practice run the EEG Expert button is disabled.
		assertFalse(enabled(results, "clipboardopeneegexpert"));
		byte[] saved = Files.readAllBytes(Paths.get(location(results)));
		// the practice part is the entries from the first to the second start
		assertEquals(120, resultBytes(saved));
		assertTrue(new String(saved, StandardCharsets.ISO_8859_1).contains("Comment:- empty -"));
		gui.clickAndWait(gui.button(results, en("close")));
	}

	@Test
	void sessionStarterWritesItsSummaryFile() throws Exception {
		Shell upload = load("QIK Session Starter", "4713", "");
		// A button with an empty text on the upload window must be hidden for the session starter.
		Button full = gui.button(upload, "");
		assertFalse(gui.sync(() -> full.isVisible()));
		assertTrue(start(upload, "startsessionstarter", "sessionstarterready").contains("st1"));
		Shell results = getResults();
		String average = label(results, 7);
		assertFalse(average.isEmpty());
		assertFalse(enabled(results, "clipboardopeneegexpert"));
		String crw = location(results);
		// 2 * (40 + 17) = 114 result bytes.
		assertEquals(2 * (40 + 17), resultBytes(Files.readAllBytes(Paths.get(crw))));
		// The summary sits next to the results file, with -ss before the extension: 4713-x.crw
		// gives 4713-x-ss.crw.
		String summary = Files.readString(Paths.get(crw.replace(".crw", "-ss.crw")));
		assertTrue(summary.contains("Test Type: 0\r\nTest ID: 2\r\n"));
		assertTrue(summary.contains("Average response time: "));
		gui.clickAndWait(gui.button(results, en("close")));
	}

	@Test
	void getResultsWaitsForDataAndForTheRunThatStopEnds() throws Exception {
		Shell upload = load("QIK CPT Regular Test", "4714", "");
		gui.click(gui.button(main, en("saveresults")));
		assertEquals(en("dataempty"), gui.answerMessage());
		String runMillis = System.getProperty("qik.sim.runMillis");
		// A run of 600000 ms keeps the test running while Get Results is tried. The old value is
		// put back in finally.
		System.setProperty("qik.sim.runMillis", "600000");
		try {
			gui.clickAndWait(gui.button(upload, en("startlong")));
		} finally {
			System.setProperty("qik.sim.runMillis", runMillis);
		}
		gui.clickAndWait(gui.button(upload, en("close")));
		gui.click(gui.button(main, en("saveresults")));
		assertEquals(en("testrunning"), gui.answerMessage());
		int mark = gui.mark();
		gui.clickAndWait(gui.button(main, en("stoptest")));
		// Stop sends st0 and then x9.
		assertEquals(List.of("st0", "x9"), gui.commandsSince(mark));
		// stopped before its first entry, the run has left no data
		gui.click(gui.button(main, en("saveresults")));
		assertEquals(en("dataempty"), gui.answerMessage());
	}

	@Test
	void settingsShowTheDeviceAndTestAndResetIt() {
		gui.clickAndWait(gui.button(main, en("settings")));
		Shell settings = gui.shellWith(en("testqik"));
		Table devices = gui.find(settings, Table.class, 0);
		// Waits until the first device row shows 1 in its second column.
		gui.waitFor(() -> gui.sync(() -> devices.getItem(0).getText(1)).equals("1"), 5000);
		// A serial that starts with "-" is what QIK_cpl shows before it has found a device.
		assertFalse(gui.sync(() -> devices.getItem(0).getText(0)).startsWith("-"));
		int mark = gui.mark();
		gui.clickAndWait(gui.button(settings, en("testqik")));
		// Testing the device sends x9, xa and xn. Resetting it sends only zz.
		assertEquals(List.of("x9", "xa", "xn"), gui.commandsSince(mark));
		int mark2 = gui.mark();
		gui.clickAndWait(gui.button(settings, en("resetqik")));
		assertEquals(List.of("zz"), gui.commandsSince(mark2));
		gui.clickAndWait(gui.button(settings, en("close")));
	}

	@Test
	void languageChosenInSettingsRetranslatesTheWindowsAndTheHelp() throws Exception {
		Shell prepare = openPrepare();
		gui.clickAndWait(gui.button(main, en("settings")));
		Shell settings = gui.shellWith(en("testqik"));
		// The two arrays run in parallel. Each radio is found by its name in the language shown at
		// that moment, because every choice translates the settings window. Ending with en puts
		// English back.
		String[] codes = { "de", "es", "fr", "tr", "en" };
		String[] names = { "german", "spanish", "french", "turkish", "english" };
		String shown = "en";
		try {
			for (int i = 0; i < codes.length; i++) {
				String lang = codes[i];
				String logged = choose(settings, T.fetch(shown, names[i]), lang);
				shown = lang;
				// Each choice must be saved to settings.properties at once.
				assertTrue(Files.readString(QIK_HOME.resolve("settings.properties")).contains("language=" + lang));
				// the radio that the choice deselects neither saves nor translates
				assertEquals(1, logged.split("Translating Settings Window to ").length - 1, logged);
				assertTrue(logged.contains("Translating Settings Window to " + lang + "..."));
				// button throws if no button has this text, so these two lookups check that the
				// settings and prepare windows were translated.
				gui.button(settings, T.fetch(lang, "testqik"));
				gui.button(prepare, T.fetch(lang, "loadtest"));
				gui.clickAndWait(gui.button(main, T.fetch(lang, "help")));
				// The lines are joined with \n and a final \n is added, since the help window
				// holds that whole text and is found by it. Its title must be the first line.
				String help = String.join("\n", Files.readAllLines(Paths.get("help-" + lang + ".txt"))) + "\n";
				Shell helpShell = gui.shellWith(help);
				assertEquals(help.split("\n")[0], gui.sync(() -> helpShell.getText()));
				close(helpShell);
			}
		} finally {
			// If a failure left another language showing, English is put back so that later tests
			// find their English texts.
			if (!shown.equals("en")) {
				choose(settings, T.fetch(shown, "english"), "en");
			}
			gui.clickAndWait(gui.button(settings, en("close")));
			gui.clickAndWait(gui.button(prepare, en("cancel")));
		}
	}

	@Test
	void sendLogsPostsTheLogFilesAsAZipAndShowsTheReplyOrTheError() throws Exception {
		// A new empty folder, so a single send must leave exactly one zip in it.
		Path uploads = Files.createTempDirectory("uploads");
		// Port 0 picks a free port, and the program is pointed at it through qik.logupload.url.
		HttpServer server = LogUploadServer.start(0, uploads);
		System.setProperty("qik.logupload.url", "http://localhost:" + server.getAddress().getPort() + "/");
		gui.clickAndWait(gui.button(main, en("settings")));
		Shell settings = gui.shellWith(en("testqik"));
		try {
			// This button's text is given literally, not through the translation.
			gui.clickAndWait(gui.button(settings, "Send Logs"));
			File[] zips = uploads.toFile().listFiles();
			assertEquals(1, zips.length);
			Set<String> entries = new TreeSet<String>();
			try (ZipFile zip = new ZipFile(zips[0])) {
				zip.stream().forEach(e -> entries.add(e.getName()));
			}
			Set<String> logs = new TreeSet<String>(Arrays.asList(QIK_HOME.resolve("log").toFile()
					.list((dir, name) -> name.endsWith(".log"))));
			assertTrue(entries.contains("qik.0.log"));
			// The zip must hold exactly the .log files in ~/qik/log.
			assertEquals(logs, entries);
			close(gui.shellWith(text -> text.contains("Received file " + zips[0].getName())));
			// With the server stopped, the second send fails and its window shows text starting
			// with java.net.ConnectException.
			server.stop(0);
			gui.clickAndWait(gui.button(settings, "Send Logs"));
			close(gui.shellWith(text -> text.startsWith("java.net.ConnectException")));
		} finally {
			server.stop(0);
			System.clearProperty("qik.logupload.url");
			gui.clickAndWait(gui.button(settings, en("close")));
		}
	}

	/**
	 * Selects a language's radio button as a click does, so that the toolkit also deselects the one
	 * selected before, and returns what was logged until the main window took the language.
	 */
	String choose(Shell settings, String radio, String lang) throws Exception {
		Path log = QIK_HOME.resolve(Paths.get("log", "qik.0.log"));
		// The log's length before the choice, so only text logged after it is returned.
		int logged = gui.sync(() -> Files.readString(log)).length();
		Button button = gui.button(settings, radio);
		gui.sync(() -> {
			GTK.gtk_toggle_button_set_active(button.handle, true);
			return null;
		});
		String[] since = new String[1];
		gui.waitFor(() -> (since[0] = gui.sync(() -> Files.readString(log)).substring(logged))
				.contains("Translating Main Window to " + lang + "..."), 5000);
		return since[0];
	}

	void close(Shell shell) {
		gui.sync(() -> {
			shell.close();
			return null;
		});
	}
}
