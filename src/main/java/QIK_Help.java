/*
 * Shows the help text that the main window read from help-<language>.txt in a window of its own,
 * read-only, wrapped and scrollable. The constructor opens the shell and returns at once, like the
 * other windows, so the main window stays usable.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QIK_Help {

	public Shell shell;
	Text thelp;

	private QIK_Logger log;

	QIK_Help(Display display, String text, QIK_Logger log) {
		this.log = log;

		shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		// The first line of the help file is its title.
		shell.setText(text.split("\n", 2)[0]);

		log.dbg("[debug] Creating GUI...");
		FormLayout fl = new FormLayout();
		fl.marginHeight = 5;
		fl.marginWidth = 5;
		shell.setLayout(fl);

		thelp = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		thelp.setText(text);
		FormData lfd = new FormData();
		lfd.left = new FormAttachment(0, 10);
		lfd.right = new FormAttachment(100, -10);
		lfd.top = new FormAttachment(0, 10);
		lfd.bottom = new FormAttachment(100, -10);
		thelp.setLayoutData(lfd);

		log.dbg("[debug] ...Creating GUI done");

		shell.setSize(600, 500);
		shell.open();
	}
}
