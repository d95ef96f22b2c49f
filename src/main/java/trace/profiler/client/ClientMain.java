/*
 * Exercises the profiling client once: it builds a client from a fixed config path, queues a
 * sample message of each audit, CDM and AUE kind, and then shuts it down.
 */
package trace.profiler.client;

public class ClientMain
{

	public static void main(String[] args) throws Exception
	{
		ProfileConfig prof = ProfileConfig.createInstance("/tmp/tracer.config");
		
		//AUDIT STATS
		prof.auditKernelSyscallStart("kernelsyscall1");
		prof.auditKernelSyscallEnd("kernelsyscall1");
		prof.auditSyscallStart("syscall1");
		prof.auditSyscallEnd("syscall1");
		prof.auditNewVertex("newvertex");
		prof.auditNewEdge("newedge");
		prof.auditUnitMemoryWrite("pid1", "addr1");
		prof.auditUnitMemoryRead("pid1", "addr1");
		prof.auditShutdown();
		
		//CDM STATS
		prof.cdmNewDatum("datum1");
		prof.cdmPutVertexStart();
		prof.cdmPutVertexEnd();
		prof.cdmPutEdgeStart();
		prof.cdmPutEdgeEnd();
		prof.cdmShutdown();
		
		//AUE STATS
		prof.aueEventStart();
		prof.aueEventEnd();
		prof.aueRecordReadStart();
		prof.aueRecordReadEnd();
		prof.aueRecordParseStart();
		prof.aueRecordParseEnd();
		prof.aueShutdown();
		
		// Must come last, because it stops the sender thread's loop, and a message queued after
		// its final drain is never sent.
		prof.shutdown();
	}
	
}
