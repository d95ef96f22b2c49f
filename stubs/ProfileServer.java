/*
 * STAND-IN for the profiler server, which is not part of this repository.
 * Run: java stubs/ProfileServer.java <port>
 * Listens on 127.0.0.1 at <port>, accepts one client, prints each message line as it arrives,
 * and ends after the shutdown message ("1,") or when the client closes the connection.
 * It answers nothing.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ProfileServer
{

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		try(ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")))
		{
			System.out.println("ProfileServer (stand-in) listening on 127.0.0.1:" + port);
			try(Socket client = server.accept(); BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream())))
			{
				String line;
				while((line = br.readLine()) != null)
				{
					System.out.println(line);
					if(line.equals("1,")){break;}
				}
			}
		}
	}
	
}
