/*
 * Writes timestamped lines to a rotating set of ten log files, and can bundle the log folder into
 * a zip and upload it. The constructor rotates the files once at startup; after that, log, err and
 * dbg filter by loggingLevel and append to qik.0.log through writeToLog. sendLogs calls createZip
 * and posts the archive as a multipart form. It then shows either the server reply or the
 * failure's stack trace in a new SWT shell on the given display.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QIK_Logger {

	/**
	 * At the fixed level 3, each of log, err and dbg writes; lowering the level silences dbg
	 * first, then log.
	 */
	private int loggingLevel = 3; // 1: Errors only, 2: + Important Info, 3: Debugging
	private String path;
	/**
	 * Static and built from user.home, so it does not depend on the path passed to the
	 * constructor; sendLogs and createZip use only this folder.
	 */
	private static String logFolder = System.getProperty("user.home") + File.separator + "qik" + File.separator + "log";

	/**
	 * path is joined directly to the file names, so it must end with a separator.
	 */
	QIK_Logger(String path) {
		this.path = path;
		File f = new File(path + "qik.9.log");
		if (f.exists())
			f.delete();
		// Renaming from the highest index downward moves qik.8 to qik.9 before qik.7 to qik.8, so
		// no file is overwritten; qik.9 was deleted first to free its slot.
		for (int i = 8; i >= 0; i--) {
			f = new File(path + "qik." + i + ".log");
			if (f.exists())
				f.renameTo(new File(path + "qik." + (i + 1) + ".log"));
		}
		File newFile = new File(path + "qik.0.log");
		try {
			newFile.createNewFile();
		} catch (IOException e) {
		}
	}
	
	private void writeToLog(String s)
	{
		try {
			// Opening in append mode and closing after every line puts each entry on disk at once,
			// at the cost of reopening the file on every call.
			PrintWriter out = new PrintWriter(new FileWriter(new File(path + "qik.0.log"), true));
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			Date date = new Date();
			String date_s = dateFormat.format(date);
			out.print("[" + date_s + "] ");
			out.println(s);
			
			out.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	public void log(String s) {
		if (loggingLevel >= 2) {
			writeToLog(s);
		}
	}

	public void err(String s) {
		if (loggingLevel >= 1) {
			writeToLog(s);
		}
	}

	public void err(Exception e) {
		err(e.getMessage() + "\n" + stack2string(e));
	}

	public void dbg(String s) {
		if (loggingLevel >= 3) {
			writeToLog(s);
		}
	}

	public static String stack2string(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			return "- Stacktrace start -\r\n" + sw.toString() + "- Stacktrace end -\r\n";

		} catch (Exception e2) {
			return "bad stack2string";
		}
	}

	public static void sendLogs(final Display display, QIK_Logger log) {
		try {
			// createZip writes the archive into logFolder and returns only its file name, which is
			// resolved against that folder here.
			String zipFileName = createZip();

			URL u = new URL(System.getProperty("qik.logupload.url",
					"https://www.vendor.example/services/logsupload/service_logupload.asp"));
			String charset = "UTF-8";
			File uploadFile1 = new File(logFolder + File.separator + zipFileName);
			String boundary = Long.toHexString(System.currentTimeMillis());
			String CRLF = "\r\n";

			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+2:00"));
			int minute = cal.get(Calendar.MINUTE);
			int hour = cal.get(Calendar.HOUR_OF_DAY);

			// The code field comes from the hour and minute in the GMT+2 zone: at 10:05 it is 5 *
			// 10 * 273 + 6859473 = 6873123, and whenever the minute or hour is zero it is just
			// 6859473.
			int code = minute * hour * 273 + 6859473;
			System.out.println(minute);
			System.out.println(hour);
			System.out.println(code);

			log.dbg("start sending...");
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			log.dbg("start sending....");
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setConnectTimeout(2000);

			OutputStream output = connection.getOutputStream();
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);

			// Each part starts with the boundary line, then its headers, a blank line and the
			// value; the last boundary line ends with an extra double dash to close the form.
			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"verbose\"").append(CRLF);
			writer.append(CRLF).append("1").append(CRLF).flush();

			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"code\"").append(CRLF);
			writer.append(CRLF).append(String.valueOf(code)).append(CRLF).flush();

			writer.append("--" + boundary).append(CRLF);
			writer.append(
					"Content-Disposition: file; name=\"file1\"; filename=\"" + uploadFile1.getName() + "\"")
					.append(CRLF);
			writer.append("Content-Type: application/octet-stream").append(CRLF);
			writer.append(CRLF).flush();
			Files.copy(uploadFile1.toPath(), output);
			output.flush(); // Important before continuing with writer!
			writer.append("--" + boundary + "--").append(CRLF).flush();
			System.out.println(output);
			// getResponseCode sends the request and waits for the reply; a failure here or while
			// reading the body falls into the catch below.
			int responseCode = connection.getResponseCode();
			System.out.println(responseCode);
			System.out.println(connection.getResponseMessage());

			StringBuilder sb = new StringBuilder();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line).append("\n");
			}
			in.close();
			connection.disconnect();

			String s = sb.toString();
			s = s.replaceAll("<br>", "\n");
			s = s.replaceAll("<BR>", "\n");
			System.out.println(s);

			Shell sh = new Shell(display, SWT.TITLE | SWT.CLOSE);
			Text t = new Text(sh, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
			t.setText(s);
			t.setBounds(0, 0, 800, 600);
			FormData data = new FormData();
			data.left = new FormAttachment(0, 10);
			data.right = new FormAttachment(100, -10);
			data.top = new FormAttachment(0, 10);
			data.bottom = new FormAttachment(100, -10);

			t.setLayoutData(data);
			sh.setSize(800, 600);
			sh.open();

		} catch (Exception e) {
			// On any failure, including a failed zip or connection, the user sees the stack trace
			// in a window of the same size in place of the server reply.
			log.dbg("exception");
			log.err(e);
			e.printStackTrace();
			
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			
			Shell sh = new Shell(display, SWT.TITLE | SWT.CLOSE);
			Text t = new Text(sh, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
			t.setText(exceptionAsString);
			t.setBounds(0, 0, 800, 600);
			FormData data = new FormData();
			data.left = new FormAttachment(0, 10);
			data.right = new FormAttachment(100, -10);
			data.top = new FormAttachment(0, 10);
			data.bottom = new FormAttachment(100, -10);

			t.setLayoutData(data);
			sh.setSize(800, 600);
			sh.open();
		}

	}

	private static String createZip() {
		// Falls back to log.zip only if an exception occurs before the timestamped name is set;
		// otherwise the timestamped name is returned even when writing the archive failed.
		String zipname = "log.zip";
		try {
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			Date date = new Date();
			String data = s.format(date);
			zipname = data + ".zip";

			int BUFFER = 2048;
			BufferedInputStream origin = null;
			FileOutputStream dest = null;
			ZipOutputStream out = null;
			dest = new FileOutputStream(logFolder + File.separator + zipname);
			out = new ZipOutputStream(new BufferedOutputStream(dest));

			byte data1[] = new byte[BUFFER];
			File f = new File(logFolder);
			// Only names ending in .log, in any letter case, are added, so earlier zip archives in
			// the folder are left out; a missing folder makes list return null and the loop throws
			// into the catch.
			String files[] = f.list();

			for (int i = 0; i < files.length; i++) {
				if (files[i].toLowerCase().endsWith(".log")) {
					FileInputStream fi = new FileInputStream(f.getPath() + File.separator + files[i]);
					System.out.println("Added File to zip: " + f.getPath() + File.separator + files[i]);
					origin = new BufferedInputStream(fi, BUFFER);

					ZipEntry entry = new ZipEntry(files[i]);
					out.putNextEntry(entry);
					int count;

					// Copies each file in 2048-byte chunks until read returns -1 at the end of the
					// stream.
					while ((count = origin.read(data1, 0, BUFFER)) != -1) {
						out.write(data1, 0, count);
					}
					origin.close();
					fi.close();
				}
			}
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return zipname;
	}

}
