/*
 * Connects Mivivio_ModbusTCPSystem directly to a ControllerSlave, writes three registers in one
 * call, and checks both what arrived and what the client reads back afterwards.
 */
package com.mivivio.mivivio_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.ControllerSlave;

/** The Modbus client's block write, against the controller stand-in. */
public class ModbusTCPSystemTest {

    @Test
    public void blockWriteSendsItsValuesAndKeepsThemAsTheLocalCopy() throws Exception {
        // A fixed port, 15090, below the ones ConnectedTest hands out from 15100.
        ControllerSlave slave = new ControllerSlave(15090, 1);
        Mivivio_ModbusTCPSystem mdb = new Mivivio_ModbusTCPSystem();
        try {
            mdb.SetAdresIP("127.0.0.1");
            mdb.SetPort(15090);
            // FORMAT_MZ makes -9 go out as 0x8000 | 9.
            int ster = mdb.AddSterownik("S", 1, 4390, Mivivio_ModbusTCPSystem.FORMAT_MZ);
            mdb.SetStatusReadReg(ster, Comm_thread.STATUS_REG, true);
            mdb.Conect();
            mdb.SetValueReg(ster, 4020, new int[] {7, 8, -9});
            // Waits up to about 5 s for the three writes.
            for (int i = 0; i < 100 && ControllerSlave.writes.size() < 3; i++) Thread.sleep(50);
            assertEquals(Arrays.asList("4020=7", "4021=8", "4022=" + (0x8000 | 9)), ControllerSlave.writes);
            // The next read ends after the write's reply was handled.
            mdb.KolejkaZdarzen.clear();
            Integer event;
            do event = mdb.KolejkaZdarzen.poll(10, TimeUnit.SECONDS); while (event != null && event != mdb.EVENT_READ_ALL);
            assertTrue(event != null);
            assertEquals(7, mdb.GetValueReg(ster, 4020));
        } finally {
            // The finally block disconnects, closes the slave and clears the static writes even
            // when an assertion fails.
            mdb.Disconect(1);
            slave.close();
            ControllerSlave.writes.clear();
        }
    }
}
