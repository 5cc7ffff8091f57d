import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program's jobs, each worked from the main window as a user works it. */
class QIK_Main_WindowTest {

	static final QIK_Translation T = MainWindowDriver.T;
	static final Path QIK_HOME = Paths.get(System.getProperty("user.home"), "qik");
	static MainWindowDriver gui;
	static Shell main;

	@BeforeAll
	static void start() {
		gui = new MainWindowDriver().start();
		main = gui.shellWith(T.fetch("en", "maintitle"));
	}

	@AfterAll
	static void exit() throws InterruptedException {
		gui.exit();
	}

	static String en(String key) {
		return T.fetch("en", key);
	}

	boolean enabled(String text) {
		Button b = gui.button(main, en(text));
		return gui.sync(() -> b.isEnabled());
	}

	@Test
	void startFindsTheDeviceAndFollowsItsCable() throws Exception {
		gui.waitFor(() -> enabled("testprep") && enabled("saveresults") && enabled("stoptest"), 5000);
		assertTrue(Files.readString(QIK_HOME.resolve("settings.properties")).contains("language=en"));
		assertTrue(Files.readString(QIK_HOME.resolve(Paths.get("log", "qik.0.log"))).contains("tests read in"));
		System.setProperty("qik.sim.unplugged", "true");
		try {
			gui.waitFor(() -> !enabled("testprep") && !enabled("saveresults") && !enabled("stoptest"), 5000);
		} finally {
			System.clearProperty("qik.sim.unplugged");
		}
		gui.waitFor(() -> enabled("testprep"), 5000);
	}
}
