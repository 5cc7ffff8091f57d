/*
 * STAND-IN for the vendor's log upload service, which cannot be reached here. It takes the
 * multipart post that QIK_Logger.sendLogs makes, stores the zip file it carries, and replies with
 * a summary that it computed from what it received: the form fields, the file's name and size,
 * and the entries in the zip. Lines of the reply are separated by <br>, as the program expects.
 *
 * Start: java -cp target/classes LogUploadServer [port] [folder]   (defaults 8765 and log-uploads)
 * Point the program at it: -Dqik.logupload.url=http://localhost:8765/
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LogUploadServer {

	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

	private final Path folder;

	LogUploadServer(Path folder) {
		this.folder = folder;
	}

	/** Starts serving on the port (0 picks a free one) and returns the running server. */
	public static HttpServer start(int port, Path folder) throws IOException {
		Files.createDirectories(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		LogUploadServer handler = new LogUploadServer(folder);
		server.createContext("/", handler::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path folder = Paths.get(args.length > 1 ? args[1] : "log-uploads");
		HttpServer server = start(port, folder);
		System.out.println("log upload stand-in on http://localhost:" + server.getAddress().getPort()
				+ "/, storing into " + folder.toAbsolutePath());
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			reply = receive(exchange);
		} catch (IOException e) {
			status = 400;
			reply = "Upload refused: " + e.getMessage();
		}
		System.out.println(reply.replace("<br>", "\n"));
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String receive(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			throw new IOException("only POST is taken");
		}
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("boundary=(\\S+)").matcher(type);
		if (!type.startsWith("multipart/form-data") || !m.find()) {
			throw new IOException("not multipart/form-data");
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = exchange.getRequestBody().readAllBytes();

		StringBuilder reply = new StringBuilder();
		boolean fileStored = false;
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break; // closing delimiter
			}
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				throw new IOException("form data is not closed");
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			if (headersEnd < 0 || headersEnd > next) {
				throw new IOException("part without headers");
			}
			String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
			int contentEnd = next;
			if (contentEnd >= 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
				contentEnd -= 2;
			}
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
			Matcher name = NAME.matcher(headers);
			Matcher filename = FILENAME.matcher(headers);
			if (filename.find()) {
				reply.append(storeZip(filename.group(1), content));
				fileStored = true;
			} else if (name.find()) {
				reply.append("Field ").append(name.group(1)).append(": ")
						.append(new String(content, StandardCharsets.UTF_8)).append("<br>");
			}
			start = next;
		}
		if (!fileStored) {
			throw new IOException("no file in the form data");
		}
		return reply.toString();
	}

	private String storeZip(String filename, byte[] content) throws IOException {
		StringBuilder summary = new StringBuilder();
		summary.append("Received file ").append(filename).append(", ").append(content.length).append(" bytes<br>");
		int entries = 0;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				long size = zip.readAllBytes().length;
				summary.append("  ").append(entry.getName()).append(" (").append(size).append(" bytes)<br>");
				entries++;
			}
		}
		if (entries == 0) {
			throw new IOException(filename + " is not a zip file with entries");
		}
		Path stored = folder.resolve(Paths.get(filename).getFileName().toString());
		Files.write(stored, content);
		summary.append(entries).append(" entries, stored as ").append(stored.toAbsolutePath()).append("<br>");
		return summary.toString();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
