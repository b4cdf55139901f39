/*
 * Runs a UDP responder on port 1235 in a background thread that the constructor starts. Before
 * binding, the thread runs ./check_evo.bat once and prints its output and error streams. It keeps
 * the last output line that parses as an integer, and that value becomes byte 19 of every reply.
 * Each datagram gets a 20-byte reply echoing request bytes 4 to 11 plus the sender's address and
 * port. A datagram starting with STOP instead closes the shared socket and ends the loop.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class evo_udp {
  Thread thread;
  DatagramSocket socket;
  
  public static void main(String[] args) {
    new evo_udp();
  }

  public evo_udp() {
    new StartThread();
  }

  /**
   * Listen and send UDP messages.
   *
   */
  public class StartThread implements Runnable {
    StartThread() {
      thread = new Thread(this);
      /* Thread for UDP Listener */
      thread.start();
    }

    /**
     * Called only from run after a STOP message, so the socket is already open when it is closed
     * here.
     */
    public void StopThread() {
      thread.interrupt();
      socket.close();  // close socket
    }

    public void run() {
        try {
        	byte inbuffer[] = new byte[20];
        	byte outbuffer[] = new byte[20];
			int port = 1235; // Port for UDP Listener
			int temp=0;
			// c holds each line read from the command.
			String c = null;
			// ret stays 0 if the command prints no integer line or cannot be started.
			int ret = 0;

            try {
				// The command runs once, before the socket exists, so byte 19 is fixed for the
				// life of the listener.
				Process p = Runtime.getRuntime().exec("./check_evo.bat");
				
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
                BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				
                System.out.println("Here is the standard output of the command:\n");
				
                // Standard output is read to its end before standard error is read at all.
                while ((c = stdInput.readLine()) != null) {
                    System.out.println(c);
                    try {
                        ret = Integer.valueOf(c);
                    } catch (NumberFormatException n) {
                        /* Not a number: keep the last one */
                    }
                }
                System.out.println("Here 1:\n");
                while ((c = stdError.readLine()) != null) {
                    System.out.println("Here is the standard error of the command (if any):\n");
                    System.out.println(c);
                }
                
                System.out.println("Here 2:\n");
			} catch (IOException e) {
				
                System.out.println("Exception happened - here's what I know: ");
				e.printStackTrace();
			}

		
			try {
				socket = new DatagramSocket(port);
			 
			 
		        // Only UnknownHostException is swallowed per packet. Any other IOException leaves
		        // the loop, is printed by the outer catch, and ends the listener.
		        while(true) try {		
		        	/* Empty buffer array */
		          for (int i=0; i<inbuffer.length; i++) inbuffer[i] = 0;
		          /* New DatagramPacket */
		          DatagramPacket packet = new DatagramPacket(inbuffer, inbuffer.length);
		          /* Receive incoming message in packet through socket */
		          socket.receive(packet);
		          /* Get information about sender */
		          InetAddress client = packet.getAddress();
		          byte[] iByte = client.getAddress(); 
		          int client_port = packet.getPort();
		          /* Message to display  */
				  String r = String.format("%02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x", inbuffer[0], inbuffer[1], inbuffer[2], inbuffer[3], inbuffer[4], inbuffer[5], inbuffer[6], inbuffer[7], inbuffer[8],inbuffer[9], inbuffer[10], inbuffer[11]);
		          
		          // The buffer was zeroed before receive, so a packet shorter than four bytes
		          // never yields STOP here.
		          String test = new String(inbuffer);
		          
		          String from = "From " + client + " " + client_port;
		          test = test.substring(0, 4);
		          // Takes the first seven characters of the textual address; they are used only in
		          // the send check below.
		          String ip = client.getHostAddress().substring(0, 7);
		          
		          if(test.equals("STOP")){
		            System.out.println("UDP Listener Stopped");
			        StopThread();
			        break;
			       }
		          // Request bytes 4 to 11 become reply bytes 0 to 7 unchanged.
		          temp = inbuffer[4] & 0xff;
		          outbuffer[0] = (byte) (temp);
		          temp = inbuffer[5] & 0xff;
		          outbuffer[1] = (byte) (temp);
		          temp = inbuffer[6] & 0xff;
		          outbuffer[2] = (byte) (temp);
		          temp = inbuffer[7] & 0xff;
		          outbuffer[3] = (byte) (temp);
		          temp = inbuffer[8] & 0xff;
		          outbuffer[4] = (byte) (temp);
		          temp = inbuffer[9] & 0xff;
		          outbuffer[5] = (byte) (temp);
		          temp = inbuffer[10] & 0xff;
		          outbuffer[6] = (byte) (temp);
		          temp = inbuffer[11] & 0xff;
		          outbuffer[7] = (byte) (temp);
		          // Only the first four address bytes are copied, which fits an IPv4 sender.
		          outbuffer[8] =  iByte[0]; 
		          outbuffer[9] =  iByte[1];
		          outbuffer[10] =  iByte[2]; 
		          outbuffer[11] =  iByte[3]; 
		          // The port is written big-endian: port 50000 is 0xC350, which gives byte 12 =
		          // 0xC3 and byte 13 = 0x50.
		          outbuffer[12] = (byte) ((client_port & 0xFF00)>>>8); 
		          outbuffer[13] = (byte) ((client_port & 0xFF));
		          temp = 0;
		          outbuffer[14] = (byte) (temp);
		          temp = 0x42; // result 1
		          outbuffer[15] = (byte) (temp);
		          temp = 0; // result 2
		          outbuffer[16] = (byte) (temp);
		          temp = 0; // result 3
		          outbuffer[17] = (byte) (temp);
		          temp = 0; // result 4
		          outbuffer[18] = (byte) (temp);
		          // The cast keeps only the low 8 bits of ret: 300 is 0x12C, so byte 19 becomes
		          // 0x2C (44), and -1 becomes 0xFF.
		          temp =  ret; // result 5
		          outbuffer[19] = (byte) (temp);   
		          /* New DatagramPacket */
		          DatagramPacket sndPkg = new DatagramPacket(outbuffer, 20, client, client_port);
		          /* Send packet through socket */
		          if(!(ip.substring(0, 3).equals("x.xx"))){   
		        	  // Reached when the first three characters of the address differ from the
		        	  // literal in the check above.
		        	  socket.send(sndPkg);
		          }
		          String to = "To " + client + " " + client_port;
		          String s = String.format("%02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x", outbuffer[0], outbuffer[1], outbuffer[2], outbuffer[3], outbuffer[4], outbuffer[5], outbuffer[6], outbuffer[7], outbuffer[8],outbuffer[9], outbuffer[10], outbuffer[11], outbuffer[12],outbuffer[13], outbuffer[14], outbuffer[15], outbuffer[16],outbuffer[17], outbuffer[18], outbuffer[19]);
		          
		          	  }
		          catch(UnknownHostException ue) {
		        	  /* Catch UDP excetion */
		          }
			}
			catch(BindException b){
			  /* Catch excetion set UDP */
			  System.err.println(b);
			}
        }
		catch(IOException e) {
          System.err.println(e);
        }
    }
  }
}
