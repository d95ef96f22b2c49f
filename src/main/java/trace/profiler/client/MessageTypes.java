/*
 * Holds the string codes that ProfileConfig puts as the first comma-separated field of every
 * message line. The kind of a message is carried by this code alone.
 */
package trace.profiler.client;

public class MessageTypes
{

	/**
	 * The codes are strings rather than ints because they are joined directly into the text of a
	 * message.
	 */
	public static final String shutdown = "1";
	public static final String config = "2";

	//AUE STATS
	public static final String aueEventStart = "4";
	public static final String aueEventEnd = "5";
	public static final String aueRecordReadStart = "6";
	public static final String aueRecordReadEnd = "7";
	public static final String aueRecordParseStart = "8";
	public static final String aueRecordParseEnd = "9";
	public static final String aueShutdown = "10";
	
	
	//AUDIT STATS
	public static final String auditUnitMemoryRead = "11";
	public static final String auditUnitMemoryWrite = "12";
	public static final String auditSyscallStart = "13";
	public static final String auditSyscallEnd = "14";
	public static final String auditKernelSyscallStart = "15";
	public static final String auditKernelSyscallEnd = "16";
	/**
	 * The codes are not in declaration order: this one is 27, while the one below is 17. When
	 * adding a code, check the existing values for duplicates, not the positions.
	 */
	public static final String auditKernelSyscallEndException = "27";
	public static final String auditSyscallEndException = "17";
	public static final String auditNewVertex = "18";
	public static final String auditNewEdge = "19";
	public static final String auditShutdown = "20";
	
	//CDM STATS
	public static final String cdmPutVertexStart = "21";
	public static final String cdmPutVertexEnd = "22";
	public static final String cdmPutEdgeStart = "23";
	public static final String cdmPutEdgeEnd = "24";
	public static final String cdmNewDatum = "25";
	public static final String cdmShutdown = "26";
	
}
