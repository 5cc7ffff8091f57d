/*
 * Finds a USB serial device whose driver description is exactly "QIK", opens it through jd2xx at
 * 9600 baud, and talks to it with short ASCII commands that each end in a carriage return. Replies
 * are read byte by byte up to a CR by readUntilCR, and checkOK gathers those fragments until they
 * spell "OK" or "NOK". sendTest writes a test's settings, a 16-by-4 target table and a
 * nibble-packed sequence, confirming most steps. downloadResults sends the same commands without
 * arguments to read the values back, then reads a score and raw result bytes. findQik sets
 * deviceIndex, which reload and getQikSerial then use, so reload has to succeed before any send or
 * read.
 */
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jd2xx.JD2XX;
import jd2xx.JD2XX.DeviceInfoDetail;

/* QIK Tester communication protocol implementation - QIK_cpl
 *
 * This class contains all you need to communicate with the QIK Tester. It can send
 * a test that was previously created in memory (QIK_Test) to the device and retrieve the results again.
*/








public class QIK_cpl {
	
	public boolean debug_flag = false;
	
	//the driver used to talk to the QIK
	public JD2XX jd;
	
	//the offset in the list of connected USB devices that is the QIK
	public int deviceIndex = -1;
	
	//indicates a succesfull connection to the device
	public boolean isDeviceReady ;
	
	//the currently loaded test
	private QIK_Test currently_loaded_test;
	
	/**
	 * Count of devices reported by the last createDeviceInfoList call in findQik.
	 */
	public int no_devs;
	
	public boolean serial_dirty = true; //set when the serial has to be queried from the device again

	
	/**
	 * Last serial read by getQikSerial; it is returned instead of a new query while serial_dirty
	 * is false.
	 */
	public String serial;

	
	//the logger
	private QIK_Logger log;
	
	//class constructor
	QIK_cpl(QIK_Logger l ){
		log = l;
		// Only the driver object is created here; no device is opened until reload.
		jd  = new JD2XX();
	}
	
	
	//returns the serial number of the connected device
	//returns '-' if no device was found, or '--' if it couldn't obtain one
	public String getQikSerial(){
		
		// deviceIndex stays -1 until findQik has matched a device.
		if (deviceIndex == -1){
			return "-";
		}

		if (serial_dirty){
			// "--" is returned only when getDeviceInfoDetail throws; the exception itself is
			// dropped.
			String retval = "--";
			try {
				DeviceInfoDetail dev = jd.getDeviceInfoDetail(deviceIndex);
				retval = dev.serial;
				serial = retval;
				return retval;
				
			} catch (Exception e2){
			}
			return retval;
		}
		else{
			return serial;
		}

		
	}
	// tries to find the usb device described as "QIK"
	// sets this.deviceIndex for later use
	public boolean findQik(){
		int i;

		try {

			// Rebuilds the driver's device table; the indices passed to getDeviceInfoDetail and
			// open refer to this table.
			no_devs = jd.createDeviceInfoList();
			
			if (no_devs>0) { 
				
	    		DeviceInfoDetail dev;
				
				for(i=0;i<no_devs;i++) {
					dev = jd.getDeviceInfoDetail(i);
					
					// Exact, case-sensitive match on the description string.
					if (dev.description.equals("QIK")) {

						deviceIndex = i;
						break;
					}
				}
				// After a break, i is below no_devs; if the loop ran to the end, i equals no_devs.
				// Example: with 3 devices and the match at index 1, deviceIndex becomes 1 and true
				// is returned. On no match, deviceIndex keeps its earlier value.
				if (i==no_devs) {

					return false;

				} else {

					return true;
				}
					
			} else {
				return false;
			}

		} catch ( Exception e) {
			log.err("[error] in QIK_cpl.findQik()");
			log.err(e);

			// something awful is happening, maybe the device was pulled out
			return false;
		}
	}

	

	// configures the QIK device with correct baudrate, data- and flowcontrol
	private int configureDevice() {
		
		try {
			// Resets first so that the settings below start from a fresh state. The next calls set
			// 8 data bits, stop-bit and parity codes 0 (one stop bit and no parity in D2XX), no
			// flow control, and 300 ms read and write timeouts.
			jd.resetDevice();
			jd.setBaudRate(9600);
			jd.setDataCharacteristics(8,0,0);
			jd.setFlowControl(0,0,0);
			jd.setTimeouts(300,300);
			isDeviceReady = true;
			// 0 means configured and 1 means failed; reload checks for 1.
			return 0;
		} catch (Exception e) {
			log.err("[error] in QIK_cpl.configureDevice()");
			log.err(e);
			return 1;
		}
	}
	
	

	
	//connect to the QIK tester;
	public boolean reload(){

		if (findQik()){
			
			try {
				jd.open(deviceIndex);

			} catch (Exception e1) {


				// An open on an already open handle throws with this message. If the device was
				// already configured, it counts as connected. Otherwise control falls through and
				// the device is configured again.
				if (e1.getMessage().equals("device already opened")){
					if (isDeviceReady){
						return true;
					}
					//otherwise pass this invalid connection to further processing
				} else {
					serial_dirty = true;
					return false;
				}
			}
			// -42 stays in the log message when getStatus throws.
			int stat = -42;
			try {
				// First status entry, which getCharsRaw treats as the number of bytes waiting to
				// be read.
				stat = jd.getStatus()[0] ;
			} catch (Exception ex ){
				}
			
			//always re-configure the device if it was newly opened
			System.out.println("device opened for the first time (status[0]: " + stat + ")");
			log.dbg("[debug] device opened for the first time (status[0]: " + stat + ")");
			if ( configureDevice() == 1) {
				return false;
			} else {
				isDeviceReady = true;
				return true;
			}
		
		} else {
			
			// Clears the connection state and closes the handle so that the next reload starts
			// fresh; an exception from close, for example when nothing was open, is ignored.
			serial_dirty = true;
			isDeviceReady = false;
			try {
				jd.close(); //just to be sure...
			} catch (Exception  e){
			}
			return false;
		}
	}
	
	// send the supplied ASCII (!) string over the usb -> comport -> QIK tester
	public boolean sendWithCR(String s){
		
		// Every device command ends in a single CR, not CR LF.
		boolean retval = sendWithOutCR(s + "\r" );
		 
		//small pause so it doesn't choke...
		try { Thread.sleep(20); } catch (Exception se1){} 
		
		return retval;
	}

	
	// send the supplied ASCII (!) string over the usb -> comport -> QIK tester
	public boolean sendWithOutCR(String s){
		
		// getBytes uses the platform charset; for ASCII text that gives one byte per character.
		boolean retval = sendRaw( s.getBytes()) ;
		
		return retval; 
	}
	

	// send the byte array over the usb -> comport -> QIK tester
	public boolean sendRaw(byte[] b){
		
		try {
			// A write failure is logged without the exception and returned as false; sendTest
			// ignores this value and relies on checkOK instead.
			jd.write(b);
			return true;
			
		} catch (Exception e) {
			log.err("[error] sendRaw() failed!");
			return false;
		}
	}

	//this function converts two halves (each 4 bits stored as a int)
	//and stores them in one byte
	public static byte convertToByte(int inl, int inh) {
		// Expects nibbles from 0 to 15. Example: inl=5, inh=12 gives 5+192=197; that is above 127,
		// so it becomes -59, which is the byte 0xC5 with high nibble 12 and low nibble 5.
		int retval = inl+inh*16;
		
		if (retval > 127 ) retval -= 256;
		
		return (byte) retval;
	}
	
	
	/**
	 * Always asks for 32 bytes; unfilled slots come back as NUL characters.
	 */
	public String getResponse(){
	
		//reads 32 characters
		return getChars(32);
	}
	
	
	// return an interpreted string of <amount_of char> bytes
	public String getChars(int amount_of_char){
		
		byte[] l_bytes = getCharsRaw(amount_of_char);
		
		//return empty string when this occurs.. nothing was put in the buffer.
		if (l_bytes==null){
			// A null here means either nothing was queued or a read error was logged.
			return "";
		}
		
		String s = new String(l_bytes);
		return s;
	}
	

	

	
	// returns an byte array with amount_of_bytes read from the QIK tester
	public byte[] getCharsRaw(int amount_of_bytes){
		try {
		
		// Returns null only when the receive queue is empty. Once at least one byte is waiting, it
		// asks for every requested byte, and each read can wait up to the 300 ms timeout.
		if (jd.getStatus()[0] == 0){ return null; }

		byte[] l_bytes = new byte[amount_of_bytes];
		
		byte[] readbyte;
		
		for(int i =0; i < l_bytes.length; i++){

				//get one char at a time
				//if something is returned it is saved.
				readbyte = jd.read(1);
			
				// A null read leaves the slot at zero, so the returned array always has the
				// requested length.
				if ( readbyte != null ){

					l_bytes[i] = readbyte[0]; //set one byte only of read queue 
				}

		}
		return l_bytes;
		} catch (Exception e ){
			log.err("[error] in getCharsRaw " + e.getMessage());
			log.err(e);
			return null;
		}
	}
	
	
	// returns an interpreted string read from the QIK tester, stops at the first CR
	public String readUntilCR(){


		byte[] l_bytes;
		// Each empty poll sleeps 5 ms. After 100 of them, readUntilCR returns "" and drops any
		// text it has already collected.
		int failreads = 0;
		String retval ="";

		//this limits the number of empty reads to 100, so it can recover when
		//the device isn't responding.. with out it the program would deadlock.
		
		while (true){
			
			l_bytes = getCharsRaw(1);
			
			if (failreads == 100){
				return "";
			}
			
			//wait for device to catch up
			if (l_bytes == null){
				failreads += 1;
				try { 
					Thread.sleep(5); 
				} catch (Exception e){}
				continue;
			}

			// 0xd is CR, and it is not added to the result. Example: the bytes '1', '2', CR give
			// "12".
			if (l_bytes[0] == 0xd){
				return retval;
			}
			
			retval+=new String(l_bytes); //add to total string..
		}

	}

	
	// waits for OK or NOK to be returned by the serial (USB serial!) port of the QIK tester
	// which bytes are returned as OK or NOK is determined by the calling function.
	public boolean checkOK(){
		String st = "";
		
		try {
			int tries = 0;
			
			// Runs at most 50 rounds, and each round is one readUntilCR plus 30 ms. Fragments are
			// joined, so "N" followed by "OK" gives "NOK". Any other text, such as "ERR", never
			// matches, so the loop runs until the tries are used up.
			while (  !(st.equals("OK") || st.equals("NOK") ) && (tries < 50)){
				
				//wait for the QIK to respond on the usb-serial (comport) channel.
				tries++;
				String fragment = readUntilCR();

				//OK's or NOK's are not comming all at once.
				//therefore we append the return value to st to get a complete reponse
				//instead of one half.
				
				
				
				if ( !fragment.equals("") )
				{
					st += fragment;
					
				}
				
				try { Thread.sleep(30); } catch (Exception se1){} 
			}
			
			// Only exact matches count; a NOK and a timeout both return false, so callers cannot
			// tell them apart.
			if ( st.equals("OK") ) {
				return true;
			} else if (st.equals("NOK")) {
				return false;
			}
		} catch ( Exception e ){
			log.err("[error] checkOK() failed!");
			log.err(e);
		}
		
		//at this point either something is hanging or st is rubbish
		log.err("[error] something bad happened in 'checkOK'");
		log.err("[error] response: " + st);
		
		return false;
	}
	
	//purge the usb receive and transmit buffers.
	public void purge_rxtx(){
		try {
			// 0x3 combines the D2XX purge-RX (1) and purge-TX (2) flags.
			jd.purge(0x3);
		} catch ( IOException e){
			log.err(e);
		}
	}
	
	// sets the device state to either 'short', 'fulltest' or 'waiting'
	// any other state is accepted without contacting the device
	public boolean setDeviceState(String state){

		try { Thread.sleep(20); } catch (Exception se1){} 


		// "short" sends st1, "fulltest" sends st3 and "waiting" sends st0; each result is the
		// device's OK or NOK.
		if (state.equals("short")){
			sendWithCR("st1");
			
			if ( checkOK() ) { return true; } else { return false; }
			
		} else if (state.equals("fulltest")){
			sendWithCR("st3");
			
			if ( checkOK() ) { return true; } else { return false; }
			
		} else if (state.equals("waiting")){
			
			sendWithCR("st0");
			
			try { Thread.sleep(20); } catch (Exception se){} 
			
			if ( checkOK() ) { return true; } else { return false; }
			
		} else {
			
			// An unrecognised state only sleeps and reports success; no command is sent.
			try { Thread.sleep(20); } catch (Exception se1){} 
			return true;
		}
	}
	
	public int[] getDeviceState(){
		// "st" with no digit asks for the current state instead of setting one.
		sendWithCR("st");
		int[] res = new int[2];
		
		try { Thread.sleep(20); } catch (Exception se1){} 


		// A timed-out read gives "", and parseInt then throws NumberFormatException. Codes 2 and 4
		// count as testing; res[1] keeps the raw code.
		int resp = Integer.parseInt(readUntilCR());
		
		if ( resp == 2 || resp == 4 ){
			res[0] = 1; // testing
		} else {
			res[0] = 0; // non-testing
		}
		
		res[1] = resp;
		
		return res;
	}
	
	public boolean testDataExists(){
		sendWithCR("tm");
		int res = Integer.valueOf(readUntilCR());
		// A reply of 1024 means no test data; downloadResults treats 1024 the same way.
		if (res != 1024){	
			return true;
		} else {
			return false;
		}
	}
	
	// sends a QIK_test to the qik device, ands keeps the progeressbar up to date
	public int sendTest(QIK_Test t,String note,int p_id, QIK_Test_Upload upload){
	
		// Each ++progress*10 moves the bar in steps of 10, 20, 30 and 40; after the +2 below it
		// reaches 70, and 100 at the end.
		int progress = 0;
		
		// "00" pads to two digits, so 7 becomes "07"; the pattern is switched to "0000" for the
		// year.
		DecimalFormat myFormatter = new DecimalFormat("00");

		GregorianCalendar cal = new GregorianCalendar();

		cal.setTime(new Date());

		String hour = myFormatter.format(cal.get(Calendar.HOUR_OF_DAY));

		String minute = myFormatter.format(cal.get(Calendar.MINUTE));

		String day = myFormatter.format(cal.get(Calendar.DAY_OF_MONTH));

		// Calendar.MONTH counts from zero, hence the +1.
		String month = myFormatter.format(cal.get(Calendar.MONTH)+1);

		myFormatter.applyPattern("0000");

		String year = myFormatter.format(cal.get(Calendar.YEAR));

		// At 09:30 this sends "bt0930", a NUL and a CR. The text fields end in NUL before the CR;
		// bp and the numeric fields do not.
		sendWithCR("bt" + hour + minute + "\0");
		
		
		if (!checkOK()){
			return 1;
		}
		
		sendWithCR("bd" + day + month + year + "\0");
		


		if (!checkOK())
			return 1;
		
		// An empty note is replaced, so the device never receives a blank note.
		if (note.equals("")){
			note = "- empty -";
		}
		
		sendWithCR("bn" + note + "\0");

		if (!checkOK())
			return 1;
		
		upload.setSelection( ++progress *10);
		
		sendWithCR("bp" + Integer.toString(p_id));

		if (!checkOK())
			return 1;

		sendWithCR("tn" + t.get_test_name() + "\0");

		if (!checkOK())
			return 1;
		
		upload.setSelection( ++progress *10);
		
		// The regular-test flag is encoded by adding 32768 to the id, so regular test 5 is sent as
		// "tt32773". downloadResults undoes this when the device reports the id back as a negative
		// number.
		sendWithCR("tt" + Integer.toString( t.get_test_id() + (t.get_is_regular_test() ? 32768 : 0)) + "\0");

		if (!checkOK())
			return 1;
		
		int[] start_Q = t.get_start_Q();

		// Sends t1 to t4 from start_Q[0] to start_Q[3], each confirmed separately.
		for (int a = 0; a <= 3; a++) {
			sendWithCR("t" + Integer.toString((a+1)) + Integer.toString(start_Q[a]));

			if (!checkOK())
				return 1;
		}

		sendWithCR("te" + Integer.toString(t.get_end_test()));

		if (!(checkOK()))
			return 1;

		sendWithCR("sc" + Integer.toString(t.get_center_led_status()));

		if (!checkOK())
			return 1;
		upload.setSelection( ++progress *10);

		
		sendWithCR("ta" + Integer.toString(t.get_ant_time()));

		if (!checkOK())
			return 1;

		// Scaled by 100 and rounded, so 1.257 becomes 126 and 0.29 stays 29; downloadResults
		// divides by 100 again.
		sendWithCR("sx" + Long.toString(Math.round(t.get_x() * 100)));

		if (!checkOK())
			return 1;

		sendWithCR("sy" + Long.toString(Math.round(t.get_y() * 100)));

		if (!checkOK())
			return 1;

		sendWithCR("sz" + Long.toString(Math.round(t.get_z() * 100)));

		if (!checkOK())
			return 1;

		sendWithCR("so" + Integer.toString( t.get_status_led_off() ? 1: 0 ));

		if (!checkOK())
			return 1;
		
		upload.setSelection( ++progress *10);
		
		System.out.println("Sending Target List:");

		// The command is the column letter followed by the row as one hex digit, so row 10, column
		// 2 with value 3 sends "da3". That makes 64 confirmed commands in all.
		String[] tc = new String[] { "e", "l", "d", "r" };

		for (int i = 0; i <= 15; i++) {
			for (int j = 0; j <= 3; j++) {
				sendWithCR(tc[j] + Integer.toHexString(i) + Integer.toString( t.get_targets()[i][j]));

				if (!checkOK())
					return 1;
			}
		
		
		}
		progress += 2;
		
		upload.setSelection( ++progress *10);

		// "ts0" gets no OK check here; the raw sequence blocks follow it directly.
		sendWithCR("ts0" );

		// Reused for every block: 32 bytes hold 64 nibbles.
		byte[] sb = new byte[32];

	

		// ss counts the real sequence entries, end_test+17. The division is done on ints, so rb is
		// (end_test+16)/64 rounded down, and the loop sends rb+1 blocks. Example: end_test=100
		// gives ss=117 and rb=1, so two blocks cover 128 slots and slots 117 to 127 are zero.
		int ss = t.get_end_test() + 1 + 16;
		int rb = (t.get_end_test() + 16) / 64;
		int s2 = 0;
		int loh = 0;
		
	
		// the test sequence is sent in blocks of 64 values, packed two per byte
		for (int i = 0; i <= rb; i++) {
			for (int j = 0; j <= 63; j++) {

				// The sequence must hold at least ss entries; slots beyond ss are padded with 0.
				s2 = (i * 64 + j < ss) ? (t.get_test_seq()[i
						* 64 + j]) : 0x0;

			
		
				// Even j supplies the low nibble and the following odd j the high nibble of byte
				// (j-1)/2. Example: the values 3 and 7 give sb[0]=3+7*16=115.
				if ((j % 2) == 0) {
					
		
					loh = s2;
				} else {

					sb[(j - 1) / 2] = convertToByte(loh, s2);
					
					loh = 0;
					
				}

			}
			
			sendRaw(sb);

			// A block is acknowledged here only while (i+2)*64 <= end_test; any remaining
			// acknowledgement is read by the checkOK after the bar reaches 100. Example:
			// end_test=200 gives rb=3, and only blocks 0 and 1 are checked here.
			if ((i + 2) * 64 <= t.get_end_test() && !checkOK()){
				return 1;
			}
		}
	
		upload.setSelection(100);

			
		if (!checkOK()){
			return 1;
		}
		
		// Returns 0 on success and 1 as soon as any step fails; steps already accepted are not
		// undone.
		return 0;
		
	}// end sendTest
	
	
	//download testresults and store them...
	public QIK_Testresults downloadResults(QIK_Test_Download download) throws Exception {
		
		// Discards stale bytes so that the first readUntilCR reads the reply to "bt".
		purge_rxtx();

		// With progress at 100, progress/100 is 1 and progress/10 is 10, so the bar is set to 2,
		// 4, …, 34, then 70 and 100.
		int progress = 100;
		long time = new Date().getTime();

		QIK_Testresults l_ret = new QIK_Testresults(log);
		
		//get all settings and data from the QIK device

		sendWithCR("bt");
		// Each query is the bare command letter or letters. A timed-out read gives "", and the
		// Integer.valueOf and Double.valueOf calls below then throw NumberFormatException out of
		// this method.
		l_ret.time = readUntilCR();

		download.setSelection(2 * (progress / 100));
		
		sendWithCR("bd");
		l_ret.date = readUntilCR();
		download.setSelection(4 * (progress / 100));
		
		sendWithCR("bn");
		l_ret.notes = readUntilCR();
		download.setSelection(6 * (progress / 100));
		
		sendWithCR("bp");
		l_ret.patientid = readUntilCR();
		download.setSelection(8 * (progress / 100));
		
		sendWithCR("tn");
		l_ret.test_name = readUntilCR();
		download.setSelection(10 * (progress / 100));
		
		sendWithCR("tt");
		int tid = Integer.valueOf(readUntilCR());
		
		//NOTE:
		//this indicates if the QIK has reported a test with id above 32768 as the current test.
		//those are test id are always lower since we filter those out here 
		//and signify them with the regular test flag.
		
		
		if ( tid < 0 ){
			// A regular test's id, sent as id+32768, is reported back as a negative number. Adding
			// 32768 recovers the id, and the sign sets is_regular_test.
			l_ret.test_id = tid + 32768; 
		} else {
			l_ret.test_id = tid; 
		}	
		l_ret.is_regular_test = tid < 0; 
		download.setSelection(12 * (progress / 100));
		
		

		sendWithCR("t1");
		l_ret.start_Q[0] = Integer.valueOf(readUntilCR());
		download.setSelection(14 * (progress / 100));
		
		sendWithCR("t2");
		l_ret.start_Q[1] = Integer.valueOf(readUntilCR());
		download.setSelection(16 * (progress / 100));
		
		sendWithCR("t3");
		l_ret.start_Q[2] = Integer.valueOf(readUntilCR());
		download.setSelection(18 * (progress / 100));
		
		sendWithCR("t4");
		l_ret.start_Q[3] = Integer.valueOf(readUntilCR());
		download.setSelection(20 * (progress / 100));
		
		sendWithCR("te");
		l_ret.end_test = Integer.valueOf(readUntilCR());
		download.setSelection(22 * (progress / 100));
		
		sendWithCR("sc");
		l_ret.center_led_status = Integer.valueOf(readUntilCR());
		download.setSelection(24 * (progress / 100));
		
		sendWithCR("ta");
		l_ret.ant_time = Integer.valueOf(readUntilCR());
		download.setSelection(26 * (progress / 100));
		
		sendWithCR("sx");
		l_ret.x = Double.valueOf(readUntilCR())/100;
		download.setSelection(28 * (progress / 100));
		
		sendWithCR("sy");
		l_ret.y = Double.valueOf(readUntilCR())/100;
		download.setSelection(30 * (progress / 100));
		
		sendWithCR("sz");
		l_ret.z = Double.valueOf(readUntilCR())/100;
		download.setSelection(32 * (progress / 100));
		
		sendWithCR("za");
		// The device reports this value in tenths, hence the division by 10.
		l_ret.avg_time = Double.valueOf(readUntilCR())/10;
		download.setSelection(30 * (progress / 100));
		// Drops any leftover bytes before the next query.
		purge_rxtx();
		
		sendWithCR("zv");
		// The device's reply is stored as its square root.
		l_ret.variability = Math.sqrt(Double.valueOf(readUntilCR()));
		download.setSelection(30 * (progress / 100));
		
		sendWithCR("zc");
		l_ret.commissions = Double.valueOf(readUntilCR());
		download.setSelection(30 * (progress / 100));
		
		sendWithCR("zo"); 
		l_ret.omissions = Double.valueOf(readUntilCR());
		
		// Example: avg_time=300, x=1.5, variability=20, y=0.1, commissions=2, z=0.2, omissions=1
		// gives (300+30)*1.2*1.2 = 475.2.
		l_ret.score = (l_ret.avg_time + (l_ret.x * l_ret.variability)) * (1.0+l_ret.y*l_ret.commissions) * (1.0+l_ret.z*l_ret.omissions);
		
		download.setSelection(30 * (progress / 100));
		
		sendWithCR("so");
		// A reply of 1 maps to true, as sendTest sends 1 for a status LED that is off.
		l_ret.status_led_off = Integer.valueOf(readUntilCR()) == 1;
		download.setSelection(34 * (progress / 100));
		
		String[] tc = new String[] { "e", "l", "d", "r" };

		
		for (int i = 0; i <= 15; i++) {
			for (int j = 0; j <= 3; j++) {
				// The same 64 queries that sendTest writes, returned into targets[row][column].
				sendWithCR(tc[j] + Integer.toHexString(i));
				l_ret.targets[i][j] = Integer.valueOf(readUntilCR());
			}
		}
		
		download.setSelection(7 * (progress / 10));
		
		sendWithCR("tm");
		int l_retval = Integer.valueOf(readUntilCR());
		
		// 1024 means no result data, so no result object is returned.
		if (l_retval == 1024){
			return null;
		}
		
		// Integer division, so seq_bytes is (end_test+17)/2 rounded down. Example: end_test=100
		// gives seq_bytes=58 and rba=966; a tm reply of 1300 gives rb=276.
		int seq_bytes = (l_ret.end_test+1+16)/2;
		int rba = 1024 - seq_bytes;
		int rb = l_retval - 1024;
		
		sendWithCR("id");
		
		// The id reply is three CR-terminated lines, each with an 18-character prefix. The first
		// two hold three dot-separated numbers that must each fit in -128..127, or parseByte
		// throws.
		String b1 =  readUntilCR();
		String b2 =  readUntilCR();
		String b3 =  readUntilCR();
		
		
		
		String[] s1 = b1.substring(18).split("\\.");
		l_ret.boilerplate[0] = Byte.parseByte(s1[0]);
		l_ret.boilerplate[1] = Byte.parseByte(s1[1]);
		l_ret.boilerplate[2] = Byte.parseByte(s1[2]);
		
		String[] s2 = b2.substring(18).split("\\.");
		l_ret.boilerplate[3] = Byte.parseByte(s2[0]);
		l_ret.boilerplate[4] = Byte.parseByte(s2[1]);
		l_ret.boilerplate[5] = Byte.parseByte(s2[2]);
		
		// The decimal value is turned into hex and left-padded to four digits; 4660 gives "1234",
		// so boilerplate[6]=0x34 and boilerplate[7]=0x12.
		l_ret.serial_nr = Integer.toString(Integer.valueOf(b3.substring(18)),16);
		
		while (l_ret.serial_nr.length()<4) {
			l_ret.serial_nr = "0" + l_ret.serial_nr;
		}

		
		//for some reason "FF" breaks the Byte parser, so we need to do some conversion...
		int ise  = Integer.parseInt(l_ret.serial_nr.substring(2), 16);
		// Values above 127 wrap to negative, so "FF" gives 255 and then -1.
		l_ret.boilerplate[6] = (byte) (ise > 127 ? ise-256 : ise);
		
		ise  = Integer.parseInt(l_ret.serial_nr.substring(0,2), 16);
		l_ret.boilerplate[7] = (byte) (ise > 127 ? ise-256 : ise);
		

		sendWithCR("tx");
		// The "tx" dump is read as seq_bytes+rba bytes (1024 in total), which are not kept,
		// followed by rb result bytes. The first read waits, as readUntilCR does, until the dump
		// is queued.
		byte[] tt = getCharsRaw(seq_bytes);
		for (int failreads = 0; tt == null && failreads < 100; failreads++){
			try { Thread.sleep(5); } catch (Exception e){}
			tt = getCharsRaw(seq_bytes);
		}
		tt = getCharsRaw(rba); // these are now garbage
		tt = getCharsRaw(rb);

		l_ret.test_results_bytes = tt;// save test_results


		download.setSelection(10 * (progress / 10));
		l_ret.test_results_complete = true;
		

		return l_ret;
	}	// end download results
	
}	// end QIK_cpl class
