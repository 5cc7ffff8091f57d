/*
 * Holds the fields of a line-oriented test file and moves them between disk and memory.
 * read_test_file first fills test_seq with the -2 end marker. It then passes each line, with its
 * 1-based number, to parse_line, which picks the field by position alone. After a read with no
 * exception it marks the test ready and picks the yes and no targets from flag bits in column 3 of
 * targets. write_test writes the same layout back to filename and stops the sequence at the first
 * -2. The getters hand out the internal arrays themselves, so callers share state with write_test.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/* ***************** Qik Test Data Object + File Processing ***************** */
class QIK_Test {
	/* Test data and parsing -------------------------------------------------------------------------------------
	
		This class represents all the data that is in (or would be in) a Qik test input file.
		It contains methods for parsing and writing said file, as well as a method for writing all test data to stdout
		
	--------------------------------------------------------------------------------------------------------------------- */
	
	static final int NUM_TARGETS=16;
	static final int NUM_TARGET_PARAMETERS=4;
	static final int NUM_TEST_PARTS=4;
	static final int MAX_LEN_TEST_SEQ=1791;
	/**
	 * Set true only at the end of a read_test_file call whose loop ran without an exception;
	 * each read_test_file call sets it back to false first.
	 */
	private boolean test_ready_bool=false;

	
	// Holds the filename if we read or wrote a test file
	private String filename;
	
	// Holds the test variables/parameters
	private String test_name;
	private boolean is_regular_test;
	private int test_id;
	/**
	 * Sixteen rows of four values; column 3 carries the flag bits that read_test_file tests with
	 * 0x4, 0x2 and 0x1.
	 */
	public int[][] targets=new int[NUM_TARGETS][NUM_TARGET_PARAMETERS];
	private int[] start_Q=new int[NUM_TEST_PARTS];  //in each Q, what is the first line of the test sequence
	private int end_test;
	private int center_led_status;
	private boolean status_led_off;
	private int ant_time;
	
	private double x;
	private double y;
	private double z;
	/**
	 * Entries left at -2 after a read mark the end of the sequence for write_test.
	 */
	private int[] test_seq=new int[MAX_LEN_TEST_SEQ];
	/**
	 * -1 means no matching target was found; the first match by index wins.
	 */
	public int yes_target=-1;
	public int no_target=-1;
	private QIK_Logger log;
	
	/**
	 * Leaves every field at its default, so test_ready() returns false until read_test_file
	 * succeeds.
	 */
	QIK_Test(QIK_Logger log){
		this.log=log;
	}
	/**
	 * Parses at once; callers should check test_ready() afterwards because a failed read only
	 * logs.
	 */
	QIK_Test(String filename, QIK_Logger log){
		this.log=log;
		read_test_file(filename);		
	}
	public boolean test_ready(){
		// if parse failed or testfile invalid, test is not ready
		return test_ready_bool;
	}
	public void read_test_file(String filename){
		this.filename = filename;
		test_ready_bool=false;
		yes_target=-1;
		no_target=-1;
		// The reset is needed when a shorter file is read after a longer one, or its old tail
		// would survive and be written out again.
		for(int i=0;i<MAX_LEN_TEST_SEQ;i++){
			test_seq[i]=-2;  //-2 as default so that we can find out how long the seq is
			        //also -2 is smaller than all target values
		}
		// Open File, read, parse
		BufferedReader in = null;
		try{// Create an input stream
		     FileReader freader = new FileReader(new File(this.filename));
		     in = new BufferedReader(freader);

		     //Read the tests line by line, parsing each
		     String line;
		     int linecount=1;
		     //perhaps this should be feasible without using a linecount, but just 'real strings'
		     //aka. if line.equals("Start_Q") etc. this would also support appended inputstreams
		     //if needed
		     while((line=in.readLine())!=null){
		    	 	parse_line(linecount,line);
		    	linecount++;
		     }
		     
		     // Close the stream.
		     in.close();
		     freader.close();
		     
		     test_ready_bool=true;
		     // Example: t[3]=5 has 0x4 and 0x1 set, so it is a yes target; t[3]=4 gives a no
		     // target; t[3]=3 lacks 0x4 and is skipped.
		     for(int i=0;i<this.targets.length;i++){
		    	 int[] t = this.targets[i];
		    	 if((t[3] & 0x4)==0x4){
		    		 //important target found
		    		 if(((t[3] & 0x2)==0x2) || ((t[3] & 0x1)==0x1)){
		    			 //yes target found
		    			 if(this.yes_target==-1){
		    				 this.yes_target=i;
		    			 }
		    		 }else{
		    			 //no target found
		    			 if(this.no_target==-1){
		    				 this.no_target=i;
		    			 }
		    		 }
		    	 }
		     }
		     
		}catch(Exception e){
				// Any NumberFormatException or index error from parse_line also ends up here,
				// leaving the rest of the file unread.
				log.err("[error] File input error");
				log.err(e);
		}finally{
			try{ if(in!=null) in.close(); }catch(Exception e){}
		}
	}
	
	
	
	
	public void parse_line(int linecount, String line){
		// Here we should put in methods for parsing each line of the file according to the specified format.
		// It might be easier to write this to accept a line and the line number and then call the appropriate line parsers
		if(linecount==1){
			test_name=line;
		}else if(linecount==2){
			// Only the exact text "1" counts as a regular test; anything else, including " 1",
			// gives false.
			is_regular_test=line.equals("1");
		}else if(linecount==3){
			test_id=Integer.parseInt(line);
		}else if(linecount>=4 && linecount<=19){
			//target[i]
			String[] target_line=line.split("\\s");
			for(int i=0;i<NUM_TARGET_PARAMETERS;i++){
				targets[linecount-4][i]=Integer.parseInt(target_line[i]);
			}
		}else if(linecount>=20 && linecount<=24){
			//note, this supports up to 4 Q/start_Q for any length of target array
			if(linecount==24){
				//= number of Cubes
				end_test = Integer.parseInt(line);
			}else{
				//= start of each Q
				start_Q[linecount-20]=Integer.parseInt(line);
			}
		}else if(linecount==25){
			// = center_led_status
			center_led_status = Integer.parseInt(line);
		}else if(linecount==26){
			// = status_led_off
			status_led_off = line.equals("1");
		}else if(linecount==27){
			// = Anticipatory Time
			ant_time= Integer.parseInt(line);
		}else if(linecount==28){
			x= Double.parseDouble(line);
		}else if(linecount==29){
			y= Double.parseDouble(line);
		}else if(linecount==30){
			z= Double.parseDouble(line);
		}else if(linecount>=32){
			//test_seq[]
			if(line.equals("")){
				//eof
			}else{
				// A blank line is skipped and its slot stays -2, so a blank line inside the
				// sequence ends it when written back.
				test_seq[linecount-32]=Integer.parseInt(line);
			}
		}
	}
	
	public int write_test(){
		//0 = ok (File written)
		//1 = error, or the whole test sequence was written
		//10 = no filename
		
		//From QIK Test Editor Input specs:
		/*  
		 * Test Name (String, Maximum 50 Characters)
		 * Regular or Random Test? (uint8, “0” for Random, “1” for Regular)
		 * Test ID Number (uint16)
		 * * Target 1 (one row per target, 16 rows total)
		 * *
		 * * Start Q1 (uint16)
		 * * Start Q2
		 * * Start Q3
		 * * Start Q4
		 * * End condition (uint16, either “0” for now, or the number of Cubes used to end the test)
		 * * Center blinking (uint16)*
		 * * Lower LED On (uint8, either “0x0” for Off, or “0x1” for On)
		 * * Anticipatory Time (uint16)
		 * * x (decimal)
		 * * y (decimal)
		 * * z (decimal)

		 * * (Begin Sequence)
		 * * Target 0
		 * * Target 1
		 * * […]
		 */
		
		if(filename.equals("")){
			// The return codes are 0 when the -2 marker is reached, 1 when all 1791 entries were
			// written or an exception occurred, and 10 for an empty filename.
			return 10;
		}else{
			BufferedWriter buf = null;
			try{
				FileWriter out = new FileWriter(new File(filename));
				buf = new BufferedWriter(out);
				buf.write(test_name);
				buf.newLine();
				buf.write((is_regular_test)?("1"):("0"));
				buf.newLine();
				buf.write(Integer.toString(test_id));
				buf.newLine();
				// Tabs separate the values so parse_line's whitespace split reads them back.
				for(int i=0;i<NUM_TARGETS;i++){
					for(int j=0;j<NUM_TARGET_PARAMETERS-1;j++){
						buf.write(Integer.toString(targets[i][j])+"\t");
					}
					buf.write(Integer.toString(targets[i][3]));
					buf.newLine();
				}
				for(int i=0;i<NUM_TEST_PARTS;i++){
					buf.write(Integer.toString(start_Q[i]));
					buf.newLine();
				}
				buf.write(Integer.toString(end_test));
				buf.newLine();
				buf.write(Integer.toString(center_led_status));
				buf.newLine();
				buf.write((status_led_off)?("1"):("0"));
				buf.newLine();
				buf.write(Integer.toString(ant_time));
				buf.newLine();
				buf.write(Double.toString(x));
				buf.newLine();
				buf.write(Double.toString(y));
				buf.newLine();
				buf.write(Double.toString(z));
				buf.newLine();
				buf.write("------ Test Sequence ------");
				buf.newLine();
				for(int i=0;i<MAX_LEN_TEST_SEQ;i++){
					if(test_seq[i]==-2){
						// The trailing empty line is harmless on reread because parse_line skips
						// empty lines.
						buf.newLine();
						buf.close();
						return 0;
					}else{
						buf.write(Integer.toString(test_seq[i]));
						buf.newLine();
					}
				}
				
				buf.close();
				return 1;
			}catch(Exception e){
				log.err("[error] File output error");
				log.err(e);
			}finally{
				try{ if(buf!=null) buf.close(); }catch(Exception e){}
			}
		}
		return 1; 
	}
	public int debug_print_test(){
		// Prints nothing and returns 1 unless the last read succeeded.
		if(!test_ready()){
			return 1;
		}else{
			System.out.println("Test Name: " + test_name + "\nRegular Test? " + is_regular_test + "\nTest ID: " + test_id +
				 "\nStart Q1: " + start_Q[0] +  "\nStart Q2: " +start_Q[1] +  "\nStart Q3: " +start_Q[2] +  "\nStart Q4: " +start_Q[3] 
				 + "\nEnd Test: " + end_test + "\nCenter LED status: " + center_led_status + "\nStatus LED off? " + status_led_off + "\nAnticipatory Time: " + ant_time +
				 "\nx: " + x + "\ny: " + y + "\nz: " + z + "\n");
			System.out.println("Targets: ");
			for(int i=0;i<NUM_TARGETS;i++){
				for(int j=0;j<NUM_TARGET_PARAMETERS;j++){
					System.out.print(targets[i][j] + " ");
				}
				System.out.println();
			}
			// Shows only the first 20 entries, including any -2 markers when the sequence is
			// shorter.
			for(int i=0;i<20;i++){
				System.out.println(test_seq[i]);
			}
			return 0;
		}
	}
	
	public String get_test_name(){
		return test_name;
	}
	public boolean get_is_regular_test(){
		return is_regular_test;
	}
	public int get_test_id(){
		return test_id;
	}
	/**
	 * Returns the live array, so changes by the caller alter what write_test later writes.
	 */
	public int[][] get_targets(){
		return targets;
	}
	public int[] get_start_Q(){
		return start_Q;
	}
	public int get_end_test(){
		return end_test;
	}
	public int get_center_led_status(){
		return center_led_status;
	}
	public boolean get_status_led_off(){
		return status_led_off;
	}
	public int get_ant_time(){
		return ant_time;
	}
	public Double get_x(){
		return x;
	}
	public Double get_y(){
		return y;
	}
	public Double get_z(){
		return z;
	}
	public int[] get_test_seq(){
		return test_seq;
	}
	
	public static void main(String[] args){
	}
}
