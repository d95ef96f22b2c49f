/*
 * Tests ProfileConfig and ClientMain by opening a loopback ServerSocket for each test, writing a
 * four-line config that points the client at it, and checking the CRLF-separated, comma-terminated
 * lines the client sends. Most tests create the client with createInstance, call audit methods,
 * then call shutdown, and only after that accept the connection and read it to end of stream. The
 * fields server, outDir and sleepMillis are set before each test and are read by writeConfig, so
 * any change to them must happen before the config is written.
 */
package trace.profiler.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfileConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private ServerSocket server;
	private File outDir;
	/**
	 * Written as the fourth config line; the timing test raises it to 300 before connecting.
	 */
	private long sleepMillis = 1;
	
	@Before
	public void listen() throws Exception
	{
		// Port 0 picks a free port for each test, which writeConfig passes on through
		// getLocalPort; the backlog of 1 holds the one client connection until accept runs.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Not created here; the ClientMain test checks that it exists as a directory afterwards.
		outDir = new File(tmp.getRoot(), "out");
	}
	
	@After
	public void close() throws Exception
	{
		server.close();
	}
	
/*************************************** HELPERS *****************************************/
	
	private File writeConfig(File file, int engagement) throws Exception
	{
		try(FileWriter w = new FileWriter(file))
		{
			// Config lines in order: engagement, output directory, server port, sleep millis.
			w.write(engagement + "\n" + outDir.getPath() + "\n" + server.getLocalPort() + "\n" + sleepMillis + "\n");
		}
		return file;
	}
	
	//all messages the client sends until it closes the connection, CRLF-terminated
	private List<String> receive() throws Exception
	{
		try(Socket client = server.accept())
		{
			client.setSoTimeout(5000);
			Reader in = new InputStreamReader(client.getInputStream(), "UTF-8");
			StringBuilder all = new StringBuilder();
			char[] chunk = new char[1024];
			// Reads until the client closes the stream; the 5000 ms timeout bounds each read so a
			// client that never closes fails the test instead of hanging.
			for(int n; (n = in.read(chunk)) != -1;){all.append(chunk, 0, n);}
			String text = all.toString();
			// split drops the trailing empty string, so without this check a truncated last
			// message would pass.
			assertTrue(text, text.endsWith("\r\n"));
			return Arrays.asList(text.split("\r\n"));
		}
	}
	
	private ProfileConfig connect() throws Exception
	{
		// Engagement 3 is what messagesOf expects back as "2,3,".
		return ProfileConfig.createInstance(writeConfig(tmp.newFile(), 3).getPath());
	}
	
	//the messages between the config message and the shutdown message
	private List<String> messagesOf(ProfileConfig prof) throws Exception
	{
		// Shutdown must come first because receive returns only at end of stream.
		prof.shutdown();
		List<String> lines = receive();
		assertEquals("2,3," + outDir.getAbsolutePath() + ",", lines.get(0));
		assertEquals("1,", lines.get(lines.size() - 1));
		return lines.subList(1, lines.size() - 1);
	}
	
	private static Map<String,String> map(String ... keysAndValues)
	{
		Map<String,String> map = new HashMap<String,String>();
		// Takes keys and values in pairs; an odd count throws on the missing value, and a repeated
		// key keeps its last value.
		for(int i = 0; i < keysAndValues.length; i += 2){map.put(keysAndValues[i], keysAndValues[i + 1]);}
		return map;
	}
	
/***************************************** TESTS *****************************************/
	
	@Test
	public void clientMainSendsEachMessageInOrder() throws Exception
	{
		writeConfig(new File("/tmp/tracer.config"), 1);
		ClientMain.main(new String[0]);
		List<String> lines = receive();
		
		// Each entry is a regex: Pattern.quote keeps path characters literal and \d+ matches any
		// number field.
		String[] expected = {
			"2,1," + Pattern.quote(outDir.getAbsolutePath()) + ",",
			"15,kernelsyscall1,\\d+,", "16,kernelsyscall1,\\d+,", "13,syscall1,\\d+,", "14,syscall1,\\d+,",
			"18,newvertex,", "19,newedge,", "12,pid1,addr1,", "11,pid1,addr1,", "20,",
			"25,datum1,", "21,\\d+,", "22,\\d+,", "23,\\d+,", "24,\\d+,", "26,",
			"4,\\d+,", "5,\\d+,", "6,\\d+,", "7,\\d+,", "8,\\d+,", "9,\\d+,", "10,",
			"1,"};
		// Checking the count first keeps the loop in bounds and fails on extra lines.
		assertEquals(lines.toString(), expected.length, lines.size());
		for(int i = 0; i < expected.length; i++)
		{
			assertTrue(lines.get(i) + " !~ " + expected[i], lines.get(i).matches(expected[i]));
		}
		assertTrue(outDir.isDirectory());
	}
	
	@Test
	public void createInstanceRefusesBadEngagementAndMissingFile() throws Exception
	{
		for(String path : new String[]{writeConfig(tmp.newFile(), 0).getPath(), writeConfig(tmp.newFile(), 6).getPath(), new File(tmp.getRoot(), "missing").getPath()})
		{
			try
			{
				ProfileConfig.createInstance(path);
				// fail throws an AssertionError, which is not an Exception, so the empty catch
				// cannot swallow it.
				fail("accepted " + path);
			}
			catch(Exception expected){}
		}
	}
	
	@Test
	public void auditNewVertexCountsByType() throws Exception
	{
		ProfileConfig prof = connect();
		prof.auditNewVertex(map("type", "Artifact", "subtype", "file"));
		prof.auditNewVertex(map("type", "Artifact"));
		prof.auditNewVertex(map("type", "Process", "unit", "0"));
		prof.auditNewVertex(map("type", "Process"));
		prof.auditNewVertex(map("type", "Process", "unit", "2"));
		prof.auditNewVertex(map("type", "Agent"));
		prof.auditNewVertex(map("subtype", "file"));
		prof.auditNewVertex((Map<String,String>)null);
		// Eight calls yield seven lines, so one call sends nothing.
		assertEquals(Arrays.asList("18,file,", "18,null subtype,", "18,Process,", "18,Process,", "18,Unit,",
				"18,null vertex type,", "18,null vertex,"), messagesOf(prof));
	}
	
	@Test
	public void auditNewEdgePrefersOperationOverType() throws Exception
	{
		ProfileConfig prof = connect();
		prof.auditNewEdge(map("operation", "write", "type", "WasGeneratedBy"));
		prof.auditNewEdge(map("type", "Used"));
		prof.auditNewEdge(map("time", "1"));
		prof.auditNewEdge((Map<String,String>)null);
		assertEquals(Arrays.asList("19,write,", "19,Used,", "19,null edge type,", "19,null edge,"), messagesOf(prof));
	}
	
	@Test
	public void syscallEndExceptionsSendTheirOwnTypes() throws Exception
	{
		ProfileConfig prof = connect();
		prof.auditSyscallEndException("open");
		prof.auditKernelSyscallEndException("read");
		List<String> messages = messagesOf(prof);
		assertEquals(messages.toString(), 2, messages.size());
		assertTrue(messages.get(0), messages.get(0).matches("17,open,\\d+,"));
		assertTrue(messages.get(1), messages.get(1).matches("27,read,\\d+,"));
	}
	
	@Test
	public void sendsEveryBufferedMessageEachSleep() throws Exception
	{
		sleepMillis = 300;
		long start = System.currentTimeMillis();
		ProfileConfig prof = connect();
		// Ten messages plus the config line make the 11 lines read below; at one line per 300 ms
		// sleep they would take about 3300 ms, so finishing under 1500 ms shows buffered messages
		// go out together.
		for(int i = 0; i < 10; i++){prof.auditNewVertex("v" + i);}
		try(Socket client = server.accept())
		{
			client.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			for(int i = 0; i < 11; i++){in.readLine();}
			long millis = System.currentTimeMillis() - start;
			assertTrue(millis + " ms for 11 messages", millis < 1500);
		}
		prof.shutdown();
	}
	
}
