/*
 * Builds a settings dialog with a device serial table, a language choice, and buttons that test or
 * restart the QIK device, send the logs or close the dialog. Choosing a language writes its code
 * into mainwindow.settings, saves them, and relabels this window and the main window. translate
 * reads the language back from the settings. The radio index, the code in each listener and the
 * initial selection must keep the same order: 0 en, 1 de, 2 es, 3 fr, 4 tr.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class QIK_Settings_Window {

	
	/**
	 * Settings window: shows the QIK serial, lets you choose the language, and test or reset the QIK
	 * 
	 */
	
	
	private QIK_Translation t; // the language translator
	private String lang;
	private Display display;
	public Shell shell;
	private QIK_Main_Window mainwindow;
	private QIK_Logger log;
	public static String newline = System.getProperty("line.separator");
	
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
	Button btest;
	Button breset;
	Button bsendLog;
	
	Button[] radios;
	
	Composite ctest;
	Composite cutil;
	Group gdev;
	Group gchooselang;
	
	RowLayout lradiobox;

	/**
	 * One row of two cells, serial and "# FT", both set to empty strings here; the table and its
	 * row are public fields.
	 */
	public Table tserial;
	public TableItem tableitem;

	
	
	/**
	 * createGUI builds and packs the widgets, translate labels them from the stored language and
	 * packs again, and then the shell opens.
	 */
	QIK_Settings_Window( Display display, String lang, QIK_Translation t, QIK_Main_Window mainwindow, QIK_Logger log  ) {
		
		this.log = log;
		this.t=t;
		this.lang=lang;
		this.mainwindow=mainwindow;
		this.display=display;
				
		shell = new Shell( display, SWT.TITLE | SWT.CLOSE );
		shell.setText( this.t.fetch( lang , "settingswintitle" ) ); 
	
		createGUI( );
				
		translate();
		
		shell.open();		
	}

	/////////////////////////////////////////////////////////////////////////////////  
	/////////////////////////// GUI ///////////////////////////////////////////////// 
	
	private void createGUI() {
				
		log.dbg( "[debug] Creating GUI..." );

		FormLayout fl = new FormLayout();		
		fl.marginHeight=5; fl.marginWidth=5;
	    shell.setLayout( fl ); 
	    
	    FormData lfd;
	     
		ltitle = new Label( shell , 0 );
    	// Title font of 14 points with an empty font name.
    	ltitle.setFont( new Font(display,"",14,SWT.NORMAL)) ;
    	ltitle.addListener( SWT.Dispose, e -> ltitle.getFont().dispose() );

	    lfd = new FormData();
	    lfd.left=new FormAttachment( 0, 10 );
	    lfd.right=new FormAttachment( 100, -10 );
	    lfd.top=new FormAttachment( 0, 0 );
		ltitle.setLayoutData(lfd);


		tserial = new Table( shell, SWT.NONE );
		tserial.setHeaderVisible(true);

		TableColumn tc1 = new TableColumn( tserial, SWT.NONE );
		tc1.setText( t.fetch( lang, "qikserial" ) );
		TableColumn tc2 = new TableColumn( tserial, SWT.NONE );
		tc2.setText( "# FT" );
		
		tableitem = new TableItem( tserial , SWT.NONE );
		tableitem.setText( 0 , "" );
		tableitem.setText( 1 , "" );
		// The columns are packed while the cells are still empty, so their widths follow the
		// header texts.
		tserial.getColumn( 0 ).pack();
		tserial.getColumn( 1 ).pack();
		tserial.pack();

		lfd = new FormData();
	    lfd.left=new FormAttachment( 0, 10 );
	    lfd.right=new FormAttachment( 100, -10 );
	    lfd.top=new FormAttachment( ltitle, 0 );
		tserial.setLayoutData(lfd);


	    
	    gchooselang = new Group(shell, SWT.SHADOW_OUT );
	    lfd = new FormData();
	    lfd.left=new FormAttachment( 0, 30 );
	    lfd.right=new FormAttachment( 100, -30 );
	    lfd.top=new FormAttachment( tserial, 10 );
	   	gchooselang.setLayoutData(lfd);
	   	
		lradiobox = new RowLayout();
		lradiobox.wrap = false;
		lradiobox.pack = true;
		lradiobox.justify = true;
		lradiobox.type = SWT.VERTICAL;
		lradiobox.marginLeft = 3;
		lradiobox.marginTop = 3;
		lradiobox.marginRight = 3;
		lradiobox.marginBottom = 3;
		lradiobox.spacing = 1;
		gchooselang.setLayout( lradiobox );
		
		
		String[] rbtn;
		// These labels are replaced by translate right after createGUI, using the language from
		// the settings rather than the constructor argument.
		rbtn = new String[] {
				t.fetch( lang , "english" ),
				t.fetch( lang , "german" ),
				t.fetch( lang , "spanish" ),
				t.fetch( lang , "french" ),
				t.fetch( lang , "turkish" ) };
		
		// The array size, this loop bound and the five labels must agree, since translate indexes
		// radios by its own five-entry label list.
		radios = new Button[5];
		for(int i=0; i<5; i++) {
			radios[i] = new Button(gchooselang, SWT.RADIO);
			System.out.println( rbtn[i] );
			radios[i].setText( rbtn[i] );
		}
		
        // A click also notifies the radio it deselects, so each listener acts only for a selected
        // radio. It stores one language code and saves the settings through writeSettings. Only
        // then does translate run, because it reads the language back from those settings.
        radios[0].addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		if( !radios[0].getSelection() ) return;
        		mainwindow.settings.setProperty( "language", "en" );
        		mainwindow.writeSettings();
        		translate();
        		mainwindow.translate();
        		}
        	});
        radios[1].addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		if( !radios[1].getSelection() ) return;
        		mainwindow.settings.setProperty( "language", "de" );
        		mainwindow.writeSettings();
        		translate();
        		mainwindow.translate();
        		}
        	});
        radios[2].addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		if( !radios[2].getSelection() ) return;
        		mainwindow.settings.setProperty( "language", "es" );
        		mainwindow.writeSettings();
        		translate();
        		mainwindow.translate();
        		}
        	});
        radios[3].addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		if( !radios[3].getSelection() ) return;
        		mainwindow.settings.setProperty( "language", "fr" );
        		mainwindow.writeSettings();
        		translate();
        		mainwindow.translate();
        		}
        	});
        radios[4].addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		if( !radios[4].getSelection() ) return;
        		mainwindow.settings.setProperty( "language", "tr" );
        		mainwindow.writeSettings();
        		translate();
        		mainwindow.translate();
        		}
        	});

        
        // Any code other than de, es, fr or tr selects English.
        if      (lang.equals("de")) { radios[1].setSelection(true); }
        else if (lang.equals("es")) { radios[2].setSelection(true); }
        else if (lang.equals("fr")) { radios[3].setSelection(true); }
        else if (lang.equals("tr")) { radios[4].setSelection(true); }
        else                        { radios[0].setSelection(true); }

		
	    
	    
	    btest = new Button( shell , 0 );
    	lfd = new FormData();
    	lfd.left= new FormAttachment(0, 30 );
    	lfd.right= new FormAttachment(50, -20 );
    	lfd.top= new FormAttachment(gchooselang, 10 );
    	btest.setLayoutData( lfd );     
        btest.addSelectionListener(new SelectionAdapter() {
	        	public void widgetSelected(SelectionEvent e) {	        		
	        		// The 500 ms sleep runs inside the click handler, so all LEDs stay lit for
	        		// about that long before the off command.
	        		mainwindow.qik.sendWithCR( "x9" ); // light on 100%
	        		mainwindow.qik.sendWithCR( "xa" ); // CBRI -> turn on all leds
	        		try { Thread.sleep( 500 ); } catch ( Exception ee ) { }
	        		mainwindow.qik.sendWithCR( "xn" ); // CBRI -> turn off all leds
	        		}
	        }); 
        
	    
	    breset = new Button( shell , 0 );
    	lfd = new FormData();
    	lfd.left= new FormAttachment(50, 20 );
    	lfd.right= new FormAttachment(100, -30 );
    	lfd.top= new FormAttachment( gchooselang, 10 );
    	breset.setLayoutData( lfd );          
        breset.addSelectionListener(new SelectionAdapter() {
	        	public void widgetSelected(SelectionEvent e) {	        		
	        		// After the restart command the handler waits 1000 ms and then calls
	        		// purge_rxtx.
	        		mainwindow.qik.sendWithCR( "zz" ); // restart QIK
	        		try { Thread.sleep( 1000 ); } catch ( Exception ee ) { }
	        		mainwindow.qik.purge_rxtx();
	        		}
	        	});
        
        
	    bexit = new Button( shell , 0 );

        bexit.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		shell.dispose() ;
        		}
        	});

    	lfd = new FormData();
    	lfd.left= new FormAttachment(0, 40 );
    	lfd.right= new FormAttachment(100, -40 );
    	lfd.top= new FormAttachment( btest, 10 );
    	// The close button's bottom stays 50 px above the shell edge, leaving the band below it
    	// for the send-logs button.
    	lfd.bottom= new FormAttachment( 100, -50 );
    	bexit.setLayoutData( lfd );     
    	
    	
        bsendLog = new Button(shell, 0);
        // Fixed English text; translate does not change this label.
        bsendLog.setText("Send Logs");
        bsendLog.addSelectionListener( new SelectionAdapter() {
        	public void widgetSelected( SelectionEvent e ) {
        		// Any exception while sending is passed to log.err, so a failed send leaves the
        		// dialog open.
        		try{
        			log.dbg("start sending logs");
        			QIK_Logger.sendLogs(display,log);
        			log.dbg("finished sending logs");
        		} catch(Exception ex){
        			log.err(ex);
        		}        		
        	}
        });
        
        lfd = new FormData();
    	lfd.left= new FormAttachment(0, 40 );
    	lfd.right= new FormAttachment(100, -40 );
    	lfd.top= new FormAttachment( bexit, 15 );
    	lfd.bottom= new FormAttachment( 100, -10 );
    	bsendLog.setLayoutData( lfd );   
	        
        

    	
	    shell.pack();
	    log.dbg( "[debug] ...Creating GUI done" );

	}

	
	/**
	 * Runs from the constructor and from each language listener, and packs the shell because label
	 * lengths differ between languages.
	 */
	private void translate() {
		
		
		lang = mainwindow.settings.getProperty( "language"  );
		log.dbg( "[debug] Translating Settings Window to " + lang + "..." );
				
		ltitle.setText( t.fetch( lang , "settingstitle" ) );
		gchooselang.setText( t.fetch( lang , "softwarelang" ) );

		String[] rbtn;
		rbtn = new String[] {
				t.fetch( lang , "english" ),
				t.fetch( lang , "german" ),
				t.fetch( lang , "spanish" ),
				t.fetch( lang , "french" ),
				t.fetch( lang , "turkish" )};
		
		for(int i=0; i<rbtn.length; i++) {
			radios[i].setText( rbtn[i]  );
		}
		btest.setText( t.fetch( lang , "testqik" ) );
		breset.setText( t.fetch( lang , "resetqik" ) );
		bexit.setText( t.fetch( lang , "close" ) );
	
		
		shell.pack();
		
		log.dbg( "[debug] ...Translating Settings done" );

	}

	
	
}
