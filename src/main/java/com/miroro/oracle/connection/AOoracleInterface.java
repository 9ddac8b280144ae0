/*
 * Command-line entry point that reads an action from the first argument and runs one database
 * operation through OracleBlobConsumer. Each action takes the remaining arguments by position,
 * parses the numeric ones with Integer.parseInt and makes a new OracleBlobConsumer with its own
 * connection before making one call. Every action runs inside the single try in main. A missing
 * argument, a non-numeric value or a database error is printed as a stack trace, and main then
 * returns normally.
 */
package com.miroro.oracle.connection;

import java.sql.Connection;

public class AOoracleInterface 
{
    public static void main( String[] aargs )
    {
    	try {
    		// The arguments are echoed before any parsing, so the output shows the input even when
    		// parsing fails later.
    		System.out.println("Starting oracle status setter with these arguments");
    		for(String arg : aargs){
    			System.out.println(arg);
    		}
    		AOoracleInterface main = new AOoracleInterface();
    		
    		// No arguments at all, or an empty first argument, print usage.
    		if(aargs.length==0 || aargs[0].equalsIgnoreCase("")){
    			main.displayUsage();
    		}
    		else if(aargs[0].equalsIgnoreCase("setstatus")){
	    		// The action "setstatus" needs three more arguments: capability name, assort
	    		// capability id and status code. For example, "setstatus loyalty 217 4" gives code
	    		// 4, id 217 and status 4.
	    		String capability = aargs[1];
	    		//translate capability code. ie, diag is 1, cdt is 2
	    		
	    		int capability_code = main.getCapabilityCode(capability);
	    		int assort_capability_id = Integer.parseInt(aargs[2]);
	    		int capability_status_code = Integer.parseInt(aargs[3]);
	    		// If the name is unknown, getCapabilityCode has already printed usage and returned
	    		// 0, and this call still runs with code 0.
	    		main.setCapabilityStatus(capability_code,assort_capability_id,capability_status_code);
    		}
    		else if(aargs[0].equalsIgnoreCase("insertfiles")){
    			// The action "insertfiles" passes the name and id through unchanged;
    			// OracleBlobConsumer chooses the file type codes.
    			String capability = aargs[1];
    			int capability_id = Integer.parseInt(aargs[2]);
    			main.insertCapabilityFiles(capability, capability_id);
    		}
    		else if(aargs[0].equalsIgnoreCase("retrieve")){
    			// The action "retrieve" takes an assortment id and prints two lookup tables, then
    			// the capability and file rows for that assortment.
    			int assortId = Integer.parseInt(aargs[1]);
    			OracleBlobConsumer blobConsumer = new OracleBlobConsumer();
    	 		Connection myconn = blobConsumer.createConnection();
    			blobConsumer.retrieveAssortmentIdInfo(myconn,assortId);
    		}
    		else if(aargs[0].equalsIgnoreCase("retrieveblob")){
    			// The action "retrieveblob" takes an assort capability id, a file type code and an
    			// output path, and writes the stored bytes to that path.
    			int assortid = Integer.parseInt(aargs[1]);
    			int filecode = Integer.parseInt(aargs[2]);
    			String outputfile = aargs[3];
    			
    			OracleBlobConsumer blobConsumer = new OracleBlobConsumer();
    	 		Connection myconn = blobConsumer.createConnection();
    			blobConsumer.retrieveBlob(myconn,assortid, filecode, outputfile);
    		}
    		else{
    			System.out.println("First argument is one of these: [setstatus, insertfiles, retrieve, retrieveblob]");
    		}
    	}
    	
    	catch(Exception e){
    		// This is also where an ArrayIndexOutOfBoundsException from too few arguments ends up.
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Matches the name case-insensitively to 1 through 5. Any other name prints usage and returns
     * 0 instead of throwing.
     */
    private int getCapabilityCode(String capability) throws Exception{
    	//diag(1), cdt(2), clustering(3), loyalty(4), sub(5)
    	if(capability.equalsIgnoreCase("diag")){
    		return 1;
    	}
    	else if(capability.equalsIgnoreCase("cdt")){
    		return 2;
    	}
    	else if(capability.equalsIgnoreCase("clustering")){
    		return 3;
    	}
    	else if(capability.equalsIgnoreCase("loyalty")){
    		return 4;
    	}
    	else if(capability.equalsIgnoreCase("sub")){
    		return 5;
    	}
    	else{
    		displayUsage();
    	}
    	return 0;
    }
    
    /**
     * The same text is printed from main, getCapabilityCode and insertCapabilityFiles, whatever
     * the cause.
     */
    private void displayUsage(){
		System.out.println("Unknown Capability.  Valid ones are: diag, cdt, clustering, loyalty, sub");
		System.out.println("Usage: (todo, capability_text, capability_id, optional:capability_status), ie, loyalty 217 optional:4");
		System.out.println("Status: 1-Error, 2-Waiting, 3-Active, 4-Done");
    }
    
    /***fileType
    DIAG–FileType(101) 
    CDT–FileType(200-202) 
    Cluster–FileType(301-302) 
    Loyalty–FileType(402) 
    Substitutions-FileType(501)*/
    private void insertCapabilityFiles(String capability, int capability_id) throws Exception{
    	// The connection is opened before the name is checked, so an unknown capability still
    	// opens one. Every known branch makes the same call.
    	OracleBlobConsumer blobConsumer = new OracleBlobConsumer();
 		Connection myconn = blobConsumer.createConnection();
		if(capability.equalsIgnoreCase("diag")){
			//insert 1 file
			blobConsumer.insertCapabilityFiles(myconn,capability, capability_id);
		}
		else if(capability.equalsIgnoreCase("cdt")){
			//insert 3 files
			blobConsumer.insertCapabilityFiles(myconn,capability, capability_id);
		}
		else if(capability.equalsIgnoreCase("clustering")){
			//insert 2 files
			blobConsumer.insertCapabilityFiles(myconn,capability, capability_id);
		}
		else if(capability.equalsIgnoreCase("loyalty")){
			//insert 1 file
			blobConsumer.insertCapabilityFiles(myconn,capability, capability_id);
		}
		else if(capability.equalsIgnoreCase("sub")){
			blobConsumer.insertCapabilityFiles(myconn,capability, capability_id);
		}
		else{
			displayUsage();
		}
    }
    
    private void setCapabilityStatus(int capability_code, int assort_capability_id, int capability_status_code) throws Exception{
    	// Each status change uses a fresh connection. OracleBlobConsumer commits the update
    	// itself.
    	OracleBlobConsumer blobConsumer = new OracleBlobConsumer();
 		Connection myconn = blobConsumer.createConnection();
 		blobConsumer.setCapabilityStatus(myconn, capability_code, assort_capability_id, capability_status_code);    	
    }
}
