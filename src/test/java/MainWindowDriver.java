/*
 * Runs the program as a user would and lets tests watch it. start() sends System.out through a
 * stream that still echoes every byte to the console and saves each line that begins with "QIK <-
 * " as a command. It then runs QIK_Main_Window.main on its own thread and waits until that
 * thread's Display and the main shell exist. Every widget access goes through sync, which runs the
 * work on the UI thread and throws any failure again on the caller's thread. Lookups poll through
 * waitFor until they succeed or time out. mark and commandsSince let a test read only the commands
 * that one action caused.
 */
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Starts the program as its main() does, on a thread of its own, and works its windows the way a
 * user does: it finds shells and widgets by their texts, clicks buttons and answers message boxes.
 * The commands that the simulated QIK receives are collected from what it prints.
 */
class MainWindowDriver {

	static final QIK_Translation T = new QIK_Translation();

	private final List<String> commands = new ArrayList<String>();
	private Thread ui;
	Display display;

	MainWindowDriver start() {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();

			public void write(int b) {
				console.write(b);
				// Each byte becomes one char, so a multi-byte character ends up as several chars;
				// only the ASCII prefix test depends on this buffer.
				if (b != '\n') {
					line.append((char) b);
					return;
				}
				// For example, "QIK <- xn" is stored as "xn": substring(7) drops the
				// seven-character prefix.
				if (line.indexOf("QIK <- ") == 0) {
					// Locked because the UI thread adds commands while the test thread reads them
					// through mark and commandsSince.
					synchronized (commands) {
						commands.add(line.substring(7));
					}
				}
				line.setLength(0);
			}
		}, true));
		ui = new Thread(() -> QIK_Main_Window.main(new String[0]), "main-window");
		ui.start();
		// findDisplay stays null until main has created a Display on that thread; the assignment
		// inside the condition keeps it in the field.
		waitFor(() -> (display = Display.findDisplay(ui)) != null, 10000);
		waitFor(() -> {
			try {
				return sync(() -> display.getShells().length > 0);
			} catch (RuntimeException e) {
				return false; // the display is still being made
			}
		}, 10000);
		// Blocks until a visible shell shows the English main title, so start() returns only once
		// the window can be used.
		shellWith(T.fetch("en", "maintitle"));
		return this;
	}

	void exit() throws InterruptedException {
		click(button(shellWith(T.fetch("en", "maintitle")), T.fetch("en", "quit")));
		// The join has a time limit and does not fail if the thread is still alive after it.
		ui.join(10000);
	}

	<V> V sync(Callable<V> work) {
		// One-element arrays carry the result and the failure out of the lambda, because syncExec
		// returns nothing and captured locals must be effectively final.
		Object[] result = new Object[1];
		RuntimeException[] failure = new RuntimeException[1];
		display.syncExec(() -> {
			try {
				result[0] = work.call();
			} catch (Exception e) {
				// Checked exceptions from the Callable are wrapped, so callers need not declare
				// them.
				failure[0] = new RuntimeException(e);
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		V v = (V) result[0];
		return v;
	}

	void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a false result, so a condition that is already
			// true returns at once, even with zero millis.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Clicks without waiting for the handler, which may open a message box. */
	void click(Control button) {
		// asyncExec returns at once. If a handler opened a modal box inside syncExec, the test
		// thread would block until the box closed.
		display.asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
	}

	/** Clicks and waits until the handler has returned. */
	void clickAndWait(Control button) {
		sync(() -> {
			button.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/**
	 * Other control types give null, and shellWith skips them.
	 */
	static String text(Control c) {
		if (c instanceof Button) return ((Button) c).getText();
		if (c instanceof Label) return ((Label) c).getText();
		if (c instanceof Group) return ((Group) c).getText();
		if (c instanceof Text) return ((Text) c).getText();
		return null;
	}

	/**
	 * Depth-first, with each parent listed before its children. find's index counts in this order.
	 */
	static List<Control> controls(Composite parent) {
		List<Control> all = new ArrayList<Control>();
		for (Control c : parent.getChildren()) {
			all.add(c);
			if (c instanceof Composite) {
				all.addAll(controls((Composite) c));
			}
		}
		return all;
	}

	/** The newest open shell that holds a control with this text. */
	Shell shellWith(String text) {
		return shellWith(text::equals);
	}

	Shell shellWith(Predicate<String> text) {
		Shell[] found = new Shell[1];
		waitFor(() -> (found[0] = sync(() -> {
			Shell[] shells = display.getShells();
			for (int i = shells.length - 1; i >= 0; i--) {
				for (Control c : controls(shells[i])) {
					// A shell that holds the text but is not visible is passed over.
					if (text(c) != null && text.test(text(c)) && shells[i].isVisible()) {
						return shells[i];
					}
				}
			}
			return null;
		})) != null, 20000);
		return found[0];
	}

	<C extends Control> C find(Shell shell, Class<C> type, int index) {
		return sync(() -> {
			List<C> all = new ArrayList<C>();
			for (Control c : controls(shell)) {
				if (type.isInstance(c)) all.add(type.cast(c));
			}
			// An index past the last match throws IndexOutOfBoundsException, which sync rethrows
			// wrapped in a RuntimeException.
			return all.get(index);
		});
	}

	Button button(Shell shell, String text) {
		return sync(() -> {
			for (Control c : controls(shell)) {
				if (c instanceof Button && text.equals(text(c))) return (Button) c;
			}
			throw new AssertionError("no button " + text);
		});
	}

	/** Waits for the message box that a handler opened, closes it and returns its message. */
	String answerMessage() {
		String[] message = new String[1];
		waitFor(() -> (message[0] = sync(() -> {
			// Reads the dialog that SWT's GTK port keeps under this internal key. Anything other
			// than a MessageBox counts as not open yet.
			Object dialog = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
			if (!(dialog instanceof MessageBox)) return null;
			// The private native handle is read by reflection, and hiding that GTK widget is what
			// closes the box here.
			java.lang.reflect.Field handle = MessageBox.class.getDeclaredField("handle");
			handle.setAccessible(true);
			GTK3.gtk_widget_hide(handle.getLong(dialog));
			return ((MessageBox) dialog).getMessage();
		})) != null, 20000);
		return message[0];
	}

	int mark() {
		synchronized (commands) {
			return commands.size();
		}
	}

	List<String> commandsSince(int mark) {
		synchronized (commands) {
			// Returns a copy, because a subList view would break once the UI thread adds further
			// commands.
			return new ArrayList<String>(commands.subList(mark, commands.size()));
		}
	}
}
