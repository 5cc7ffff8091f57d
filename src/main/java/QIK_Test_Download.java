/*
 * Shows a window that downloads test results from the device, saves them and shows statistics. The
 * constructor builds the widgets, applies translated texts, opens the shell and calls
 * downloadAndSave, all on the calling thread. downloadAndSave checks the device state, then
 * fetches results through mainwindow.qik while passing this window, whose setSelection and
 * setLocation update the progress bar and the path field. It then writes the results to
 * mainwindow.resultsDir. Each failure shows an alert and disposes the shell. On success it fills
 * the statistics labels and enables the buttons according to the device state and the test type.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QIK_Test_Download{
	
	
	/**
	 * Self reference handed to downloadResults.
	 */
	QIK_Test_Download downloadwindow=this;
	
	private QIK_Translation t;
	QIK_Testresults results;
	private String lang;
	private Display display;
	public Shell shell;
	private QIK_Main_Window mainwindow;
	
	private Text location;
	public static String newline=System.getProperty("line.separator");
	
	private QIK_Logger log;
	
	Label lstatustext;
	Label lstatus;
	Label lwarning;
	ProgressBar pprogress;
	/**
	 * Parallel to stats: index 0 to 4 are the average time, variability, commission errors,
	 * omission errors and score, in both arrays.
	 */
	Label[] lstats;
	Label[] stats;
	Group gstats;
	RowLayout layoutstats;
	Button beegexpert;
	Button bclose;
	
	
	/**
	 * createGUI must run before translate, which sets texts on the widgets it creates. The
	 * download runs inside the constructor, so construction returns only after it finishes or
	 * fails.
	 */
	QIK_Test_Download(Display display, String lang, QIK_Translation t, final QIK_Main_Window mainwindow, QIK_Logger log){
		this.t=t;
		this.log=log;
		this.lang=lang;
		this.mainwindow=mainwindow;
		
		this.display=display;
		// Title bar and close box only, with no resize border.
		shell=new Shell(this.display, SWT.TITLE | SWT.CLOSE); 
		shell.setText(t.fetch(lang,"settingswintitle"));
		createGUI();
		translate();
		
		shell.open();
		
		//start downloading the test result.
		downloadAndSave();
	}
	

	// Download the test results from QIK, save them and show the statistics
	public void downloadAndSave() {
		// Public, but it reads results from the field, so a second call sees the earlier download
		// if the new one throws.
		log.log("[info] starting download from QIK");
		this.mainwindow.qik.purge_rxtx();
		// devstate[0]==1 stops the download; devstate[1] later chooses which statistics and
		// buttons become available.
		int[] devstate = this.mainwindow.qik.getDeviceState();
		if(devstate[0] == 1){
			//error test running 
			MessageBox alert = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
			alert.setMessage(t.fetch(lang,"testrunning"));
			alert.open();
			// Every early exit disposes the shell right after the alert, so the window never stays
			// open in a failed state.
			shell.dispose();
			return;
		}else if(!this.mainwindow.qik.testDataExists()){
			//error download data empty
			MessageBox alert = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
			alert.setMessage(t.fetch(lang,"dataempty"));
			alert.open();
			shell.dispose();
			return;
		}
			
		// If downloadResults throws, results keeps its earlier value, null on a fresh window, and
		// the null check below reports the failure.
		try{
			results = this.mainwindow.qik.downloadResults(downloadwindow);
		}catch(Exception e){
			log.err("[error] Something bad happened while downloading the Test results.");
			log.err(e);
		}
			
		if(results == null){
			MessageBox alert = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
			alert.setMessage("A transfer error occurred, press 'get-test' to attempt the download again. (Error 80112F)");
			alert.open();
			shell.dispose();
			return;
		}
		
		String resultfileloc;
		try{
			// The returned path is what the location field shows and what the clipboard button
			// copies.
			resultfileloc = results.writeTestresults(this.mainwindow.resultsDir);
		}catch(Exception e){
			//error writing results
			log.err("[error] Something bad happened while writing the Test results.");
			log.err(e);
			MessageBox alert = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
			alert.setMessage("A transfer error occurred, press 'get-test' to attempt the download again. (Error 80113E)\n" + e.getMessage());
			alert.open();
			shell.dispose();
			return;
		}
		
		// Replaces the in-progress and do-not-disconnect texts set by translate.
		lstatustext.setText("");
		lwarning.setText(t.fetch(lang,"downloadsuccess"));
		setLocation(resultfileloc);
		
		
		//enabling stats
		if((((devstate[1] == 5) || (devstate[1] == 0)) && !results.is_regular_test)
				|| (devstate[1] == 3 && results.is_regular_test)){
			String s = String.format("%.1f", results.avg_time  );
			this.stats[0].setText(s);
			s = String.format("%.1f",results.variability);
			this.stats[1].setText(s);
			// %.0f rounds the error counts to whole numbers; String.format uses the default
			// locale, so the decimal separator follows it.
			s = String.format("%.0f",results.commissions);
			this.stats[2].setText(s);
			s = String.format("%.0f",results.omissions);
			this.stats[3].setText(s);
			s = String.format("%.1f",results.score);
			this.stats[4].setText(s);
			this.gstats.setVisible(true);
		}
		if(((devstate[1] == 5) || (devstate[1] == 0)) && results.is_regular_test){
			//allow opening things
			this.beegexpert.setEnabled(true);
		}
		if(devstate[1] == 3 && results.is_regular_test){
			lwarning.setText(t.fetch(lang,"continuewithfulltest"));
		}
		// Close is enabled only on this success path; failure paths dispose the shell instead.
		this.bclose.setEnabled(true);
		return;
	}
	
	
	
	/**
	 * No range is set on the bar, so p is read against SWT's default range of 0 to 100.
	 */
	public void setSelection(int p){
		pprogress.setSelection(p);
	}
	public void setLocation(String s){
		location.setText(s);
	}
	
	
	/**
	 * Each widget hangs below the one above through FormAttachment. The stats group has labels in
	 * the left 70 percent and right-aligned values in the rest, and the fifth row's bottom
	 * attachment gives the group its height. The two buttons split the bottom row in half.
	 */
	private void createGUI(){
		log.dbg("[debug] Creating GUI...");
		
		FormLayout layout = new FormLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		shell.setLayout(layout);
		
		lstatustext=new Label(shell, SWT.NONE);
		lstatustext.setFont(new Font(display,"",10,SWT.NONE));
		lstatustext.addListener(SWT.Dispose, e -> lstatustext.getFont().dispose());
		FormData f=new FormData();
		f.left=new FormAttachment(0,10);
		f.right=new FormAttachment(100,-10);
		f.top=new FormAttachment(0,0);
		lstatustext.setLayoutData(f);
	
		pprogress=new ProgressBar(shell,SWT.HORIZONTAL);
		f=new FormData();
		f.left=new FormAttachment(lstatustext,0,SWT.LEFT);
		f.right=new FormAttachment(lstatustext,0,SWT.RIGHT);
		f.top=new FormAttachment(lstatustext,10);
		pprogress.setLayoutData(f);
		
		lwarning=new Label(shell, SWT.NONE);
		lwarning.setFont(new Font(display,"",12,SWT.BOLD));
		lwarning.addListener(SWT.Dispose, e -> lwarning.getFont().dispose());
		f=new FormData();
		f.left=new FormAttachment(pprogress,0,SWT.LEFT);
		f.right=new FormAttachment(pprogress,0,SWT.RIGHT);
		f.top=new FormAttachment(pprogress,10);
		lwarning.setLayoutData(f);
		
		location=new Text(shell, SWT.BORDER | SWT.SINGLE);
		f=new FormData();
		f.left=new FormAttachment(lwarning,0,SWT.LEFT);
		f.right=new FormAttachment(lwarning,0,SWT.RIGHT);
		f.top=new FormAttachment(lwarning,0);
		location.setLayoutData(f);
		
		gstats=new Group(shell, SWT.SHADOW_OUT);
		f=new FormData();
		f.left=new FormAttachment(0,10);
		f.right=new FormAttachment(100,-10);
		f.top=new FormAttachment(location,10);
		gstats.setLayoutData(f);
		
		FormLayout l; 
		l = new FormLayout();
		l.marginHeight = 5;
		l.marginWidth = 5;
		gstats.setLayout(l);
		lstats=new Label[5];
		stats=new Label[5];
		lstats[0]=new Label(gstats, SWT.NONE);
		f=new FormData();
		f.left=new FormAttachment(0,10);
		f.right=new FormAttachment(70,-10);
		f.top=new FormAttachment(0,10);
		lstats[0].setLayoutData(f);
		
		lstats[1]=new Label(gstats, SWT.NONE);
		f=new FormData();
		f.left=new FormAttachment(0,10);
		f.right=new FormAttachment(70,-10);
		f.top=new FormAttachment(lstats[0],10);
		lstats[1].setLayoutData(f);
		
		lstats[2]=new Label(gstats, SWT.NONE);
		f=new FormData();
		f.left=new FormAttachment(0,10);
		f.right=new FormAttachment(70,-10);
		f.top=new FormAttachment(lstats[1],10);
		lstats[2].setLayoutData(f);
		
		lstats[3]=new Label(gstats, SWT.NONE);
		f=new FormData();
		f.left=new FormAttachment(0,10);
		f.right=new FormAttachment(70,-10);
		f.top=new FormAttachment(lstats[2],10);
		lstats[3].setLayoutData(f);
		
		lstats[4]=new Label(gstats, SWT.NONE);
		f=new FormData();
		f.left=new FormAttachment(0,10);
		f.right=new FormAttachment(70,-10);
		f.top=new FormAttachment(lstats[3],10);
		f.bottom=new FormAttachment(100,-10);
		lstats[4].setLayoutData(f);
		
		
		stats[0]=new Label(gstats, SWT.TRAIL);
		f=new FormData();
		f.left=new FormAttachment(70,0);
		f.right=new FormAttachment(100,-10);
		f.top=new FormAttachment(0,10);
		stats[0].setLayoutData(f);
		
		stats[1]=new Label(gstats, SWT.TRAIL);
		f=new FormData();
		f.left=new FormAttachment(70,0);
		f.right=new FormAttachment(100,-10);
		f.top=new FormAttachment(stats[0],10);
		stats[1].setLayoutData(f);
		
		stats[2]=new Label(gstats, SWT.TRAIL);
		f=new FormData();
		f.left=new FormAttachment(70,0);
		f.right=new FormAttachment(100,-10);
		f.top=new FormAttachment(stats[1],10);
		stats[2].setLayoutData(f);
		
		stats[3]=new Label(gstats, SWT.TRAIL);
		f=new FormData();
		f.left=new FormAttachment(70,0);
		f.right=new FormAttachment(100,-10);
		f.top=new FormAttachment(stats[2],10);
		stats[3].setLayoutData(f);
		
		stats[4]=new Label(gstats, SWT.TRAIL);
		f=new FormData();
		f.left=new FormAttachment(70,0);
		f.right=new FormAttachment(100,-10);
		f.top=new FormAttachment(stats[3],10);
		f.bottom=new FormAttachment(100,-10);
		stats[4].setLayoutData(f);
		
		
		beegexpert=new Button(shell, SWT.NONE);
		f=new FormData();
		f.left=new FormAttachment(0,10);
		f.right=new FormAttachment(50,-10);
		f.top=new FormAttachment(gstats,10);
		f.bottom=new FormAttachment(100,-10);
		beegexpert.setLayoutData(f);
		beegexpert.setEnabled(false);
		// Copies the shown result path to the clipboard, then opens a web page on a separate
		// thread so the UI thread does not wait for the browser.
		beegexpert.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Clipboard cb=new Clipboard(display);
				String formattedinput=location.getText();
				TextTransfer tt=TextTransfer.getInstance();
				cb.setContents(new Object[]{formattedinput}, new Transfer[]{tt});
				cb.dispose();
				Thread openBrowserThread = new Thread(new OpenURI("https://www.eegexpert.net/", log));
				openBrowserThread.start();
			}
		});
		
		
		bclose=new Button(shell, SWT.NONE);
		f=new FormData();
		f.left=new FormAttachment(50,10);
		f.right=new FormAttachment(100,-10);
		f.top=new FormAttachment(gstats,10);
		f.bottom=new FormAttachment(100,-10);
		bclose.setLayoutData(f);
		bclose.setEnabled(false);
		bclose.addSelectionListener(new SelectionAdapter(){  
			public void widgetSelected(SelectionEvent arg0) {
				shell.dispose();
			}
		});
		
		
		shell.pack();
		log.dbg("[debug] ...Creating GUI done");
	}
	
	private void translate(){
	// Reads the language from the settings and sets all texts of the window in that language
		lang=mainwindow.settings.getProperty("language");
		log.dbg("[debug] Translating Settings Window to "+lang+"...");
		
		//set header
		lstatustext.setText(t.fetch(lang,"downloadinprogress"));
		lwarning.setText(t.fetch(lang,"dontdisconnect"));
		beegexpert.setText(t.fetch(lang,"clipboardopeneegexpert"));
		bclose.setText(t.fetch(lang,"close"));
		
		
		// Index 0 is the group title; indexes 1 to 5 map to lstats[0] to lstats[4], so this array
		// must hold one more entry than lstats.
		String[] text= new String[]{
				t.fetch(lang,"statistics"),
				t.fetch(lang,"avgrtime"),
				t.fetch(lang,"var"),
				t.fetch(lang,"comm_errs"),
				t.fetch(lang,"omiss_errs"),
				t.fetch(lang,"score")
		};
		
		log.dbg("[debug] "+t.fetch(lang,"statistics"));
		
		gstats.setText(text[0]);
		int i=0;
		while(i<lstats.length){
			lstats[i].setText(text[i+1]);
			i++;
		}
		
				
		// Packing again lets the widgets take the size of the translated texts, which differ in
		// length between languages.
		shell.pack();
		log.dbg("[debug] ...Translating done");
	}

}
