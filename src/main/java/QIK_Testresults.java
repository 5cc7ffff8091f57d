/*
 * Holds the settings and results of one test in public fields that other code fills in, and writes
 * them to disk. writeTestresults does nothing until test_results_complete is true; then it builds
 * a name from patient id, date and time, writes a text header, the eight boilerplate bytes and the
 * raw result bytes to a .crw file. For a non-regular test it also writes a second file ending in
 * -ss.crw with the header and the summary values, and it returns the path of the main file.
 */
import java.io.FileOutputStream;

/*
 * Holds the results of a complete test and writes them to disk
 */
class QIK_Testresults {
	
	// Define array sizes for targets
	static final int NUM_TARGETS = 16;
	static final int NUM_TARGET_PARAMETERS = 4;
	static final int NUM_TEST_PARTS = 4;
	static final int MAX_LEN_TEST_SEQ = 1791;
	
	// some elements to write a readable file
	public byte[] boilerplate = new byte[8];   // 8 bytes of boilerplate written before the raw results
	public String date;
	public String time;
	
	// status
	public boolean test_results_complete = false; // must be true before the results can be written
	public String filename;
	public String ssfilename;
	public String test_name;
	public boolean is_regular_test;
	public int test_id;
	
	// needed for the test
	public int[][] targets               = new int[NUM_TARGETS][NUM_TARGET_PARAMETERS];
	public int[]   start_Q               = new int[NUM_TEST_PARTS];
	public int     end_test;
	public int     center_led_status;
	public boolean status_led_off;
	public int     ant_time;
	public double  x;
	public double  y;
	public double  z;
	public int[]   test_seq              = new int[MAX_LEN_TEST_SEQ];
	public String  patientid;
	public String  notes;
	/**
	 * Written to disk unchanged after the boilerplate, so it must be set before writeTestresults
	 * runs.
	 */
	public byte[]  test_results_bytes;

	// results
	public Double avg_time;                                                         // average response time
	/**
	 * Like the other summary values, this is written with toString into the session-starter file,
	 * so it must not be null for a non-regular test.
	 */
	public Double variability;
	public Double omissions;                                                        // number of omissions
	public Double commissions;                                                      // number of commissions
	public Double score;
	public String software_version;                                                 // qik software
	public String programming_date;                                                 // qik programming date
	public String serial_nr;                                                        // qik serial nr
	
	// for logging
	private QIK_Logger log;
	
	QIK_Testresults(QIK_Logger l){
		log = l;
	}
		
	// ready the test-results to be saved on disk
	// filename will become patientID-date-time
	// returns the location where the file has been saved ("" if the results are incomplete)
	String writeTestresults(String directory) throws Exception {
		
		// An incomplete result creates no file, and the empty string tells the caller nothing was
		// saved.
		if(!test_results_complete){
			return "";
		}
		    						
		// create filename
		// first patient-id
		filename = patientid + "-";
		// then date
		String s = date.substring(0, 2) + "." + date.substring(2, 4) + "." + date.substring(4);
		filename += s + "-";
		// then time
		String filetime = time.substring(0, 2) + "." + time.substring(2,4);
		// The header shows the time with a colon, while the filename uses a dot because Windows
		// does not allow colons in file names.
		String logtime = time.substring(0, 2) + ":" + time.substring(2,4);
		filename += filetime;
		// and clickstream-file
		ssfilename = filename + "-ss.crw";
		// finally close filename
		filename += ".crw";
		
		// open the file
		log.dbg("[debug] writing test results to " + directory + filename);
		// The directory is joined by plain concatenation, so it must end with a path separator;
		// false overwrites any existing file of that name.
		FileOutputStream f = new FileOutputStream(directory + filename, false);
		
		// some info into file
		f.write("Patient ID: ".getBytes());
		f.write(patientid.getBytes());
		// Every header line ends with CR LF whatever the platform, and getBytes uses the platform
		// default charset.
		f.write(13); f.write(10);
		f.write("Date: ".getBytes());
		f.write(s.getBytes());
		f.write(13); f.write(10);
		f.write("Time: ".getBytes());
		f.write(logtime.getBytes());
		f.write(13); f.write(10);
		f.write("Test Type: ".getBytes());
		if(is_regular_test){
			f.write("1".getBytes());
		} else {
			f.write("0".getBytes());
		}
		f.write(13); f.write(10);
		f.write("Test ID: ".getBytes());
		f.write(Integer.toString(test_id).getBytes());
		f.write(13); f.write(10);
		f.write("Test Description:".getBytes());
		f.write(test_name.getBytes());
		f.write(13); f.write(10);
		f.write("Comment:".getBytes());
		f.write(notes.getBytes());
		f.write(13); f.write(10);

		// boilerplate bytes
		f.write(boilerplate);
		// all test results
		f.write(test_results_bytes);
		
		// finish and close the file
		log.dbg("[debug] date: "+date+" time: "+time);
		f.write(13); f.write(10);
		f.close();
		
		// separate file for session starters:
		if(!is_regular_test){
		
			// we need more details
			f = new FileOutputStream(directory + ssfilename, false);
			f.write("Patient ID: ".getBytes());
			f.write(patientid.getBytes());
			f.write(13); f.write(10);
			f.write("Date: ".getBytes());
			f.write(s.getBytes());
			f.write(13); f.write(10);
			f.write("Test Type: ".getBytes());
			f.write("0".getBytes());
			f.write(13); f.write(10);
			f.write("Test ID: ".getBytes());
			f.write(Integer.toString(test_id).getBytes());
			f.write(13); f.write(10);
			f.write("Test Description:".getBytes());
			f.write(test_name.getBytes());
			f.write(13); f.write(10);
			f.write("Comment:".getBytes());
			f.write(notes.getBytes());
			f.write(13); f.write(10);

			// add summary of results
			f.write("Average response time: ".getBytes());
			// toString on a null Double throws a NullPointerException, leaving the main file
			// written but this one incomplete.
			f.write(avg_time.toString().getBytes());
			f.write(13); f.write(10);
			f.write("Variability: ".getBytes());
			f.write(variability.toString().getBytes());
			f.write(13); f.write(10);
			f.write("Commission errors: ".getBytes());
			f.write(commissions.toString().getBytes());
			f.write(13); f.write(10);
			f.write("Omission Errors: ".getBytes());
			f.write(omissions.toString().getBytes());
			f.write(13); f.write(10);
			f.write("Score: ".getBytes());
			f.write(score.toString().getBytes());
			f.write(13); f.write(10);
			f.close();
		}
		// Only the main file's path is returned; the session-starter name stays in ssfilename.
		return (directory+filename);
	}
	
}
