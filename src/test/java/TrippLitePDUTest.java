/*
 * Tests TrippLitePDU end to end against a PduStandIn server on loopback, using the server's
 * in-memory outlet states to check results. One shared driver logs in once in login(), and the
 * tests drive it. Outlet states persist across tests, so each test uses its own outlet numbers (3,
 * 4, 1, 7, 6) to stay independent of JUnit's method order. The serial tests need socat, which
 * bridges a pty under target to the same server.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.drivers.tripplitepdu.TrippLitePDU;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs each job of the driver against the PDU stand-in, whose outlet states are the oracle.
class TrippLitePDUTest
{
    static PduStandIn stand;
    static TrippLitePDU pdu = new TrippLitePDU();

    @BeforeAll
    static void login() throws Exception
    {
        // Port 0 lets the OS pick a free port, which port() reads back. With 8 outlets, outlet 99
        // is out of range.
        stand = new PduStandIn(0, 8);
        pdu.opennet("127.0.0.1", stand.port(), 1);
    }

    @AfterAll
    static void logout() throws Exception
    {
        pdu.close();
    }

    @Test
    void setOutletStateTogglesOnlyWhenNeeded() throws Exception
    {
        pdu.setOutletState(3, true);
        assertTrue(stand.isOn(3));
        assertTrue(pdu.isOutletOn(3));
        // PduStandIn toggles an outlet on YES, so a blind second toggle would turn outlet 3 off.
        // Staying on shows the driver skips the change when the outlet is already in that state.
        pdu.setOutletState(3, true);
        assertTrue(stand.isOn(3));
        pdu.setOutletState(3, false);
        assertFalse(stand.isOn(3));
    }

    @Test
    void setOutletState2TurnsOutletOn() throws Exception
    {
        pdu.setOutletState2(4, true);
        assertTrue(stand.isOn(4));
        // an outlet with no state does not leave the earlier outlet's state to act on
        assertThrows(DriverTimeoutException.class, () -> pdu.setOutletState2(99, true));
    }

    @Test
    void opennetAgainAfterCloseLogsIn() throws Exception
    {
        pdu.close();
        pdu.opennet("127.0.0.1", stand.port(), 1);
        // No test turns outlet 1 on, so false shows the new session reached that outlet's state.
        assertFalse(pdu.isOutletOn(1));
    }

    @Test
    void opennetLogsInWithThePasswordSet() throws Exception
    {
        // PduStandIn reads this property when each connection starts, so it must be set before
        // opennet and can be cleared once login is done.
        System.setProperty("tripplitepdu.password", "other");
        TrippLitePDU other = new TrippLitePDU();
        other.opennet("127.0.0.1", stand.port(), 1);
        System.clearProperty("tripplitepdu.password");
        assertFalse(other.isOutletOn(7));
        other.close();
    }

    @Test
    void isOutletOnUnknownOutletTimesOut()
    {
        // Outlet 99 exceeds the 8 outlets, so the console answers "Invalid selection" and never
        // shows an outlet page. The test expects a timeout rather than another error.
        assertThrows(DriverTimeoutException.class, () -> pdu.isOutletOn(99));
    }

    @Test
    void rawOpenTalksToConsole() throws Exception
    {
        TrippLitePDU raw = new TrippLitePDU();
        // A plain open with no login step leaves the console at its first prompt for
        // assertConsoleAnswers.
        raw.open(DriverConstants.ConnType.NET, "127.0.0.1", stand.port(), 0);
        assertConsoleAnswers(raw);
    }

    // A user name at the login prompt brings the password prompt; after it there is nothing to read.
    static void assertConsoleAnswers(TrippLitePDU raw) throws Exception
    {
        String reply = raw.readTrippLite("localadmin");
        // Replies arrive line by line, including blank lines, so reading continues until the
        // password prompt appears.
        while (!reply.contains("Password:"))
        {
            reply = raw.readTrippLite();
        }
        // The password prompt is the last line the console sends, so a further read must wait out
        // the timeout.
        assertThrows(DriverTimeoutException.class, raw::readTrippLite);
        raw.close();
    }

    @Test
    void openingWhatIsNotThereFails() throws Exception
    {
        int port;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        assertThrows(DriverException.class, () -> new TrippLitePDU().opennet("127.0.0.1", port, 1));
        assertThrows(DriverException.class, () -> new TrippLitePDU().openserial("/dev/ttyNoSuchPDU", TrippLitePDU.DEFAULT_BAUD));
    }

    @Test
    void openserialThenOutletJobsWork() throws Exception
    {
        TrippLitePDU serial = new TrippLitePDU();
        serial.openserial(pty("ttyLogin"), TrippLitePDU.DEFAULT_BAUD);
        assertFalse(serial.isOutletOn(6));
        serial.setOutletState(6, true);
        // Serial sessions reach the same server through socat, so they act on the same outlet
        // array as TCP sessions.
        assertTrue(stand.isOn(6));
        serial.close();
    }

    @Test
    void rawSerialOpenTalksToConsole() throws Exception
    {
        TrippLitePDU raw = new TrippLitePDU();
        raw.open(pty("ttyRaw"), TrippLitePDU.DEFAULT_BAUD);
        assertConsoleAnswers(raw);
    }

    // A pty made by socat in front of the stand-in, as a serial device; socat ends with the stand-in.
    static String pty(String name) throws Exception
    {
        File dev = new File("target", name);
        // The socat process is neither waited on nor stopped here.
        new ProcessBuilder("socat", "PTY,link=" + dev + ",raw,echo=0", "TCP:127.0.0.1:" + stand.port()).start();
        // Polls every 100 ms until socat has created the link.
        while (!dev.exists())
        {
            Thread.sleep(100);
        }
        return dev.getAbsolutePath();
    }
}
