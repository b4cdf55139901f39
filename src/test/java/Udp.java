import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/* Test helper: talks to a listener on 127.0.0.1, every wait bounded */
class Udp {
  static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

  static void send(DatagramSocket client, int port, String msg) throws IOException {
    client.send(new DatagramPacket(msg.getBytes(), msg.length(), LOCAL, port));
  }

  /* Sends msg until its reply comes, so that a listener still starting is waited for */
  static byte[] ask(DatagramSocket client, int port, String msg) throws IOException {
    client.setSoTimeout(1000);
    byte[] reply = new byte[64];
    for (int tries = 1; ; tries++) {
      send(client, port, msg);
      try {
        DatagramPacket packet = new DatagramPacket(reply, reply.length);
        client.receive(packet);
        return Arrays.copyOf(reply, packet.getLength());
      } catch (SocketTimeoutException e) {
        if (tries == 10) throw e;
      }
    }
  }

  /* The reply that echoes data and names the client 127.0.0.1, ending in result 5 */
  static byte[] reply(String data, DatagramSocket client, int result5) {
    int port = client.getLocalPort();
    byte[] head = data.getBytes();
    byte[] reply = Arrays.copyOf(head, 20);
    byte[] tail = {127, 0, 0, 1, (byte) (port >>> 8), (byte) port, 0, 0x42, 0, 0, 0, (byte) result5};
    System.arraycopy(tail, 0, reply, 8, 12);
    return reply;
  }

  /* Sends STOP until the listener's thread ends; returns what was written to System.err meanwhile */
  static String stop(Thread listener, int port) throws IOException, InterruptedException {
    PrintStream err = System.err;
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    System.setErr(new PrintStream(written, true));
    try (DatagramSocket client = new DatagramSocket()) {
      for (int tries = 0; listener.isAlive() && tries < 20; tries++) {
        send(client, port, "STOP");
        listener.join(500);
      }
    } finally {
      System.setErr(err);
    }
    return written.toString();
  }
}
