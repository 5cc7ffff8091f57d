/*
 * STAND-IN for the QIK CPT tester itself, the device at the other end of the JD2XX stand-in. It
 * speaks the protocol that QIK_cpl uses: CR-terminated ASCII commands, setters answered "OK" (or
 * "NOK" on a bad value), queries answered with the stored value and a CR. After "ts0" it takes the
 * nibble-packed test sequence as raw 32-byte blocks and acknowledges them where sendTest reads an
 * answer. "st1" (short, or the session starter) and "st3" (full test) run the uploaded test with a
 * simulated client for qik.sim.runMillis milliseconds (system property, default 5000); the
 * results are computed from the uploaded targets and sequence, and "st0" stops a run early. Each
 * command it receives is printed to standard output.
 */
package jd2xx;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SimulatedQik {

	/** The one device that the driver reports. */
	public static final SimulatedQik DEVICE = new SimulatedQik();

	static final int SERIAL_NUMBER = 4660;
	/** "tm" answers this memory size alone while no results are stored. */
	static final int MEMORY_SIZE = 1024;
	static final int BLOCK_SIZE = 32;

	// state codes answered to "st"
	static final int WAITING = 0;
	static final int SHORT_RUNNING = 2;
	static final int PRACTICE_DONE = 3;
	static final int FULL_RUNNING = 4;
	static final int FINISHED = 5;

	private final StringBuilder line = new StringBuilder();
	private final Map<String, String> fields = new HashMap<String, String>();
	private final int[][] targets = new int[16][4];
	private final ByteArrayOutputStream incomingSequence = new ByteArrayOutputStream();
	private int sequenceBytesExpected;
	private byte[] sequence;

	private int state = WAITING;
	private long runStart;
	private long runMillis;
	private boolean fullRun;
	private int runFirst;
	private int runEnd;

	private byte[] results;
	private long averageTenths;
	private long variance;
	private int commissions;
	private int omissions;

	String usbSerial() {
		return String.format("QK%06X", SERIAL_NUMBER);
	}

	/** Takes bytes from the serial line and returns the device's answer to them. */
	synchronized byte[] receive(byte[] bytes) {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (byte b : bytes) {
			if (sequenceBytesExpected > 0) {
				receiveSequenceByte(b, answer);
			} else if (b == '\r') {
				String reply = handle(line.toString());
				line.setLength(0);
				answer.writeBytes(reply.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				line.append((char) (b & 0xff));
			}
		}
		return answer.toByteArray();
	}

	private void receiveSequenceByte(byte b, ByteArrayOutputStream answer) {
		incomingSequence.write(b);
		sequenceBytesExpected--;
		if (incomingSequence.size() % BLOCK_SIZE != 0) {
			return;
		}
		int block = incomingSequence.size() / BLOCK_SIZE - 1;
		if (sequenceBytesExpected == 0) {
			sequence = incomingSequence.toByteArray();
			System.out.println("QIK: test sequence of " + sequence.length + " bytes stored");
			answer.writeBytes("OK\r".getBytes());
		} else if ((block + 2) * 64 <= number("te")) {
			answer.writeBytes("OK\r".getBytes());
		}
	}

	private String handle(String command) {
		System.out.println("QIK <- " + command.replace("\0", "\\0"));
		advanceRun();
		if (command.startsWith("x")) {
			System.out.println(command.equals("xn") ? "QIK: all LEDs off" : "QIK: LED command " + command);
			return "";
		}
		switch (command) {
		case "zz":
			reset();
			return "";
		case "st":
			return state + "\r";
		case "st0":
			stopRun();
			return "OK\r";
		case "st1":
		case "st3":
			return startRun(command.equals("st3")) ? "OK\r" : "NOK\r";
		case "tm":
			return (MEMORY_SIZE + (results == null ? 0 : results.length)) + "\r";
		case "ts0":
			int blocks = (number("te") + 16) / 64 + 1;
			incomingSequence.reset();
			sequenceBytesExpected = blocks * BLOCK_SIZE;
			sequence = null;
			results = null;
			state = WAITING;
			return "";
		case "tx":
			return transmitMemory();
		case "id":
			return String.format("%-18s%s\r%-18s%s\r%-18s%d\r", "Firmware version:", "3.1.4",
					"Programming date:", "15.6.21", "Serial number:", SERIAL_NUMBER);
		case "za":
			return averageTenths + "\r";
		case "zv":
			return variance + "\r";
		case "zc":
			return commissions + "\r";
		case "zo":
			return omissions + "\r";
		default:
			break;
		}
		if (command.length() >= 2 && "eldr".indexOf(command.charAt(0)) >= 0
				&& Character.digit(command.charAt(1), 16) >= 0) {
			int row = Character.digit(command.charAt(1), 16);
			int column = "eldr".indexOf(command.charAt(0));
			if (command.length() == 2) {
				return targets[row][column] + "\r";
			}
			Integer value = parse(command.substring(2), 0, 65535);
			if (value == null) {
				return "NOK\r";
			}
			targets[row][column] = value;
			return "OK\r";
		}
		return field(command);
	}

	/** The stored settings of a test: text fields end in NUL when set, numbers are checked. */
	private String field(String command) {
		String key = command.length() >= 2 ? command.substring(0, 2) : command;
		boolean text = key.equals("bt") || key.equals("bd") || key.equals("bn") || key.equals("tn");
		int max;
		switch (key) {
		case "bt": case "bd": case "bn": case "tn": case "bp":
			max = Integer.MAX_VALUE;
			break;
		case "te":
			max = 2 * MEMORY_SIZE - 17; // the sequence has to fit into the memory
			break;
		case "so":
			max = 1;
			break;
		case "tt": case "t1": case "t2": case "t3": case "t4": case "sc": case "ta": case "sx": case "sy":
		case "sz":
			max = 65535;
			break;
		default:
			System.out.println("QIK: unknown command " + command);
			return "NOK\r";
		}
		String value = command.substring(2);
		if (value.isEmpty()) {
			String stored = fields.getOrDefault(key, text ? "" : "0");
			// the test id is kept in 16 bits and reported signed
			return (key.equals("tt") ? Integer.toString((short) Integer.parseInt(stored)) : stored) + "\r";
		}
		if (value.endsWith("\0")) {
			value = value.substring(0, value.length() - 1);
		}
		if (!text && parse(value, key.equals("bp") ? Integer.MIN_VALUE : 0, max) == null) {
			return "NOK\r";
		}
		fields.put(key, value);
		return "OK\r";
	}

	private static Integer parse(String value, int min, int max) {
		try {
			int v = Integer.parseInt(value);
			return v >= min && v <= max ? v : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private int number(String key) {
		return Integer.parseInt(fields.getOrDefault(key, "0"));
	}

	private boolean regularTest() {
		return number("tt") >= 32768;
	}

	private boolean startRun(boolean full) {
		if (sequence == null) {
			return false;
		}
		int entries = number("te") + 1 + 16;
		runFirst = 0;
		runEnd = entries;
		// the short run is the first part of the test, where the test defines one
		int q1 = number("t1");
		int q2 = number("t2");
		if (!full && q2 > q1 && q2 <= entries) {
			runFirst = q1;
			runEnd = q2;
		}
		fullRun = full;
		runMillis = Long.getLong("qik.sim.runMillis", 5000);
		runStart = System.currentTimeMillis();
		results = null;
		state = full ? FULL_RUNNING : SHORT_RUNNING;
		System.out.println("QIK: " + (full ? "full" : "short") + " run of entries " + runFirst + " to "
				+ (runEnd - 1) + " started");
		return true;
	}

	private void advanceRun() {
		if ((state == SHORT_RUNNING || state == FULL_RUNNING)
				&& System.currentTimeMillis() - runStart >= runMillis) {
			finishRun(runEnd - runFirst);
		}
	}

	private void stopRun() {
		if (state == SHORT_RUNNING || state == FULL_RUNNING) {
			long elapsed = System.currentTimeMillis() - runStart;
			finishRun((int) ((runEnd - runFirst) * elapsed / runMillis));
			System.out.println("QIK: run stopped");
		}
		state = WAITING;
	}

	/**
	 * The simulated client answers the first presented entries of the run: it presses on most
	 * targets and on a few non-targets. Each entry leaves two result bytes, the reaction time in
	 * milliseconds (0 for no press), high byte first.
	 */
	private void finishRun(int presented) {
		Random client = new Random(fields.getOrDefault("bp", "0").hashCode() * 31L + number("tt"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long sum = 0;
		long squares = 0;
		int hits = 0;
		commissions = 0;
		omissions = 0;
		for (int k = runFirst; k < runFirst + presented; k++) {
			int row = (sequence[k / 2] >> (k % 2 == 0 ? 0 : 4)) & 0xf;
			boolean target = (targets[row][3] & 0x3) != 0;
			boolean press = client.nextDouble() < (target ? 0.9 : 0.08);
			int reaction = 0;
			if (press) {
				reaction = (int) Math.max(150, Math.min(900, 350 + 60 * client.nextGaussian()));
			}
			if (target && press) {
				hits++;
				sum += reaction;
				squares += (long) reaction * reaction;
			} else if (target) {
				omissions++;
			} else if (press) {
				commissions++;
			}
			out.write(reaction >> 8);
			out.write(reaction & 0xff);
		}
		averageTenths = hits == 0 ? 0 : Math.round(10.0 * sum / hits);
		variance = hits == 0 ? 0 : Math.round((double) squares / hits - ((double) sum / hits) * ((double) sum / hits));
		results = out.toByteArray();
		state = fullRun || !regularTest() ? FINISHED : PRACTICE_DONE;
		System.out.println("QIK: run finished, " + presented + " entries, " + hits + " hits, " + commissions
				+ " commissions, " + omissions + " omissions");
	}

	/** The memory dump: the stored sequence filled up to the memory size, then the results. */
	private String transmitMemory() {
		byte[] dump = new byte[MEMORY_SIZE + (results == null ? 0 : results.length)];
		if (sequence != null) {
			System.arraycopy(sequence, 0, dump, 0, Math.min(sequence.length, MEMORY_SIZE));
		}
		if (results != null) {
			System.arraycopy(results, 0, dump, MEMORY_SIZE, results.length);
		}
		return new String(dump, StandardCharsets.ISO_8859_1);
	}

	private void reset() {
		fields.clear();
		for (int[] row : targets) {
			Arrays.fill(row, 0);
		}
		sequence = null;
		results = null;
		sequenceBytesExpected = 0;
		state = WAITING;
		System.out.println("QIK: reset");
	}
}
