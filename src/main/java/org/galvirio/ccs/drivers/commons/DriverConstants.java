/*
 * Names the two connection kinds that Ascii.open chooses between.
 */
package org.galvirio.ccs.drivers.commons;

public class DriverConstants
{
    public enum ConnType
    {
        SERIAL, NET
    }
}
