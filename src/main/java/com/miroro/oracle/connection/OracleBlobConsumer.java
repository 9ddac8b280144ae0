/*
 * JDBC helper that builds a DBCP data source with auto-commit turned off, hands out connections,
 * and runs inserts, an update and queries against the assortment capability tables. Callers get a
 * Connection from createConnection() and pass it into each operation. Because auto-commit is off,
 * every write commits explicitly. Query results are printed to standard output as columns joined
 * by "~". BLOB columns are filled by streaming a file's bytes and read back by copying the stream
 * to a file.
 */
package com.miroro.oracle.connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class OracleBlobConsumer {

	/**
	 * The driver and URL can be overridden with the system properties oracle.driver and
	 * oracle.url. Any failure is printed and the method returns null, so callers receive null
	 * rather than an exception.
	 */
	public Connection createConnection(){
		DataSource dataSource = null;
		Connection connection = null;
		try{
			String driver = System.getProperty("oracle.driver", "oracle.jdbc.driver.OracleDriver");
			String url = System.getProperty("oracle.url", "jdbc:oracle:thin:@dbhost.example:1526:asdcrt");		
			String username = "assortment_analysis";
			String password = "CHANGE_ME";
			
			// If the driver class fails to load, createDataSource returns null, and the overload
			// below catches the resulting failure and returns null as well.
			dataSource = createDataSource(driver, url, username, password);
			connection = createConnection(dataSource);		
		}catch(Exception ex){
			System.out.println("An error occured while trying to create the database connection."+ex);
		}
		return connection;
	}
	
	public void createBlobTable() {
		System.out.println("create blob table");
	}
	
	public DataSource createDataSource(String driver, String url, String username, String password) {
		BasicDataSource ds = null;
		try{
			// Loading the class here makes a missing driver fail at once with
			// ClassNotFoundException, before any pool is configured.
			Class.forName(driver); // register driver with DriverManager
			ds = new BasicDataSource();
			ds.setDriverClassName(driver);
			ds.setUrl(url);
			ds.setUsername(username);
			ds.setPassword(password);
			// With auto-commit off, nothing written through these connections persists until a
			// commit.
			ds.setDefaultAutoCommit(false);
		}catch(Exception ex){
			System.out.println("An error occured while trying to create the datasource."+ex);			
		}
		return ds;
	}
	
	public Connection createConnection(DataSource dataSource){
		Connection connection = null;
		try{
			// Spring's DataSourceUtils returns the connection bound to the current transaction if
			// one exists; otherwise it takes one from the data source.
			connection = DataSourceUtils.doGetConnection(dataSource);
		}
		catch(Exception ex){
			System.out.println("An error occured while trying to create a connection."+ex);
		}
		return connection;
	}
	
	/**
	 * Inserts one fixed row, id 44 plus a file's bytes, and commits. The length is cast to int, so
	 * a file over Integer.MAX_VALUE bytes would pass a wrong length.
	 */
	public void insertBlob2(Connection myconn){
		try {
			PreparedStatement pstmt = myconn.prepareStatement("insert into CMTETL.BLOB_TBL (id, name, anything) values (?, ?, ?)");
			
			File blobFile = new File("/Users/jdoe/tmp/samplelogo.jpg");
	        InputStream in = new FileInputStream(blobFile);
	
			pstmt.setInt(1, 44);
			pstmt.setString(2, "Sample Co");
			pstmt.setBinaryStream(3, in, (int)blobFile.length());
			
			pstmt.executeUpdate();
	
			myconn.commit();
			
		} catch (Exception e) {
		    e.printStackTrace();
		}	
	}
	
	/**
	 * Same kind of fixed insert, but it commits by executing the SQL statement COMMIT WORK rather
	 * than calling Connection.commit().
	 */
	public void insertBlob(Connection myconn){
		PreparedStatement pstmt = null;

		try {
		
		   pstmt = myconn.prepareStatement( "INSERT INTO asdtst.BLOB_TBL VALUES (?,?,?)" );
		
		   pstmt.setInt( 1, 102 );
		   pstmt.setString( 2, "Sample" );

		   File fBlob = new File("/Users/jdoe/tmp/test.pdf");
		
		   FileInputStream is = null;
		   is = new FileInputStream(fBlob);
		   pstmt.setBinaryStream( 3, is, (int)fBlob.length() );
		
		   pstmt.execute();
		
		   // Commit transaction
		   pstmt.execute( "COMMIT WORK" );
		
		} catch (Exception e) {
		   e.printStackTrace();
		}
	}
	
	/**
	 * The query is an inner join, so an assortment whose capabilities have no file rows prints no
	 * result lines at all.
	 */
	public void retrieveAssortmentIdInfo(Connection myconn, int assortmentId) throws Exception{
		getCapTxt(myconn);
		getCapStatTxt(myconn);
		PreparedStatement ps = myconn.prepareStatement("select ac.assortment_id, ac.assort_capability_id, ac.capability_code, ac.capability_status_code, acf.file_type_code " 
		+"from assort_capability ac, assort_capability_file acf where ac.ASSORT_CAPABILITY_ID = acf.assort_capability_id and ac.assortment_id = ?");
		ps.setInt(1, assortmentId);
		ps.execute();
		// getMaxRows is 0 when no limit is set. getFetchSize is the driver's fetch hint, not a row
		// count. getRow is 0 before the first next().
		System.out.println("max row:"+ps.getMaxRows());
		
		ResultSet rs = ps.getResultSet();

		System.out.println("result set size:"+rs.getFetchSize());
		System.out.println("row num:"+rs.getRow());
		displayResults(rs);
		rs.close();
		ps.close();
	}
	
	/**
	 * Prints the first three columns of each row; a table with fewer than three columns makes
	 * getString(3) throw SQLException.
	 */
	public void getCapTxt(Connection myconn) throws Exception{
		PreparedStatement ps = myconn.prepareStatement("select * from capability_txt");
		ps.execute();
		ResultSet rs = ps.getResultSet();
		System.out.println("--------------------------------------");
		System.out.println("select * from capability_txt");
		while (rs.next()) {
			System.out.println(rs.getString(1)+"~"+rs.getString(2)+"~"+rs.getString(3));

		}
		System.out.println("--------------------------------------");
		rs.close();
		ps.close();
	}
	
	public void getCapStatTxt(Connection myconn) throws Exception{
		PreparedStatement ps = myconn.prepareStatement("select * from capability_status_txt");
		ps.execute();
		ResultSet rs = ps.getResultSet();
		System.out.println("--------------------------------------");
		System.out.println("select * from capability_status_txt");
		while (rs.next()) {
			System.out.println(rs.getString(1)+"~"+rs.getString(2)+"~"+rs.getString(3));

		}
		System.out.println("--------------------------------------");
		rs.close();
		ps.close();
	}
	
	/**
	 * The columns are read in the order of the select list in retrieveAssortmentIdInfo.
	 */
	private void displayResults(ResultSet rs) throws Exception{
		while (rs.next()) {
			System.out.println("assortId:"+rs.getString(1)+"~"
								+"capId:"+rs.getString(2)+"~"
								+"capCode:"+rs.getString(3)+"~"
								+"capSatusCode:"+rs.getString(4)+"~"
								+"fileType:"+rs.getString(5));

		}
	}
	
	/**
	 * rownum < 4 limits the result to three rows. Only the first is visited, so the printed row
	 * number is 1 when any row exists.
	 */
	public void querySomething(Connection myconn){
		try {
			PreparedStatement ps = myconn.prepareStatement("select * from CMTETL.CALENDAR_DIM where rownum < 4");
			ps.execute();
			
			System.out.println("max row:"+ps.getMaxRows());
			
			ResultSet rs = ps.getResultSet();

			System.out.println("result set size:"+rs.getFetchSize());
			rs.next();
			System.out.println("row num:"+rs.getRow());
			System.out.println(myconn.isReadOnly());
		} catch (SQLException e) {
			e.printStackTrace();
		}
			
		
	}
	
	/***fileType
	 DIAG–FileType(101) 
	 CDT–FileType(200-202) 
	 Cluster–FileType(301-302) 
	 Loyalty–FileType(402) 
	 Substitutions-FileType(501)*/
	public void insertCapabilityFiles(Connection myconn, String capability, int capability_id){
		try {
			Date date = new Date();
			// One timestamp is shared by the create and last-change columns of every row this call
			// inserts.
			Timestamp myts = new Timestamp(date.getTime());
			String capabilityFile = System.getProperty("capability.file", "/Users/jdoe/git/wmgit/aofiles/yulesq.csv");
	
			if(capability.equalsIgnoreCase("diag")){
				System.out.println("modifying diagnostics");
				PreparedStatement pstmt = null;
				File blobFile = new File(capabilityFile);
		        InputStream in = new FileInputStream(blobFile);
		        
				pstmt = myconn.prepareStatement("insert into ASSORTMENT_ANALYSIS.assort_capability_file (ASSORT_CAPABILITY_ID, FILE_TYPE_CODE, FILE_IMG,CREATE_TS,CREATE_USERID,LAST_CHANGE_TS,LAST_CHANGE_USERID) values (?, ?, ?,?,?,?,?)");			
				int fileTypeCode = 101;
				
				pstmt.setInt(1, capability_id);
				pstmt.setInt(2, fileTypeCode);
				pstmt.setBinaryStream(3, in, (int)blobFile.length());
				pstmt.setTimestamp(4, myts);
				pstmt.setString(5,"jdoe");
				pstmt.setTimestamp(6, myts);
				pstmt.setString(7,"jdoe");
				pstmt.execute();
				// Both the COMMIT WORK statement and Connection.commit() run before the stream and
				// statement are closed.
				pstmt.execute( "COMMIT WORK" );	
				myconn.commit();
				in.close();
				pstmt.close();
			}
			else if(capability.equalsIgnoreCase("cdt")){
				System.out.println("modifying cdt");
				PreparedStatement pstmt = null;
				int fileTypeCode = 200;
				
				// Three passes give codes 200, 201 and 202. The file is reopened each time because
				// the previous pass consumed its stream. Each row commits separately, so a failure
				// on the third pass leaves the first two stored.
				for(int i=0; i<3; i++){
					pstmt = myconn.prepareStatement("insert into ASSORTMENT_ANALYSIS.assort_capability_file (ASSORT_CAPABILITY_ID, FILE_TYPE_CODE, FILE_IMG,CREATE_TS,CREATE_USERID,LAST_CHANGE_TS,LAST_CHANGE_USERID) values (?, ?, ?,?,?,?,?)");			
					
					File blobFile = new File(capabilityFile);
			        InputStream in = new FileInputStream(blobFile);
					pstmt.setInt(1, capability_id);
					pstmt.setInt(2, fileTypeCode);
					pstmt.setBinaryStream(3, in, (int)blobFile.length());
					pstmt.setTimestamp(4, myts);
					pstmt.setString(5,"jdoe");
					pstmt.setTimestamp(6, myts);
					pstmt.setString(7,"jdoe");
					pstmt.execute();	
					pstmt.execute( "COMMIT WORK" );	
					myconn.commit();
					in.close();
					pstmt.close();
					fileTypeCode++;
				}
				
			}
			else if(capability.equalsIgnoreCase("loyalty")){
				System.out.println("modifying loyalty");
				PreparedStatement pstmt = null;
				File blobFile = new File(capabilityFile);
		        InputStream in = new FileInputStream(blobFile);
		        
				pstmt = myconn.prepareStatement("insert into ASSORTMENT_ANALYSIS.assort_capability_file (ASSORT_CAPABILITY_ID, FILE_TYPE_CODE, FILE_IMG,CREATE_TS,CREATE_USERID,LAST_CHANGE_TS,LAST_CHANGE_USERID) values (?, ?, ?,?,?,?,?)");			
				int fileTypeCode = 402;
				
				pstmt.setInt(1, capability_id);
				pstmt.setInt(2, fileTypeCode);
				pstmt.setBinaryStream(3, in, (int)blobFile.length());
				pstmt.setTimestamp(4, myts);
				pstmt.setString(5,"jdoe");
				pstmt.setTimestamp(6, myts);
				pstmt.setString(7,"jdoe");
				pstmt.execute();
				pstmt.execute( "COMMIT WORK" );	
				myconn.commit();
				in.close();
				pstmt.close();
				fileTypeCode++;
				
			}
			else if(capability.equalsIgnoreCase("clustering")){
				System.out.println("modifying clustering");
				PreparedStatement pstmt = null;
				int fileTypeCode = 301;
				
				// Two passes give codes 301 and 302, with the same per-row reopen and commit as
				// the cdt loop.
				for(int i=0; i<2; i++){
					pstmt = myconn.prepareStatement("insert into ASSORTMENT_ANALYSIS.assort_capability_file (ASSORT_CAPABILITY_ID, FILE_TYPE_CODE, FILE_IMG,CREATE_TS,CREATE_USERID,LAST_CHANGE_TS,LAST_CHANGE_USERID) values (?, ?, ?,?,?,?,?)");			
					
					File blobFile = new File(capabilityFile);
			        InputStream in = new FileInputStream(blobFile);
					pstmt.setInt(1, capability_id);
					pstmt.setInt(2, fileTypeCode);
					pstmt.setBinaryStream(3, in, (int)blobFile.length());
					pstmt.setTimestamp(4, myts);
					pstmt.setString(5,"jdoe");
					pstmt.setTimestamp(6, myts);
					pstmt.setString(7,"jdoe");
					pstmt.execute();	
					pstmt.execute( "COMMIT WORK" );	
					myconn.commit();
					in.close();
					pstmt.close();
					fileTypeCode++;
				}
			}
			else if(capability.equalsIgnoreCase("sub")){
				System.out.println("modifying sub");
				PreparedStatement pstmt = myconn.prepareStatement("insert into ASSORTMENT_ANALYSIS.assort_capability_file (ASSORT_CAPABILITY_ID, FILE_TYPE_CODE, FILE_IMG,CREATE_TS,CREATE_USERID,LAST_CHANGE_TS,LAST_CHANGE_USERID) values (?, ?, ?,?,?,?,?)");			
				File blobFile = new File(capabilityFile);
		        InputStream in = new FileInputStream(blobFile);
				int fileTypeCode = 501;
				
				pstmt.setInt(1, capability_id);
				pstmt.setInt(2, fileTypeCode);
				pstmt.setBinaryStream(3, in, (int)blobFile.length());
				pstmt.setTimestamp(4, myts);
				pstmt.setString(5,"jdoe");
				pstmt.setTimestamp(6, myts);
				pstmt.setString(7,"jdoe");
				pstmt.execute();
				pstmt.execute( "COMMIT WORK" );	
				myconn.commit();
				in.close();
				pstmt.close();
			}
			else{
				System.out.println("Unknown Capability. Valid ones are: diag, cdt, clustering, loyalty, sub");
			}
		}
		catch (Exception e) {
			// A missing file or an SQL error is printed and swallowed here; rows committed before
			// the failure remain.
			e.printStackTrace();
		}	
	}
	
	/**
	 * Unlike the insert method, exceptions propagate to the caller. An update matching no rows is
	 * not reported.
	 */
	public void setCapabilityStatus(Connection myconn, int capability_code, int assort_capability_id, int capability_status_code) throws Exception{
		System.out.println("setting capability status");
		PreparedStatement pstmt = null;
		//assort_capability table ps
		pstmt = myconn.prepareStatement("update ASSORTMENT_ANALYSIS.assort_capability set capability_status_code = ? where capability_code = ? and assort_capability_id = ?");			
		/*
		capability code
		DIAG–1
		CDT–2
		Cluster–3
		Loyalty–4
		Substitutions-5*/
		 

		pstmt.setInt(1, capability_status_code);
		pstmt.setInt(2, capability_code);
		pstmt.setInt(3, assort_capability_id);
		pstmt.execute();
		// Both the SQL commit and Connection.commit() run, matching the insert paths.
		pstmt.execute( "COMMIT WORK" );	
		myconn.commit();
		pstmt.close();
	}
	
	/**
	 * Each matching row's BLOB is copied to the same fileName, so with several rows the last one
	 * wins. With no rows, no file is created.
	 */
	public void retrieveBlob(Connection myconn, int assortId, int fileType, String fileName){
		try (Statement stmt = myconn.createStatement()) {
		    // Both values are ints concatenated into the query text, so each condition compares a
		    // column with a numeric literal.
		    ResultSet rs = stmt.executeQuery("SELECT file_img FROM ASSORTMENT_ANALYSIS.assort_capability_file where ASSORT_CAPABILITY_ID = "+assortId +" and file_type_code = "+fileType);

		    while(rs.next()) {
		    	InputStream blobStream = rs.getBinaryStream(1);
		        OutputStream out = new FileOutputStream(fileName);
	
		        // Copies in 1024-byte chunks. For example, a 2500-byte BLOB is read as 1024, 1024
		        // and 452 bytes, then read returns -1.
		        byte[] buffer = new byte[1024];
		        int bytesRead = 0;
		        // Try-with-resources on the existing variables closes both streams even when a
		        // read or write throws.
		        try (blobStream; out) {
		            while((bytesRead=blobStream.read(buffer)) != -1) {
		                out.write(buffer, 0, bytesRead);
		            }
		        }
	
		    }
		    // The outer try-with-resources also closes the statement, which closes this result set
		    // if the loop throws.
		    rs.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
	}

}
