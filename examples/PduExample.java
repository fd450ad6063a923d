/*
 * Example: java examples/PduExample.java HOST PORT OUTLET [on|off]
 * Logs in to the PDU, prints whether the outlet is on, sets it when on/off is given, and closes.
 */
import org.galvirio.ccs.drivers.tripplitepdu.TrippLitePDU;

public class PduExample
{
    public static void main(String[] args) throws Exception
    {
        TrippLitePDU pdu = new TrippLitePDU();
        pdu.opennet(args[0], Integer.parseInt(args[1]), 1);
        int outlet = Integer.parseInt(args[2]);
        System.out.println("Outlet " + outlet + " on: " + pdu.isOutletOn(outlet));
        if (args.length > 3)
        {
            pdu.setOutletState(outlet, args[3].equals("on"));
            System.out.println("Outlet " + outlet + " on: " + pdu.isOutletOn(outlet));
        }
        pdu.close();
    }
}
