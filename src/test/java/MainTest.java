/*
 * Checks the Main listener on port 1234. Its reply echoes the data after HELO, the client's
 * address and port, and result 20, and STOP ends its thread and closes its socket.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MainTest {
  Main main;

  @AfterEach
  void stopListener() throws Exception {
    Udp.stop(main.thread, 1234);
  }

  @Test
  void answersWithMessageSenderAndResults() throws Exception {
    main = new Main();
    try (DatagramSocket client = new DatagramSocket()) {
      assertArrayEquals(Udp.reply("ABCDEFGH", client, 20), Udp.ask(client, 1234, "HELOABCDEFGH"));
    }
  }

  @Test
  void shortMessageEchoesNoByteOfAnEarlierOne() throws Exception {
    main = new Main();
    try (DatagramSocket client = new DatagramSocket()) {
      // The longer message fills bytes that the shorter one leaves unset, so the expected reply
      // needs zeros at bytes 4 to 7, not EFGH.
      Udp.ask(client, 1234, "ABCDEFGHIJKLMNOP");
      assertArrayEquals(Udp.reply("1234", client, 20), Udp.ask(client, 1234, "HELO1234"));
    }
  }

  @Test
  void stopEndsListener() throws Exception {
    main = new Main();
    assertEquals("", Udp.stop(main.thread, 1234));
    assertFalse(main.thread.isAlive());
    assertTrue(main.socket.isClosed());
  }
}
