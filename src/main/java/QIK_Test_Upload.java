/*
 * Shows an SWT window that sends one test to the device, reports progress, and then lets the user
 * choose how the device should start. The constructor builds the widgets, fills in their texts,
 * opens the shell and calls uploadTest, which passes the test, notes, patient id and this window
 * to mainwindow.qik.sendTest. A zero result enables the start buttons: both for a regular test,
 * only the short one otherwise. Pressing a start button sets the device state, hides both start
 * buttons and enables the close button, which disposes the shell.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QIK_Test_Upload {
	

	/**
	 * Reference to this window, handed to sendTest in uploadTest so the upload code can reach the
	 * window.
	 */
	QIK_Test_Upload uploadwindow = this;

	private QIK_Translation t;
	QIK_Test test;
	
	private Button blong, bshort, bclose;
	private String lang;
	private String notes;
	private int patientid;
	private Display display;
	public Shell shell;
	public QIK_Main_Window mainwindow;
	
	private Text location;
	
	public static String newline = System.getProperty("line.separator");
	
	Label lstatustext;
	Label lstatus;
	Label lwarning;
	ProgressBar pprogress;
	Button[] radios;
	Thread closethread;
	
	private QIK_Logger log;

	QIK_Test_Upload(Display display, String lang, String notes, int patientid, QIK_Test myTest,  QIK_Translation myTranslator, QIK_Main_Window mainWindow, QIK_Logger l){
		t = myTranslator;
		log = l;
		this.lang 			= lang;	
		this.notes 			= notes;	
		this.patientid 		= patientid;	
		this.test 			= myTest;
		this.mainwindow 	= mainWindow;
		this.display 		= display;

		// Only title and close trimmings are requested, so the window has no resize, minimize or
		// maximize controls.
		shell = new Shell(display, SWT.TITLE | SWT.CLOSE);  
		// The title uses the language passed to the constructor, while translate later replaces
		// lang with the language from the settings for every other text.
		shell.setText(t.fetch(lang, "settingswintitle"));
		createGUI();
		// Must run after createGUI, because it sets texts on the widgets created there.
		translate();

		// open
		shell.open();
		// Called after open, so the window is already shown while the test is sent, and the
		// constructor returns only after uploadTest does.
		uploadTest();
		
	}

	// send the current test
	
	public void uploadTest(){
		log.dbg("[debug] starting upload");
		// Any result other than 0 leaves the start and close buttons disabled and the status text
		// at its upload-in-progress message.
		int res = mainwindow.qik.sendTest(test, notes, patientid, uploadwindow);
		if(res == 0){
			// test got uploaded - give the doctor options
			if(test.get_is_regular_test()){
				// regular test
				blong.setText(t.fetch(lang, "startlong"));
				bshort.setText(t.fetch(lang, "startshort"));
				blong.setEnabled(true);
				bshort.setEnabled(true);
			} else {
				// session starter
				blong.setText("");
				// A non-regular test is started only through the short button, whose handler then
				// shows the session-starter ready text.
				blong.setVisible(false);
				bshort.setText(t.fetch(lang, "startsessionstarter"));
				bshort.setEnabled(true);
			}
			log.dbg("[debug] test upload OK");
			lstatustext.setText(t.fetch(lang, "testuploaded"));
			lwarning.setVisible(false);
			// Repacked because the new button and status texts can change the needed size.
			shell.pack();
		}else{
			log.dbg("[debug] test upload FAIL");
		}
	}
	
	public void setSelection(int i){
		// Moves the progress bar, whose range is left at the SWT default of 0 to 100.
		pprogress.setSelection(i);
	}
	
	public void setLocation(String s){
		location.setText(s);
	}
		
	
	private void createGUI(){
		log.dbg("[debug] Creating GUI...");
		
		// set layout to FormLayout to be able to work with relative sizes and locations
		final FormLayout l = new FormLayout();
		l.marginHeight = 5;
		l.marginWidth  = 5;
		shell.setLayout(l);
		
		// messages & info
		FormData fd;
		int verticalspace = 10;
		int horizontalspace = 10;
		int margin = 10;

		// status text
		lstatustext = new Label(shell, SWT.NONE);
		Font myFont = new Font(display, "", 14, SWT.NORMAL);
		lstatustext.setFont(myFont);
		lstatustext.addListener(SWT.Dispose, e -> lstatustext.getFont().dispose());
		fd = new FormData();
		fd.left 		= new FormAttachment(0, margin);
		fd.right 		= new FormAttachment(100, -margin);
		fd.top 			= new FormAttachment(0, 0);
		lstatustext.setLayoutData(fd);	
		
		// progressbar
		pprogress = new ProgressBar(shell, SWT.HORIZONTAL);
		fd = new FormData();
		// Each widget below hangs from the one above, aligned to its left edge and offset by
		// verticalspace.
		fd.left   		= new FormAttachment(lstatustext, 0, SWT.LEFT);
		fd.right 		= new FormAttachment(100, -margin);
		fd.top 			= new FormAttachment(lstatustext, verticalspace);
		pprogress.setLayoutData(fd);	

		// dont disconnect warning
		lwarning = new Label(shell, SWT.NONE);
		myFont = new Font(display, "", 14, SWT.NORMAL);
		lwarning.setFont(myFont);
		lwarning.addListener(SWT.Dispose, e -> lwarning.getFont().dispose());
		fd = new FormData();
		fd.left 		= new FormAttachment(pprogress, 0, SWT.LEFT);
		fd.right 		= new FormAttachment(100, -margin);
		fd.top 			= new FormAttachment(pprogress, verticalspace);
		lwarning.setLayoutData(fd);	
		
		// button for short test
		bshort = new Button(shell, SWT.NONE);
		fd = new FormData();
		fd.left 		= new FormAttachment(lwarning, 0, SWT.LEFT);
		// The short button fills the left half up to the centre, the long button the right half,
		// both on the same row.
		fd.right       	= new FormAttachment(50, -horizontalspace);
		fd.top        	= new FormAttachment(lwarning, verticalspace);
		bshort.setLayoutData(fd);
		bshort.setEnabled(false);
        bshort.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
				// After a choice both start buttons are hidden and close is enabled, so the device
				// state can be set only once per window.
				mainwindow.qik.setDeviceState("short");
				if(test.get_is_regular_test()){
					lstatustext.setText(t.fetch(lang, "shorttestready"));
				}else{
					lstatustext.setText(t.fetch(lang, "sessionstarterready"));
				}
				shell.pack();
				bclose.setEnabled(true);
				blong.setVisible(false);
				bshort.setVisible(false);
			}
        });

		// button for long test
		blong = new Button(shell, SWT.NONE);
		fd = new FormData();
		fd.left  		= new FormAttachment(50, horizontalspace);
		fd.right 		= new FormAttachment(lwarning, 0, SWT.RIGHT);
		fd.top        	= new FormAttachment(lwarning, verticalspace);
		blong.setLayoutData(fd);
		blong.setEnabled(false);
        blong.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
				mainwindow.qik.setDeviceState("fulltest");
				lstatustext.setText(t.fetch(lang, "fulltestready"));
				shell.pack();
				bclose.setEnabled(true);
				blong.setVisible(false);
				bshort.setVisible(false);
			}
        });
		
		bclose = new Button(shell, SWT.NONE);
		fd = new FormData();
		fd.left  	= new FormAttachment(25, horizontalspace);
		fd.right = new FormAttachment(75, -horizontalspace);
		// Attached below blong, which shares its top with bshort, and to the shell bottom, so the
		// close button sits in the middle half under both.
		fd.top        =  new FormAttachment(blong, verticalspace);
		fd.bottom = new FormAttachment(100, -margin);
		bclose.setLayoutData(fd);
		bclose.setEnabled(false);
        bclose.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		shell.dispose();
			}
        });

		// finish
		shell.pack();
		log.dbg("[debug] ...Creating GUI done");
		
	}
	
	// translate GUI to currently selected language
	private void translate(){
		// Overrides the constructor's lang, and every later fetch in uploadTest and the button
		// handlers uses this value.
		lang = mainwindow.settings.getProperty("language");
		log.dbg("[debug] Translating Settings Window to " + lang + "...");
		lstatustext.setText(t.fetch(lang, "uploadinprogress"));
		lwarning.setText(t.fetch(lang, "dontdisconnect"));
		// These texts are set again in uploadTest once the upload succeeds.
		bshort.setText(t.fetch(lang, "startshort"));
		blong.setText(t.fetch(lang, "startlong"));
		bclose.setText(t.fetch(lang, "close"));
		shell.pack();
		log.dbg("[debug] ...Translating done");
	}	
	
}
