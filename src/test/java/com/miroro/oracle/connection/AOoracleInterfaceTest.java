/*
 * Runs each command of AOoracleInterface.main end to end against a live database and checks either
 * the printed output or the rows the command leaves behind. The putCapability and putFile helpers
 * seed assort_capability and assort_capability_file through one shared connection, committing each
 * statement before the command runs. run captures standard output around the call to main. status
 * re-reads a row once the command is done.
 */
package com.miroro.oracle.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts each command through AOoracleInterface.main against the MariaDB stand-in that .ci/run
 * loads; the surefire settings in pom.xml point the connection and capability.file at it.
 */
public class AOoracleInterfaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every helper. update commits after each statement, so seeded rows are committed
	 * before main runs.
	 */
	private final Connection db = new OracleBlobConsumer().createConnection();

	@Test
	public void setstatusSetsTheStatusOfTheMatchingRow() throws Exception {
		// Capability code 4 with status 2. The retrieve test shows code 4 printed as 4~loyalty~,
		// so this row matches the loyalty argument and its status becomes 4.
		putCapability(900, 9001, 4, 2);
		run("setstatus", "loyalty", "9001", "4");
		assertEquals(4, status(9001));
	}

	@Test
	public void setstatusLeavesTheRowWhenTheCapabilityDoesNotMatch() throws Exception {
		putCapability(900, 9002, 4, 2);
		// cdt does not name capability code 4, so the status stays 2. An unrecognized name is
		// reported and changes nothing.
		run("setstatus", "cdt", "9002", "4");
		assertEquals(2, status(9002));
		assertTrue(run("setstatus", "bogus", "9002", "4").contains("Unknown Capability."));
		assertEquals(2, status(9002));
	}

	@Test
	public void insertfilesStoresTheCapabilityFileUnderEachFileTypeAndNothingForAnUnknownCapability() throws Exception {
		byte[] expected = Files.readAllBytes(Paths.get(System.getProperty("capability.file")));
		// Each case pairs a capability name with the file_type_code list expected after
		// insertfiles, in ascending order because the query sorts by type. bogus expects an empty
		// list.
		Object[][] cases = { { "diag", "[101]" }, { "cdt", "[200, 201, 202]" }, { "clustering", "[301, 302]" },
				{ "loyalty", "[402]" }, { "sub", "[501]" }, { "bogus", "[]" } };
		for (Object[] c : cases) {
			// Clears the previous case's rows so each case sees only its own inserts.
			update("delete from assort_capability_file where assort_capability_id = ?", 9010);
			run("insertfiles", (String) c[0], "9010");
			PreparedStatement ps = db.prepareStatement(
					"select file_type_code, file_img from assort_capability_file where assort_capability_id = ? order by file_type_code");
			ps.setInt(1, 9010);
			ResultSet rs = ps.executeQuery();
			List<Integer> types = new ArrayList<Integer>();
			while (rs.next()) {
				types.add(rs.getInt(1));
				// Every stored row must hold the whole capability file, byte for byte.
				assertArrayEquals((String) c[0], expected, rs.getBytes(2));
			}
			assertEquals((String) c[0], c[1], types.toString());
		}
	}

	@Test
	public void retrievePrintsTheLookupTablesAndTheAssortmentsFiles() throws Exception {
		putCapability(901, 9021, 1, 3);
		putFile(9021, 101, new byte[] { 1 });
		putCapability(902, 9022, 5, 3);
		putFile(9022, 501, new byte[] { 2 });
		// Only assortment 901 is requested, so capability 9022 under assortment 902 must not
		// appear. Lookup tables print as id~name~ entries.
		String out = run("retrieve", "901");
		assertTrue(out.contains("4~loyalty~"));
		assertTrue(out.contains("2~Waiting~"));
		assertTrue(out.contains("assortId:901~capId:9021~capCode:1~capSatusCode:3~fileType:101"));
		assertFalse(out.contains("assortId:902"));
	}

	@Test
	public void retrieveblobWritesTheStoredBytesToTheFile() throws Exception {
		// Holds 2500 bytes cycling through all byte values, so index 256 wraps to 0. A truncated
		// or shifted copy fails the comparison.
		byte[] blob = new byte[2500];
		for (int i = 0; i < blob.length; i++) {
			blob[i] = (byte) i;
		}
		putFile(9031, 402, blob);
		File out = new File(tmp.getRoot(), "out.bin");
		run("retrieveblob", "9031", "402", out.getPath());
		assertArrayEquals(blob, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void usageForNoOrEmptyCommandAndTheCommandListForAnUnknownOne() {
		assertTrue(run().contains("Usage:"));
		assertTrue(run("").contains("Usage:"));
		assertTrue(run("frobnicate").contains("[setstatus, insertfiles, retrieve, retrieveblob]"));
	}

	private String run(String... args) {
		// The original stream is restored in finally, so an exception from main does not leave
		// later output going into this buffer.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			AOoracleInterface.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	private void putCapability(int assortmentId, int assortCapabilityId, int capabilityCode, int statusCode) throws Exception {
		// Deleting before inserting lets the same ids be seeded again on every run.
		update("delete from assort_capability where assort_capability_id = ?", assortCapabilityId);
		update("insert into assort_capability values (?, ?, ?, ?)", assortmentId, assortCapabilityId, capabilityCode, statusCode);
	}

	private void putFile(int assortCapabilityId, int fileType, byte[] img) throws Exception {
		update("delete from assort_capability_file where assort_capability_id = ?", assortCapabilityId);
		update("insert into assort_capability_file (assort_capability_id, file_type_code, file_img) values (?, ?, ?)",
				assortCapabilityId, fileType, img);
	}

	private void update(String sql, Object... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC parameters are 1-based, so value i binds to slot i + 1.
			ps.setObject(i + 1, values[i]);
		}
		ps.executeUpdate();
		db.commit();
	}

	private int status(int assortCapabilityId) throws Exception {
		db.commit(); // ends the read snapshot, so the next select sees the command's commit
		PreparedStatement ps = db.prepareStatement("select capability_status_code from assort_capability where assort_capability_id = ?");
		ps.setInt(1, assortCapabilityId);
		ResultSet rs = ps.executeQuery();
		// The result of next() is ignored, so the row is assumed to exist.
		rs.next();
		return rs.getInt(1);
	}
}
