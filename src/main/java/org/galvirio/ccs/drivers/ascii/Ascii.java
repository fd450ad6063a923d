/*
 * Reads and writes terminator-ended text lines over either a TCP socket or a jSerialComm serial
 * port, chosen when the connection is opened. open sets exactly one of socket and port and wires
 * up in and out. write appends the terminator and flushes. read gathers bytes into pending until a
 * terminator shows up, returns one line per call and keeps any remainder for the next call. read
 * and flush share pending under one lock, while write does not take it, and open must come first
 * because in and out are unset before it.
 */
package org.galvirio.ccs.drivers.ascii;

import com.fazecast.jSerialComm.SerialPort;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;
import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;

/*
 * Line-oriented connection to a device over a serial port or a TCP socket
 */
public class Ascii
{
    /**
     * The terminator's text is what write appends and what read searches pending for.
     */
    public enum Terminator
    {
        CR("\r");

        private final String text;

        Terminator(String text)
        {
            this.text = text;
        }
    }

    // Fair, so that a read() that starts while another thread's read() waits gets the next line.
    private final ReentrantLock readLock = new ReentrantLock(true);
    /**
     * Holds bytes received but not yet returned, one char per byte via ISO-8859-1, so input past
     * the end of a line waits here for the next read.
     */
    private final StringBuilder pending = new StringBuilder();
    private Terminator terminator = Terminator.CR;
    /**
     * Milliseconds allowed per read call for a whole line to arrive, not per byte.
     */
    private int timeout = 1000;
    private Socket socket;
    private SerialPort port;
    private InputStream in;
    private OutputStream out;

    /*
     * NET: TCP to host devName, port parm; SERIAL: device devName at parm baud, 8N1
     */
    public void open(DriverConstants.ConnType connType, String devName, int parm, int dataChar) throws DriverException
    {
        // Clearing both makes read and close act only on the transport this call opens.
        socket = null;
        port = null;
        // Drops leftover text from an earlier connection so it cannot be returned as a reply.
        pending.setLength(0);
        try
        {
            if (connType == DriverConstants.ConnType.NET)
            {
                socket = new Socket(devName, parm);
                in = socket.getInputStream();
                out = socket.getOutputStream();
            }
            else
            {
                port = SerialPort.getCommPort(devName);
                port.setComPortParameters(parm, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
                // openPort reports failure by returning false, so it is turned into an IOException
                // here to reach the catch below.
                if (!port.openPort())
                {
                    throw new IOException("error " + port.getLastErrorCode());
                }
                in = port.getInputStream();
                out = port.getOutputStream();
            }
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught as well, so unchecked library errors, such as Socket's
            // IllegalArgumentException for port 70000, also surface as DriverException naming the
            // device.
            throw new DriverException("Cannot open " + devName + ": " + e.getMessage(), e);
        }
    }

    public void openSerial(String devName, int baud) throws DriverException
    {
        open(DriverConstants.ConnType.SERIAL, devName, baud, 0);
    }

    public void openNet(String host, int port) throws DriverException
    {
        open(DriverConstants.ConnType.NET, host, port, 0);
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public void setTerminator(Terminator terminator)
    {
        this.terminator = terminator;
    }

    /*
     * Sends the command followed by the terminator
     */
    public void write(String command) throws DriverException
    {
        try
        {
            // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, which matches the decoding in
            // read.
            out.write((command + terminator.text).getBytes(StandardCharsets.ISO_8859_1));
            // Without the flush, the command could stay buffered and the device would never
            // answer.
            out.flush();
        }
        catch (IOException e)
        {
            throw new DriverException("Write failed: " + e.getMessage(), e);
        }
    }

    /*
     * Returns the next line without its terminator, or throws DriverTimeoutException when no whole
     * line comes within the timeout
     */
    public String read() throws DriverException
    {
        // The lock is held through the whole wait, so concurrent readers take whole lines in turn
        // and never split one.
        readLock.lock();
        try
        {
            // The deadline is fixed once, and each pass waits only for what is left of it. With a
            // timeout of 1000 ms and 400 ms already spent on a partial line, the next wait is 600
            // ms.
            long end = System.currentTimeMillis() + timeout;
            byte[] buf = new byte[256];
            int at;
            // A line already in pending returns at once without touching the stream.
            while ((at = pending.indexOf(terminator.text)) < 0)
            {
                int left = (int) (end - System.currentTimeMillis());
                if (left <= 0)
                {
                    // A partial line stays in pending and can complete on a later read.
                    throw new DriverTimeoutException("No reply within " + timeout + " ms");
                }
                int n = 0;
                try
                {
                    if (socket != null)
                    {
                        socket.setSoTimeout(left);
                    }
                    else
                    {
                        // If this wait runs out, n either stays 0 or the InterruptedIOException
                        // below is caught, and both lead back to the time check.
                        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, left, 0);
                    }
                    n = in.read(buf);
                }
                catch (InterruptedIOException e)
                {
                    // Timed out: the loop checks the time left.
                }
                // -1 means the peer closed the stream, and no later read could complete the line.
                if (n < 0)
                {
                    throw new DriverException("Connection closed");
                }
                pending.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
            }
            String line = pending.substring(0, at);
            // Removes the line and its terminator and keeps what follows. For example, pending
            // "OK\rNext" returns "OK" and leaves "Next".
            pending.delete(0, at + terminator.text.length());
            return line;
        }
        catch (IOException e)
        {
            // Only IOExceptions land here. DriverException is not one, so the timeout and
            // closed-connection errors thrown above pass through unchanged.
            throw new DriverException("Read failed: " + e.getMessage(), e);
        }
        finally
        {
            readLock.unlock();
        }
    }

    /*
     * Drops input received and not yet read
     */
    public void flush() throws DriverException
    {
        // Taking the same lock keeps pending from being cleared partway through a read.
        readLock.lock();
        try
        {
            pending.setLength(0);
            // available() counts only bytes already received, so bytes still in transit survive
            // the flush.
            in.skip(in.available());
        }
        catch (IOException e)
        {
            throw new DriverException("Flush failed: " + e.getMessage(), e);
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * socket, port and pending stay as they are after close, and a later open resets them.
     */
    public void close() throws DriverException
    {
        try
        {
            if (socket != null)
            {
                socket.close();
            }
            if (port != null)
            {
                port.closePort();
            }
        }
        catch (IOException e)
        {
            throw new DriverException("Close failed: " + e.getMessage(), e);
        }
    }
}
