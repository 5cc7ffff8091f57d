import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The device link of QIK_cpl, through the driver as the program uses it. */
class QIK_cplTest {

	@TempDir
	File logDir;

	QIK_cpl cpl() {
		return new QIK_cpl(new QIK_Logger(logDir.getPath() + File.separator));
	}

	@Test
	void reloadFindsTheDeviceAndLosesItWhenUnplugged() {
		QIK_cpl qik = cpl();
		assertEquals("-", qik.getQikSerial());
		assertTrue(qik.reload());
		assertTrue(qik.isDeviceReady);
		assertEquals(1, qik.no_devs);
		String serial = qik.getQikSerial();
		assertFalse(serial.isEmpty() || serial.startsWith("-"));
		// a second poll finds the handle open and keeps the connection
		assertTrue(qik.reload());

		System.setProperty("qik.sim.unplugged", "true");
		try {
			assertFalse(qik.reload());
			assertFalse(qik.isDeviceReady);
			assertEquals(0, qik.no_devs);
		} finally {
			System.clearProperty("qik.sim.unplugged");
		}
		assertTrue(qik.reload());
	}
}
