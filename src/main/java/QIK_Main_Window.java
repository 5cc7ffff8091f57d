/*
 * Builds and runs the application's main SWT window, all inside its constructor. The constructor
 * derives the home, tests, results and log folders, starts the logger, loads or creates the
 * settings, and reads every .qik test file. It then builds the widgets and translates them, polls
 * the device once per second, and runs the event loop until the shell is disposed. The buttons
 * open the prepare, download, settings and help windows, passing this object as the callback so
 * those windows can reach the settings, tests, device link and logger.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class QIK_Main_Window {
	public Properties settings;
	public Properties defaults;
	public QIK_Prepare_Window wprepare;
	public QIK_Settings_Window wsetting;
	public QIK_Main_Window this_callback;
	private QIK_Test_Download testdl;
	public String lang;
	public String curDir = System.getProperty("user.dir");
	public String testsDir;
	public String homeDir = System.getProperty("user.home") + File.separator;
	public String resultsDir;
	public String logDir;
	private QIK_Translation t;
	public QIK_Test[] availTests;
	public QIK_Help help;
	public Display display;
	private Shell shell;
	Image logo;
	Label ltitle;
	Label llogo;
	StyledText sttitle;
	Button bprepare;
	Button bsave;
	Button bsettings;
	Button bstop;
	Button bhelp;
	Button bexit;
	Button badvanced;
	Button btesteditor;
	Button beegexpert;

	Composite ctest;
	Composite cutil;
	Group gdev;

	QIK_cpl qik;

	QIK_Logger log;

	QIK_Main_Window(QIK_Translation t) {

		// Every occurrence of OneDrive is removed from the home path, so a home ending in
		// \OneDrive\ loses that folder name and the qik folders are created one level higher.
		this.homeDir = this.homeDir.replaceAll("OneDrive", "");
		this.testsDir = this.curDir + File.separator + "tests" + File.separator;
		this.resultsDir = this.homeDir + "qik" + File.separator + "data" + File.separator;
		this.logDir = this.homeDir + "qik" + File.separator + "log" + File.separator;

		try {
			// The log folder must exist before QIK_Logger is created, because its constructor
			// rotates and creates files there.
			File f = new File(this.logDir);
			if (!f.exists())
				f.mkdirs();
			this.log = new QIK_Logger(this.logDir);
			f = new File(this.homeDir + "qik");
			if (!f.exists())
				f.mkdirs();
			f = new File(this.resultsDir);
			if (!f.exists())
				f.mkdirs();

			f = new File(this.homeDir + "qik" + File.separator + "settings.properties");
			// A missing settings file is first written with defaults and then read back like an
			// existing one; any exception in this block is swallowed.
			if (!f.exists() && !f.isFile()) {
				createDefaultSettings(f);
				this.log.log("[info] writing default settings in " + this.homeDir + "qik" + File.separator + "settings.properties");
			}

			this.settings = new Properties();
			FileReader fr = new FileReader(f);
			this.settings.load(fr);
			fr.close();
		} catch (Exception e) {
		}

		// Only names ending in .qik in the tests folder under the working directory are loaded,
		// and each becomes one QIK_Test in availTests, in list order; a missing folder gives none.
		String[] testfiles = new File(this.testsDir).list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".qik");
			}
		});
		if (testfiles == null)
			testfiles = new String[0];

		this.availTests = new QIK_Test[testfiles.length];
		for (int i = 0; i < testfiles.length; i++) {
			this.log.dbg("reading in test: " + this.testsDir + testfiles[i]);
			this.availTests[i] = new QIK_Test(this.testsDir + testfiles[i], this.log);
		}
		
		this.log.log("[info] " + testfiles.length + " tests read in");
		this.log.log("[info] trying to read settings in " + this.homeDir + "qik" + File.separator + "settings.properties");

		this.t = t;

		this.this_callback = this;
		// The display and shell are created after the settings and tests are loaded. createGUI
		// must run before translate, because translate sets the text of the widgets that createGUI
		// builds.
		this.display = new Display();
		this.shell = new Shell(this.display, SWT.TITLE | SWT.CLOSE);
		this.shell.setText("QIK Software");
		this.logo = new Image(this.display, "logo_small.png");
		this.shell.setImage(this.logo);
		createGUI();
		translate();

		// The result of this first reload is not used; the device buttons start disabled and
		// change state only through the timer's polls.
		this.qik = new QIK_cpl(this.log);
		this.qik.reload();

		// Polls the device every second. On success it enables the three device buttons and
		// refreshes the serial number and device count in an open settings window; otherwise it
		// disables those buttons. It re-arms itself at the end and stops once the main shell is
		// disposed.
		final Runnable r = new Runnable() {
			public void run() {
				if (QIK_Main_Window.this.shell.isDisposed()) {
					return;
				}

				if (QIK_Main_Window.this.qik.reload()) {
					if (QIK_Main_Window.this.bprepare != null)
						QIK_Main_Window.this.bprepare.setEnabled(true);
					if (QIK_Main_Window.this.bsave != null)
						QIK_Main_Window.this.bsave.setEnabled(true);
					if (QIK_Main_Window.this.bstop != null)
						QIK_Main_Window.this.bstop.setEnabled(true);
					if (QIK_Main_Window.this.wsetting != null)
					if (QIK_Main_Window.this.wsetting.tableitem != null) {
						if (!QIK_Main_Window.this.wsetting.shell.isDisposed()) {
							QIK_Main_Window.this.wsetting.tableitem.setText(0, QIK_Main_Window.this.qik.getQikSerial());
							QIK_Main_Window.this.wsetting.tableitem.setText(1,
									Integer.toString(QIK_Main_Window.this.qik.no_devs));
						}
					}
					QIK_Main_Window.this.log.log("[info] qik found");
				} else {
					if (QIK_Main_Window.this.bprepare != null)
						QIK_Main_Window.this.bprepare.setEnabled(false);
					if (QIK_Main_Window.this.bsave != null)
						QIK_Main_Window.this.bsave.setEnabled(false);
					if (QIK_Main_Window.this.bstop != null)
						QIK_Main_Window.this.bstop.setEnabled(false);
					QIK_Main_Window.this.log.log("[info] qik lost");
				}

				QIK_Main_Window.this.display.timerExec(1000, this);
			}
		};
		this.display.timerExec(1000, r);

		this.shell.open();
		// The constructor blocks in this event loop until the shell is disposed and then disposes
		// the display, so main returns only after the window closes.
		while (!this.shell.isDisposed()) {
			if (!this.display.readAndDispatch()) {
				this.display.sleep();
			}
		}
		this.display.dispose();
	}

	/**
	 * Overwrites the settings file with the current properties and an empty comment; errors are
	 * ignored.
	 */
	public void writeSettings() {
		try {
			FileWriter fw = new FileWriter(
					new File(this.homeDir + "qik" + File.separator + "settings.properties"));
			this.settings.store(fw, "");
			fw.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Writes only language, lastTest and lastClient; the constructor then loads this file into
	 * settings, so these become the starting values.
	 */
	private void createDefaultSettings(File f) throws Exception {
		this.defaults = new Properties();
		this.defaults.setProperty("language", "en");
		this.defaults.setProperty("lastTest", "0");
		this.defaults.setProperty("lastClient", "0");

		FileWriter fw = new FileWriter(f);
		this.defaults.store(fw, "");
		fw.close();
	}

	private void createGUI() {
		this.log.dbg("[debug] Creating GUI...");

		FormLayout form = new FormLayout();
		form.marginHeight = 5;
		form.marginWidth = 5;
		this.shell.setLayout(form);

		this.llogo = new Label(this.shell, SWT.NONE);
		this.llogo.setImage(this.logo);

		// The logo sits 30 pixels down at the left edge; the title, test buttons and link button
		// are placed to its right, and the utility row goes below it.
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 30);
		this.llogo.setLayoutData(data);

		this.ltitle = new Label(this.shell, SWT.NONE);
		this.ltitle.setFont(new Font(this.display, "", 14, SWT.NORMAL));

		data = new FormData();
		data.left = new FormAttachment(this.llogo, 10);
		data.right = new FormAttachment(100, -10);
		data.top = new FormAttachment(0, 10);
		this.ltitle.setLayoutData(data);

		FillLayout fillLayout1 = new FillLayout();
		fillLayout1.type = SWT.HORIZONTAL;
		FillLayout fillLayout2 = new FillLayout();
		fillLayout2.type = SWT.HORIZONTAL;
		this.ctest = new Composite(this.shell, SWT.NONE);
		data = new FormData();
		data.height = 50;
		data.left = new FormAttachment(this.llogo, 10);
		data.right = new FormAttachment(100, -10);
		data.top = new FormAttachment(this.ltitle, 20);
		this.ctest.setLayoutData(data);
		this.ctest.setLayout(fillLayout1);

		this.bprepare = new Button(this.ctest, SWT.WRAP);
		this.bprepare.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A new prepare window opens only when none exists or the previous one was closed,
				// so repeated clicks do not stack windows.
				if ((QIK_Main_Window.this.wprepare == null) || (QIK_Main_Window.this.wprepare.shell.isDisposed()))
					QIK_Main_Window.this.wprepare = new QIK_Prepare_Window(QIK_Main_Window.this.display,
							QIK_Main_Window.this.lang, QIK_Main_Window.this.t, QIK_Main_Window.this.this_callback,
							QIK_Main_Window.this.log);
			}
		});
		this.bprepare.setEnabled(false);

		this.bsave = new Button(this.ctest, SWT.WRAP);
		this.bsave.setEnabled(false);
		this.bsave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Unlike the other buttons, this one disposes an open download window and replaces
				// it, so each click shows a fresh one.
				if ((QIK_Main_Window.this.testdl == null) || (QIK_Main_Window.this.testdl.shell.isDisposed()))
					QIK_Main_Window.this.testdl = new QIK_Test_Download(QIK_Main_Window.this.display,
							QIK_Main_Window.this.lang, QIK_Main_Window.this.t, QIK_Main_Window.this.this_callback,
							QIK_Main_Window.this.log);
				else {
					QIK_Main_Window.this.testdl.shell.dispose();
					QIK_Main_Window.this.testdl = new QIK_Test_Download(QIK_Main_Window.this.display,
							QIK_Main_Window.this.lang, QIK_Main_Window.this.t, QIK_Main_Window.this.this_callback,
							QIK_Main_Window.this.log);
				}
			}
		});

		this.beegexpert = new Button(this.shell, SWT.NONE);
		data = new FormData();
		data.left = new FormAttachment(this.llogo, 10);
		data.right = new FormAttachment(100, -10);
		data.top = new FormAttachment(this.ctest, 10, SWT.BOTTOM);
		data.bottom = new FormAttachment(this.llogo, -10, SWT.BOTTOM);
		this.beegexpert.setLayoutData(data);
		this.beegexpert.setEnabled(true);
		this.beegexpert.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				OpenURI temp = new OpenURI("https://www.vendor.example/", QIK_Main_Window.this.log);
				Thread t = new Thread(temp);
				t.start();
			}
		});

		this.cutil = new Composite(this.shell, SWT.NONE);

		data = new FormData();
		data.height = 30;
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		data.top = new FormAttachment(this.llogo, 20);
		data.bottom = new FormAttachment(100, -10);
		this.cutil.setLayoutData(data);
		this.cutil.setLayout(fillLayout2);

		this.bsettings = new Button(this.cutil, SWT.NONE);
		this.bsettings.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if ((QIK_Main_Window.this.wsetting == null) || (QIK_Main_Window.this.wsetting.shell.isDisposed()))
					QIK_Main_Window.this.wsetting = new QIK_Settings_Window(QIK_Main_Window.this.display,
							QIK_Main_Window.this.lang, QIK_Main_Window.this.t, QIK_Main_Window.this.this_callback,
							QIK_Main_Window.this.log);
			}
		});
		this.bstop = new Button(this.cutil, SWT.NONE);
		this.bstop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Marks the device as waiting before sending the x9 command with a carriage
				// return.
				QIK_Main_Window.this.qik.setDeviceState("waiting");
				QIK_Main_Window.this.qik.sendWithCR("x9");
			}
		});
		this.bstop.setEnabled(false);

		this.bhelp = new Button(this.cutil, SWT.NONE);
		this.bhelp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				InputStreamReader isr = null;
				try {
					// The help file is chosen by the language setting and read as UTF-8 from the
					// working directory; if the file is missing, the click does nothing.
					isr = new InputStreamReader(
							new FileInputStream(QIK_Main_Window.this.curDir + File.separator + "help-"
									+ QIK_Main_Window.this.settings.getProperty("language") + ".txt"),
							"UTF-8");
					BufferedReader in = new BufferedReader(isr);
					String tmpstr = "";
					String buf = "";
					while ((tmpstr = in.readLine()) != null)
						buf = buf + tmpstr + "\n";
					in.close();
					QIK_Main_Window.this.help = new QIK_Help(QIK_Main_Window.this.display, buf,
							QIK_Main_Window.this.log);
				} catch (Exception e1) {
				}
			}
		});
		this.bexit = new Button(this.cutil, SWT.NONE);
		this.bexit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Disposing the shell ends the event loop in the constructor.
				QIK_Main_Window.this.shell.dispose();
			}
		});

		this.shell.pack();
		this.log.dbg("[debug] GUI done");
	}

	public void translate() {
		// lang is refreshed from settings first, because the buttons pass it to the windows they
		// open; an open prepare window is translated too.
		this.lang = this.settings.getProperty("language");
		if ((this.wprepare != null) && (!this.wprepare.shell.isDisposed())) {
			this.wprepare.translate();
		}
		this.log.dbg("[debug] Translating Main Window to " + this.lang + "...");

		this.ltitle.setText(this.t.fetch(this.lang, "maintitle"));
		this.bprepare.setText(this.t.fetch(this.lang, "testprep"));
		this.bsave.setText(this.t.fetch(this.lang, "saveresults"));
		this.bsettings.setText(this.t.fetch(this.lang, "settings"));
		this.bstop.setText(this.t.fetch(this.lang, "stoptest"));
		this.bhelp.setText(this.t.fetch(this.lang, "help"));
		this.bexit.setText(this.t.fetch(this.lang, "quit"));
		this.beegexpert.setText(this.t.fetch(this.lang, "openeegexpert"));

		// Packing again resizes the shell to fit the new texts, which may be longer.
		this.shell.pack();
		this.log.dbg("[debug] Translating done");
	}

	public static void main(String[] args) {
		QIK_Translation t = new QIK_Translation();
		new QIK_Main_Window(t);
	}
}
