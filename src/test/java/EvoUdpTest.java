/*
 * Checks the UDP listener that constructing evo_udp starts on port 1235. A HELO request must come
 * back in the Udp.reply layout, carrying the count that check_evo.bat prints, and STOP must end
 * the listener. The first two tests run the listener inside this JVM. The third runs it as its own
 * program, so that its script can be swapped.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EvoUdpTest {
  evo_udp evo;

  @AfterEach
  void stopListener() throws Exception {
    // Null when the test ran the listener as a separate program, so there is no thread to stop.
    if (evo != null) Udp.stop(evo.thread, 1235);
  }

  @Test
  void answersWithTheCountOfEvoProcesses() throws Exception {
    Process check = new ProcessBuilder("./check_evo.bat").start();
    int before = Integer.parseInt(new String(check.getInputStream().readAllBytes()).trim());
    Path dir = Files.createTempDirectory("evo");
    // A link named evo to sleep starts a process named evo, so the reply's count should be one
    // above the baseline the script printed.
    Path link = Files.createSymbolicLink(dir.resolve("evo"), Path.of("/bin/sleep"));
    Process running = new ProcessBuilder(link.toString(), "30").start();
    try (DatagramSocket client = new DatagramSocket()) {
      evo = new evo_udp();
      assertArrayEquals(Udp.reply("ABCDEFGH", client, before + 1), Udp.ask(client, 1235, "HELOABCDEFGH"));
    } finally {
      running.destroy();
      Files.delete(link);
      // The directory can only be deleted once it is empty, so the link goes first.
      Files.delete(dir);
    }
  }

  @Test
  void stopEndsListener() throws Exception {
    evo = new evo_udp();
    assertEquals("", Udp.stop(evo.thread, 1235));
    assertFalse(evo.thread.isAlive());
  }

  /* Runs evo_udp as a program from a folder whose check_evo.bat prints an empty line before its number */
  @Test
  void skipsScriptLinesThatAreNotNumbers() throws Exception {
    Path dir = Files.createTempDirectory("evo");
    Path script = Files.writeString(dir.resolve("check_evo.bat"), "#!/bin/sh\necho\necho 7\n");
    script.toFile().setExecutable(true);
    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // A child JVM is needed because the relative script path resolves against the working
    // directory, which this JVM cannot change.
    Process listener = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "evo_udp")
        .directory(dir.toFile()).start();
    try (DatagramSocket client = new DatagramSocket()) {
      assertArrayEquals(Udp.reply("ABCDEFGH", client, 7), Udp.ask(client, 1235, "HELOABCDEFGH"));
      Udp.send(client, 1235, "STOP");
      assertTrue(listener.waitFor(10, TimeUnit.SECONDS));
    } finally {
      listener.destroy();
      Files.delete(script);
      Files.delete(dir);
    }
  }
}
