package trace.profiler.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProfileConfig
{
	private static final Logger logger = Logger.getLogger(ProfileConfig.class.getName());
	
	/**
	 * Always between 1 and 5, because createInstance rejects any other value.
	 */
	public final int engagement;
	public final int port;
	public final String outDirPath;
	
	private final Socket socket;
	private final PrintWriter writer;
	/**
	 * FIFO of formatted lines. Callers append to it and the sender thread polls from it, each
	 * while holding this list's monitor.
	 */
	private final LinkedList<String> buffer = new LinkedList<String>();
	/**
	 * Volatile so that the sender thread sees the flag when another thread sets it in shutdown().
	 */
	private volatile boolean shutdown = false;
	
	
	private ProfileConfig(int engagement, String outDirPath, int port, Socket socket, PrintWriter writer)
	{
		this.engagement = engagement;
		this.port = port;
		this.outDirPath = outDirPath;
		this.socket = socket;
		this.writer = writer;
	}
	
/*************************************** CONSTRUCTOR **************************************/
	
	
	public static ProfileConfig createInstance(String configPath) throws Exception
	{
		//read the config file
		BufferedReader br = null;	
		try
		{
			logger.log(Level.INFO, "Configfile: " + configPath);
			// The file is read as four lines in order: engagement, output directory, port, sleep
			// milliseconds. A missing or non-numeric line throws, and the exception is logged and
			// rethrown below.
			br = new BufferedReader(new FileReader(new File(configPath)));
			
			//engagement
			int engagement = Integer.parseInt(br.readLine());
			if(engagement < 1 || engagement > 5){throw new Exception("Invalid engagement number: " + engagement);}
			
			//dir path
			final File outDirFile = new File(br.readLine());
			// An existing path is accepted as is; mkdirs runs only when the path is absent, and a
			// false result is fatal.
			if(!outDirFile.exists() && !outDirFile.mkdirs()){throw new Exception("Failed to create dir at: " + outDirFile.getAbsolutePath());}
			
			//port
			final int port = Integer.parseInt(br.readLine());
		
			//sleep
			final long sleepMillis = Long.parseLong(br.readLine());
			
			//debug
			logger.log(Level.INFO, "CONFIG: e=" + engagement + ", dir=" + outDirFile + ", port=" + port + ", sleep=" + sleepMillis);
			
			//connect a socket
			final Socket socket = new Socket("127.0.0.1", port);
			// Autoflush is off, so the sender thread flushes after every line.
			final PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
			final ProfileConfig config = new ProfileConfig(engagement, outDirFile.getAbsolutePath(), port, socket, writer);
			
			//tx thread
			Thread thread = new Thread(new Runnable() { public void run()
			{
				// Each pass sleeps first, so a queued line waits up to sleepMillis before it is
				// sent. For example, with 1000 the config line goes out about a second after
				// start.
				while(!config.shutdown)
				{
					//1. sleep
					sleepSafe(sleepMillis);
					
					
					//2. get the buffered messages, one at a time
					String msg = null;
					// The lock is held only while polling, not while writing, so callers are not
					// blocked by socket output.
					synchronized(config.buffer){msg = config.buffer.pollFirst();}
					
					while(msg != null)
					{
						//3. TX it
						try
						{
							// Every message already ends with a comma, so the shutdown message
							// goes out as "1,\r\n".
							config.writer.print(msg + "\r\n");
							config.writer.flush();
						} 
						catch (Exception e)
						{
							logger.log(Level.SEVERE, "Failed to send message: " + msg, e);
						}
						synchronized(config.buffer){msg = config.buffer.pollFirst();}
					}
						
				}
				
				//drain
				synchronized(config.buffer)
				{
					// Runs once, after the loop sees the flag, and sends whatever is still queued
					// at that point.
					while(config.buffer.size() > 0)
					{
						String msg = config.buffer.pollFirst();
						if(msg != null)
						{
							try
							{
								config.writer.print(msg + "\r\n");
								config.writer.flush();
							} 
							catch (Exception e)
							{
								logger.log(Level.SEVERE, "Failed to send message: " + msg, e);
							}
						}
					}
				}
				
				// The writer is closed before the socket, and errors from either close are
				// ignored.
				try{config.writer.close();}catch(Exception e){}
				try{config.socket.close();}catch(Exception e){}
			}});
			// The thread inherits non-daemon status from the calling thread, so it keeps the JVM
			// alive until shutdown() ends its loop.
			thread.start();
			
			
			//send the initial message over the socket
			config.start();
			return config;
			
			
		}
		catch(Exception e1)
		{
			// Any failure, including the socket connect, is logged under this message and
			// rethrown; the reader is closed in finally.
			logger.log(Level.SEVERE, "Failed to read config file: " + configPath, e1);
			throw e1;
		}
		finally
		{
			//close the reader
			if(br != null){try{br.close();}catch(Exception e1){}}
		}
	}
	
	
/*************************************** HELPERS *****************************************/
	
	
	private static void sleepSafe(long millis)
	{
		// An interruption is swallowed, so the sender loop just carries on.
		try{Thread.sleep(millis);}catch(Exception e){}
	}
	
	private void bufferMessage(Object ... args)
	{
		//construct a message
		String msg = buildMessage(args);
		
		//toss it on the buffer
		synchronized(buffer){buffer.addLast(msg);}		
	}
	
	private String buildMessage(Object ... args)
	{
		//create the message
		String msg = "";
		for(Object arg : args)
		{
			// Each argument is appended through string concatenation with a trailing comma. For
			// example, (13, "open", 1700) gives "13,open,1700,", and a null argument gives
			// "null,".
			msg += arg + ",";
		}
		
		return msg;
	}
	
/************************************ PORT SPECIFIC ***********************************/
	
	private void start()
	{
		// Produces "2,<engagement>,<absolute dir>,", so the receiver gets the settings read from
		// the file.
		bufferMessage(MessageTypes.config, engagement, outDirPath);
	}
	
	public void shutdown()
	{
		// Queued before the flag is set, so the message is already in the list when the thread
		// sees the flag, and it is sent either by the loop or by the drain.
		bufferMessage(MessageTypes.shutdown);
		shutdown = true;
	}
	
	
/*********************************** AUDIT TRANSFORM ************************************/
	
	public void auditUnitMemoryRead(String pid, String address)
	{
		bufferMessage(MessageTypes.auditUnitMemoryRead, pid, address);
	}
	
	public void auditUnitMemoryWrite(String pid, String address)
	{
		bufferMessage(MessageTypes.auditUnitMemoryWrite, pid, address);
	}
	
	/**
	 * Start and end events carry System.currentTimeMillis(), so the difference between a matching
	 * pair is a wall-clock duration in milliseconds.
	 */
	public void auditSyscallStart(String syscallName)
	{
		bufferMessage(MessageTypes.auditSyscallStart, syscallName, System.currentTimeMillis());
	}
	
	public void auditSyscallEnd(String syscallName)
	{
		bufferMessage(MessageTypes.auditSyscallEnd, syscallName, System.currentTimeMillis());
	}
	
	public void auditSyscallEndException(String syscallName)
	{
		bufferMessage(MessageTypes.auditSyscallEndException, syscallName, System.currentTimeMillis());
	}
	
	public void auditKernelSyscallStart(String syscallName)
	{
		bufferMessage(MessageTypes.auditKernelSyscallStart, syscallName, System.currentTimeMillis());
	}
	
	public void auditKernelSyscallEnd(String syscallName)
	{
		bufferMessage(MessageTypes.auditKernelSyscallEnd, syscallName, System.currentTimeMillis());
	}
	
	public void auditKernelSyscallEndException(String syscallName)
	{
		bufferMessage(MessageTypes.auditKernelSyscallEndException, syscallName, System.currentTimeMillis());
	}
	
	public void auditNewVertex(String type)
	{
		bufferMessage(MessageTypes.auditNewVertex, type);
	}
	
	public void auditNewEdge(String type)
	{
		bufferMessage(MessageTypes.auditNewEdge, type);
	}
	
	/**
	 * Maps annotations to a vertex label: Artifact sends its subtype, or "null subtype" if it has
	 * none. Process sends "Process" when unit is absent or "0", and "Unit" otherwise. For example,
	 * {type=Process, unit=3} queues "18,Unit,".
	 */
	public void auditNewVertex(Map<String,String> annotations)
	{		
		//null check
		if(annotations != null)
		{
			String type = annotations.get("type");
			if(type != null)
			{			
				//switch
				switch(type)
				{
					case "Artifact":
						String subtype = annotations.get("subtype");
						if(subtype == null)
						{
							auditNewVertex("null subtype");
						}
						else
						{
							auditNewVertex(subtype);
						}
						break;
								
					case "Process":
						String unit = annotations.get("unit");
						if(unit == null)
						{
							auditNewVertex("Process");
						}
						else
						{
							switch(unit)
							{
								case "0":
									auditNewVertex("Process");
									break;
								default:
									auditNewVertex("Unit");
									break;
							}
						}
						break;
						
					default:
						//other vertex types are not counted
						break;
				}
				
			}
			else
			{
				auditNewVertex("null vertex type");
			}
		}
		else
		{
			auditNewVertex("null vertex");
		}	
	}
	
	/**
	 * operation takes precedence over type. For example, {operation=read, type=Used} queues
	 * "19,read,", while {type=Used} alone queues "19,Used,".
	 */
	public void auditNewEdge(Map<String,String> annotations)
	{
		//null check
		if(annotations == null)
		{
			auditNewEdge("null edge");
		}
		else
		{
			//operation
			String operation = annotations.get("operation");
			if(operation == null)
			{
				String type = annotations.get("type");
				if(type == null)
				{
					auditNewEdge("null edge type");
				}
				else
				{
					auditNewEdge(type);
				}
			}
			else
			{
				auditNewEdge(operation);
			}
		}
	}
	
	public void auditShutdown()
	{
		bufferMessage(MessageTypes.auditShutdown);
	}
	
/*********************************** CDM TRANSFORM ************************************/
	
	public void cdmNewDatum(String type)
	{
		bufferMessage(MessageTypes.cdmNewDatum, type);
	}
	
	/**
	 * CDM and AUE timing messages carry only a timestamp and no name, so a start is paired with
	 * its end only by their order in the stream.
	 */
	public void cdmPutVertexStart()
	{
		bufferMessage(MessageTypes.cdmPutVertexStart, System.currentTimeMillis());
	}
	
	public void cdmPutVertexEnd()
	{
		bufferMessage(MessageTypes.cdmPutVertexEnd, System.currentTimeMillis());
	}
	
	public void cdmPutEdgeStart()
	{
		bufferMessage(MessageTypes.cdmPutEdgeStart, System.currentTimeMillis());
	}
	
	public void cdmPutEdgeEnd()
	{
		bufferMessage(MessageTypes.cdmPutEdgeEnd, System.currentTimeMillis());
	}
	
	
	public void cdmShutdown()
	{
		bufferMessage(MessageTypes.cdmShutdown);
	}
	
	
/*********************************** AUE TRANSFORM ************************************/
	
	public void aueEventStart()
	{
		bufferMessage(MessageTypes.aueEventStart, System.currentTimeMillis());
	}
	
	public void aueEventEnd()
	{
		bufferMessage(MessageTypes.aueEventEnd, System.currentTimeMillis());
	}
	
	
	public void aueRecordReadStart()
	{
		bufferMessage(MessageTypes.aueRecordReadStart, System.currentTimeMillis());
	}
	
	public void aueRecordReadEnd()
	{
		bufferMessage(MessageTypes.aueRecordReadEnd, System.currentTimeMillis());
	}
	
	
	public void aueRecordParseStart()
	{
		bufferMessage(MessageTypes.aueRecordParseStart, System.currentTimeMillis());
	}
	
	public void aueRecordParseEnd()
	{
		bufferMessage(MessageTypes.aueRecordParseEnd, System.currentTimeMillis());
	}
	
	
	/**
	 * Only queues a message; unlike shutdown(), it leaves the sender thread running.
	 */
	public void aueShutdown()
	{
		bufferMessage(MessageTypes.aueShutdown);
	}
	
}
