/*
 * STAND-IN for the FTDI D2XX driver library (jd2xx), which cannot be had here. It holds only the
 * members that QIK_cpl calls. The driver reports one attached USB serial device, described as
 * "QIK", whose other end is the simulated QIK tester in SimulatedQik: bytes written go to it, and
 * its answers wait in a receive queue until they are read or purged.
 *
 * Setting: the system property qik.sim.unplugged=true, read at each createDeviceInfoList(),
 * unplugs the device; an open handle is then lost as with a pulled cable. The system property
 * qik.sim.latencyMillis (default 0) is how long the device takes before its answer to a write can
 * be read.
 */
package jd2xx;

import java.io.IOException;
import java.util.ArrayDeque;

public class JD2XX {

	/** What the driver tells of one attached device. */
	public static class DeviceInfoDetail {
		public String serial;
		public String description;
	}

	private final ArrayDeque<Byte> receiveQueue = new ArrayDeque<Byte>();
	private boolean plugged = true;
	private boolean opened = false;
	private long answerReadyAt;

	public JD2XX() {
	}

	/** Rebuilds the device table and returns how many devices are attached. */
	public int createDeviceInfoList() {
		plugged = !Boolean.getBoolean("qik.sim.unplugged");
		if (!plugged) {
			opened = false;
			receiveQueue.clear();
			return 0;
		}
		return 1;
	}

	public DeviceInfoDetail getDeviceInfoDetail(int index) throws IOException {
		if (!plugged || index != 0) {
			throw new IOException("no device at index " + index);
		}
		DeviceInfoDetail detail = new DeviceInfoDetail();
		detail.description = "QIK";
		detail.serial = SimulatedQik.DEVICE.usbSerial();
		return detail;
	}

	public void open(int index) throws IOException {
		if (!plugged || index != 0) {
			throw new IOException("device not found");
		}
		if (opened) {
			throw new IOException("device already opened");
		}
		opened = true;
	}

	public void close() throws IOException {
		if (!opened) {
			throw new IOException("device not opened");
		}
		opened = false;
	}

	public void resetDevice() throws IOException {
		checkOpen();
		receiveQueue.clear();
	}

	public void setBaudRate(int baudRate) throws IOException {
		checkOpen();
	}

	public void setDataCharacteristics(int wordLength, int stopBits, int parity) throws IOException {
		checkOpen();
	}

	public void setFlowControl(int flowControl, int xon, int xoff) throws IOException {
		checkOpen();
	}

	public void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
		checkOpen();
	}

	/** [0] bytes waiting to be read, [1] bytes waiting to be sent, [2] events. */
	public int[] getStatus() throws IOException {
		checkOpen();
		return new int[] { waiting(), 0, 0 };
	}

	/** Hands the bytes to the device and queues whatever it answers. */
	public int write(byte[] bytes) throws IOException {
		checkOpen();
		byte[] answer = SimulatedQik.DEVICE.receive(bytes);
		if (answer.length > 0) {
			answerReadyAt = System.currentTimeMillis() + Long.getLong("qik.sim.latencyMillis", 0);
		}
		for (byte b : answer) {
			receiveQueue.add(b);
		}
		return bytes.length;
	}

	/** Up to count bytes from the receive queue, or null when nothing waits. */
	public byte[] read(int count) throws IOException {
		checkOpen();
		if (waiting() == 0) {
			return null;
		}
		byte[] bytes = new byte[Math.min(count, receiveQueue.size())];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = receiveQueue.poll();
		}
		return bytes;
	}

	/** Bit 1 purges the receive queue; the transmit side holds nothing to purge. */
	public void purge(int mask) throws IOException {
		checkOpen();
		if ((mask & 1) == 1) {
			receiveQueue.clear();
		}
	}

	/** The bytes that have arrived from the device. */
	private int waiting() {
		return System.currentTimeMillis() < answerReadyAt ? 0 : receiveQueue.size();
	}

	private void checkOpen() throws IOException {
		if (!opened) {
			throw new IOException("device not opened");
		}
	}
}
