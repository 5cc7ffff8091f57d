import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading the .qik test files that the prepare window lists and uploads. */
class QIK_TestTest {

	static final Path REGULAR = Paths.get("tests", "cpt-regular.qik");

	@TempDir
	Path dir;

	QIK_Logger log() {
		return new QIK_Logger(dir.toString() + File.separator);
	}

	/** The regular test with its lines replaced, 1-based, as a file of its own. */
	String edited(int line, String text) throws Exception {
		List<String> lines = Files.readAllLines(REGULAR);
		lines.set(line - 1, text);
		Path file = dir.resolve("edited.qik");
		Files.write(file, lines);
		return file.toString();
	}

	@Test
	void readsEveryFieldOfARegularTest() {
		QIK_Test test = new QIK_Test(REGULAR.toString(), log());
		assertTrue(test.test_ready());
		assertEquals("QIK CPT Regular Test", test.get_test_name());
		assertTrue(test.get_is_regular_test());
		assertEquals(1, test.get_test_id());
		assertArrayEquals(new int[] { 150, 1350, 33792, 5 }, test.get_targets()[0]);
		assertArrayEquals(new int[] { 0, 60, 120, 180 }, test.get_start_Q());
		assertEquals(200, test.get_end_test());
		assertEquals(100, test.get_ant_time());
		assertEquals(0.2, test.get_z());
		// the sequence is the lines after the separator, ended by the -2 marker
		assertEquals(0, test.get_test_seq()[0]);
		assertEquals(2, test.get_test_seq()[216]);
		assertEquals(-2, test.get_test_seq()[217]);
	}

	@Test
	void targetsAreChosenByTheirFlagBits() throws Exception {
		QIK_Test test = new QIK_Test(REGULAR.toString(), log());
		assertEquals(0, test.yes_target);
		assertEquals(1, test.no_target);
		// a row without 0x4 is neither; the first flagged row of each kind wins
		test = new QIK_Test(edited(4, "150\t1350\t33792\t3"), log());
		assertEquals(-1, test.yes_target);
		assertEquals(1, test.no_target);
		test = new QIK_Test(edited(6, "150\t1350\t2176\t6"), log());
		assertEquals(0, test.yes_target);
		// a second file read into the same test brings its own targets
		test.read_test_file(edited(4, "150\t1350\t33792\t4"));
		assertEquals(-1, test.yes_target);
		assertEquals(0, test.no_target);
	}

	@Test
	void aBrokenOrMissingFileLeavesTheTestNotReady() throws Exception {
		assertFalse(new QIK_Test(edited(3, "one"), log()).test_ready());
		assertFalse(new QIK_Test(edited(10, "0 0"), log()).test_ready());
		assertFalse(new QIK_Test(dir.resolve("missing.qik").toString(), log()).test_ready());
		assertTrue(Files.readString(dir.resolve("qik.0.log")).contains("File input error"));
		// a read that fails after one that succeeded leaves the test not ready either
		QIK_Test test = new QIK_Test(REGULAR.toString(), log());
		test.read_test_file(edited(30, "0,2"));
		assertFalse(test.test_ready());
	}
}
