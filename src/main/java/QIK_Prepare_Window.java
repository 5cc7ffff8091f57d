/*
 * Lets the operator pick a test from the main window's test list, preview its target or non-target
 * on the connected QIK device, and start the upload of that test for a patient ID typed twice. A
 * preview clears the device, sends the display commands chosen by the target's flag bits, and arms
 * a 5-second SWT timer that clears the device again. Loading checks the inputs, then sets the shared
 * clearallowed flag to false and cancels that timer, hands the test to QIK_Test_Upload and closes
 * the window.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QIK_Prepare_Window {

	/**
	 * Choose the test to load, then open it
	 * A remote interface for the QIK meter is provided via this window
	 * Show target needs some time, then turn off target again
	 * So we first need to send an "off" command, and afterwards load the test, so this does not get lost
	 * 
	 */
	
	QIK_Translation t; // the language translator
	private String lang;
	
	
	
	private Display display;
	public Shell shell;
	private QIK_Main_Window mainwindow;
	private QIK_Test_Upload upload;
	/**
	 * Gate for clearDisplay: starts true and is set false only by the load handler once its checks
	 * pass, after which every later clear from this window instance is skipped, including one from
	 * a timer that fires.
	 */
	private boolean clearallowed=true;
	
	
	List ltests;
	Label lclientid;
	Label lclientid2;
	Label lcomment;
	Text tclientid;
	Text tclientid2;
	Text tcomment;
	Button bshow_t;
	Button bshow_nt;
	Button bloadtest;
	Button bcancel;
	
	
	Composite ctop;
	Composite cbottom;
	Group gchoosetest;
	
	
	FormLayout fl;
	RowLayout lradiobox;
	
	
	Button[] radios = new Button[7];
	
	
	Runnable targettimer;
	private QIK_Logger log;

	Listener radiobuttons;
	
	/**
	 * createGUI must run before translate, which sets texts on the widgets it creates and packs
	 * the shell before it opens; targettimer is assigned last and is only read once a button is
	 * pressed.
	 */
	QIK_Prepare_Window( Display display, String lang, QIK_Translation t, QIK_Main_Window mainwindow, QIK_Logger log  ) {
		
		this.t=t;
		this.lang=lang;
		this.mainwindow=mainwindow;
		this.display=display;
		this.log=log;
		
		shell = new Shell( display, SWT.TITLE | SWT.CLOSE );
		shell.setText( this.t.fetch( lang , "testprep" ) );
	
		createGUI( );

		translate();
		
		shell.open();	
		
        targettimer = new Runnable() {
            public void run() {
               clearDisplay();
            }
        };

       
	}

	
	/**
	 * Builds the mask 2^bit and checks that it is fully set in value: bit 10 gives n = 1024, so
	 * value 33792 (32768 + 1024) returns true and 32768 returns false. The double from Math.pow is
	 * exact after the cast for bits 0 to 30.
	 */
	public static boolean getBit( int value, int bit ) {
		
		int n = (int)Math.pow( 2,  bit );
		if( (n & value) == n) {
			return true;
		}		
		return false;
	}
	

	/**
	 * ntest indexes mainwindow.availTests, which createGUI put into the list widget in the same
	 * order; -1, no test selected, shows nothing.
	 */
	public void displayTest( int ntest,  boolean wanttarget ) {
		
		if( ntest < 0 ) return;
		displayTarget( mainwindow.availTests[ntest] , wanttarget );
	}
	
	
	/**
	 * Picks the row index the test keeps for the target or non-target case and reads the flag word
	 * from column 2 of that row of testdef.targets.
	 */
	public void displayTarget( QIK_Test testdef, boolean wanttarget ) {
		int nt;
		if ( wanttarget ) {
			nt = testdef.yes_target;
		} else {
			nt = testdef.no_target;
		}

		int flags = testdef.targets[nt][2];
		// Each set bit from 15 down to 7 sends its own command, in this fixed order; bits 0 to 6
		// are not examined. Flags 33792 (bits 15 and 10) send "xv" and then "xr".
		if(getBit(flags, 15)) { mainwindow.qik.sendWithCR( "xv" ); }
		if(getBit(flags, 14)) { mainwindow.qik.sendWithCR( "xu" ); }
		if(getBit(flags, 13)) { mainwindow.qik.sendWithCR( "xw" ); }
		
		if(getBit(flags, 12)) { mainwindow.qik.sendWithCR( "xl" ); }
		if(getBit(flags, 11)) { mainwindow.qik.sendWithCR( "xc" ); }
		
		
		if(getBit(flags, 10)) { mainwindow.qik.sendWithCR( "xr" ); }
		if(getBit(flags,  9)) { mainwindow.qik.sendWithCR( "xf" ); }
		if(getBit(flags,  8)) { mainwindow.qik.sendWithCR( "xd" ); }
		if(getBit(flags,  7)) { mainwindow.qik.sendWithCR( "xg" ); }

   	    // Cancelling before rescheduling makes each preview click restart the 5000 ms countdown,
   	    // so an earlier timer cannot clear a newer target early.
   	    mainwindow.display.timerExec( -1 , targettimer ); // stop timer
	    mainwindow.display.timerExec( 5000 , targettimer );
	}
	
	
	/**
	 * Sends "xn" between two purge_rxtx calls, and does nothing once clearallowed is false.
	 */
	public void clearDisplay() {
		if( clearallowed == true ) {
			mainwindow.qik.purge_rxtx();
			mainwindow.qik.sendWithCR( "xn" );
			mainwindow.qik.purge_rxtx();
		}
		
	}
	
	
	private void createGUI( ) {
		
	    log.dbg( "[debug] Creating GUI..." );
		
		FormLayout fl = new FormLayout();
		
		fl.marginHeight=5; fl.marginWidth=5;
	    shell.setLayout( fl );

	    FormData lfd;
	    

	    gchoosetest = new Group(shell, SWT.SHADOW_OUT );
	    // filllayout fills the whole frame with the widget and ignores layout data
	    FillLayout lfilllayout = new FillLayout();
	    gchoosetest.setLayout( lfilllayout );
	    
	    ltests = new List( gchoosetest, SWT.SINGLE | SWT.V_SCROLL);
	    // Rows follow availTests order, so a selection index maps straight to an element of
	    // mainwindow.availTests.
	    for( int i=0; i< mainwindow.availTests.length; i++ ) {
	    	ltests.add( mainwindow.availTests[i].get_test_name() );
	    }
	    // Preselects the first test; with an empty availTests nothing is selected and
	    // getSelectionIndex returns -1.
	    ltests.select( 0 , 0 );

	    bshow_t = new Button( shell , 0 );
    	lfd = new FormData();
    	lfd.left= new FormAttachment(gchoosetest, 20 );
    	lfd.right= new FormAttachment(100, -10 );
    	lfd.top= new FormAttachment(0, 10 );
    	lfd.height=50;
    	bshow_t.setLayoutData( lfd );

        bshow_t.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {	
        		int i =  ltests.getSelectionIndex();
        		clearDisplay();
        		displayTest( i, true );
        	}
        	});

	    bshow_nt = new Button( shell , 0 );
    	lfd = new FormData();
    	lfd.left= new FormAttachment(gchoosetest, 20 );
    	lfd.right= new FormAttachment(100, -10 );
    	lfd.top= new FormAttachment(bshow_t, 10 );
    	lfd.height=50;
    	bshow_nt.setLayoutData( lfd );

        bshow_nt.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {	
        		int i =  ltests.getSelectionIndex();
        		clearDisplay();
        		displayTest( i, false );
        	}
        	});
        
	    
	    // The list group's bottom is aligned with the second show button's bottom, so it spans the
	    // height of both buttons to its right.
	    lfd = new FormData();
	    lfd.left=new FormAttachment( 0, 10 );
	    lfd.top=new FormAttachment( 0, 10 );
	    lfd.bottom=new FormAttachment( bshow_nt , 0, SWT.BOTTOM );
	   	gchoosetest.setLayoutData(lfd);
	   	
	    
		lclientid = new Label( shell , 0 );
		lclientid.setText( t.fetch( lang, "clientid" ) );
	    lfd = new FormData();
	    lfd.left=new FormAttachment( 0, 10 );
	    // The two ID columns split the width at 48% and 52%, and the second label is aligned to
	    // the top of the first.
	    lfd.right=new FormAttachment( 48, 0 );	    
	    lfd.top=new FormAttachment( bshow_nt, 20 );
		lclientid.setLayoutData(lfd);
		
		
		
		lclientid2 = new Label( shell , 0 );
		lclientid2.setText( t.fetch( lang, "rclientid" ) );
	    lfd = new FormData();
	    lfd.left=new FormAttachment( 52, 0 );
	    lfd.right=new FormAttachment( 100, -10 );	    
	    lfd.top=new FormAttachment( lclientid, 0 , SWT.TOP );
		lclientid2.setLayoutData(lfd);
		
		
		
		
	    tclientid = new Text( shell, SWT.SINGLE | SWT.BORDER );
	    // The first ID is prefilled from the lastClient setting while the second starts empty, so
	    // the ID must be typed again to confirm it.
	    tclientid.setText( mainwindow.settings.getProperty("lastClient")  );
	    lfd = new FormData();
	    lfd.left=new FormAttachment( lclientid, 0, SWT.LEFT );
	    lfd.right=new FormAttachment( lclientid, 0, SWT.RIGHT );
	    lfd.top=new FormAttachment( lclientid, 0 );
	    tclientid.setLayoutData(lfd);
	    
	    tclientid2 = new Text( shell, SWT.SINGLE | SWT.BORDER );
	    tclientid2.setText( "" );
	    lfd = new FormData();
	    lfd.left=new FormAttachment( lclientid2, 0, SWT.LEFT );
	    lfd.right=new FormAttachment( lclientid2, 0, SWT.RIGHT );
	    lfd.top=new FormAttachment( lclientid2, 0 );
	    tclientid2.setLayoutData(lfd);	    
	    
	    
	    
	    
	    
	    lcomment = new Label( shell , 0 );
	    lfd = new FormData();
	    lfd.left=new FormAttachment( 0, 10 );
	    lfd.right=new FormAttachment( 100, -10 );
	    lfd.top=new FormAttachment( tclientid, 20 );
		lcomment.setLayoutData(lfd);
	    
	    
	    tcomment = new Text( shell, SWT.SINGLE | SWT.BORDER );
	    tcomment.setTextLimit(31);
	    lfd = new FormData();
	    lfd.left=new FormAttachment( 0, 10 );
	    lfd.right=new FormAttachment( 100, -10 );
	    lfd.top=new FormAttachment( lcomment, 10 );
	    tcomment.setLayoutData(lfd);
	    
	    bloadtest = new Button( shell , 0 );
    	lfd = new FormData();
    	lfd.left= new FormAttachment(0, 10 );
    	lfd.right= new FormAttachment(60, -5 );
    	lfd.top= new FormAttachment(tcomment, 15 );
    	lfd.bottom= new FormAttachment(100, -10 );
    	lfd.height=35;
    	bloadtest.setLayoutData( lfd );
        bloadtest.setFocus();
        
        bloadtest.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {	
        		
        		clearDisplay();
        		
        		// Checks run in this order: both IDs present, both numeric, a test selected, IDs
        		// equal. Each failure shows an error box and leaves the window open, where
        		// previews still clear the device.
        		if (tclientid.getText().length()==0 || tclientid2.getText().length()==0) {
           			MessageBox mb = new MessageBox( shell , SWT.ICON_ERROR | SWT.OK );
        			mb.setMessage( "You need to enter the same Patient ID in both fields." );
        			mb.open();
        			return;        			
        		}
        			
        			
        		int patientid;
        		int patientid2;
        		
        		// parseInt accepts leading zeros and a sign, so "0123" and "123" both become 123
        		// and match; values outside the int range fail here like text.
        		try {
        			patientid = Integer.parseInt( tclientid.getText() );
        			patientid2 = Integer.parseInt( tclientid2.getText() );
        		} catch (NumberFormatException nfe) {
           			MessageBox mb = new MessageBox( shell , SWT.ICON_ERROR | SWT.OK );
        			mb.setMessage( "Patient IDs are not numbers. Please enter a number." );
        			mb.open();
        			return;
        		}


        		int i =  ltests.getSelectionIndex();
        		if( i<0 ) { 
        			MessageBox mb = new MessageBox( shell , SWT.ICON_ERROR | SWT.OK );
        			mb.setMessage( "No test selected, please select one and only one test." );
        			mb.open();
        			return;
        		}
        		
        		String comment = tcomment.getText();
        		
        		if( patientid != patientid2 ) {
        			MessageBox mb = new MessageBox( shell , SWT.ICON_ERROR | SWT.OK );
        			mb.setMessage( "Patient IDs do not match, please check again." );
        			mb.open();
        			return;
        		}
        		
        		// That was the last clear this window sends.
        		clearallowed=false; // pending target timers must not clear the display any more
        		mainwindow.display.timerExec( -1 , targettimer ); // stop timer
        		
        		// The upload gets the first ID, the comment and the selected test definition
        		// before this window is disposed.
        		upload = new QIK_Test_Upload( display, lang, comment, patientid , mainwindow.availTests[i] , t, mainwindow, log );
        		
        		shell.dispose() ;
        	}
        	});
	    
	    
	    
	    bcancel = new Button( shell , 0 );
    	lfd = new FormData();
    	lfd.left= new FormAttachment(70, 10 );
    	lfd.right= new FormAttachment(100, -10 );
    	lfd.top= new FormAttachment(tcomment, 15 );
    	lfd.bottom= new FormAttachment(100, -10 );
    	lfd.height=35;
    	bcancel.setLayoutData( lfd );
        
    	bcancel.addSelectionListener(new SelectionAdapter() {
	        	public void widgetSelected(SelectionEvent e) {	        		
	        		clearDisplay();
	        		shell.dispose() ;
	        	}
	        	});
	    
	   
	    log.dbg( "[debug] ...Creating GUI done" );

	}
	
	
	/**
	 * Reads the language from the settings, not the constructor argument, relabels every widget,
	 * then packs the shell so it fits the new text lengths.
	 */
	public void translate() {
		
		lang = mainwindow.settings.getProperty( "language"  );
		log.dbg( "[debug] Translating Prepare Window to " + lang + "..." );
		
		gchoosetest.setText( t.fetch( lang, "choosetest" ) ); 
	    bshow_t.setText( t.fetch( lang, "showtarget" ) );
	    bshow_nt.setText( t.fetch( lang, "shownontarget" ) );
	    lclientid.setText( t.fetch( lang, "clientid" ) );
	    lclientid2.setText( t.fetch( lang, "rclientid" ) );
	    lcomment.setText( t.fetch( lang, "comments" ) );
	    bloadtest.setText( t.fetch( lang, "loadtest" ) );
	    bcancel.setText( t.fetch( lang, "cancel" ) );
	      
	    shell.pack(); // resize window
	    log.dbg( "[debug] Translating done" );
	
	}

	
}
