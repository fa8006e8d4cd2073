/*
 * Stand-in for the controller (a PLC that answers Modbus TCP): a Modbus TCP slave on the served
 * library j2mod, on 127.0.0.1, with holding registers 0..4511. It is not the real controller.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ControllerSlave -Dexec.args="5020 1 4011=0 4000=235"
 * Arguments: port, unit id, then REG=VAL presets. Standard input takes "set REG=VAL" while it runs.
 * Every write it receives is printed as "write REG=VAL".
 */
package stubs;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ControllerSlave {
    public static final int REGISTERS = 4512;

    /** A holding register that reports every write the controller receives. */
    static class Reg extends SimpleRegister {
        final int addr;
        boolean live;
        Reg(int addr) { super(0); this.addr = addr; live = true; }

        @Override public synchronized void setValue(int v) { super.setValue(v); report(); }

        @Override public synchronized void setValue(short v) { super.setValue(v); report(); }

        @Override public synchronized void setValue(byte[] v) { super.setValue(v); report(); }

        private void report() {
            if (!live) return;
            System.out.println("write " + addr + "=" + getValue());
            writes.add(addr + "=" + getValue());
        }

        void preset(int v) { super.setValue(v); }
    }

    /** Every write received, as "REG=VAL", in order. */
    public static final List<String> writes = Collections.synchronizedList(new ArrayList<String>());
    private final SimpleProcessImage image;
    private final ModbusSlave slave;

    public ControllerSlave(int port, int unit, String... presets) throws Exception {
        image = new SimpleProcessImage(unit);
        for (int i = 0; i < REGISTERS; i++) image.addRegister(new Reg(i));
        for (String p : presets) set(p);
        slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("127.0.0.1"), port, 5, false);
        slave.addProcessImage(unit, image);
        slave.open();
    }

    /** Changes a register as the controller itself would, e.g. "4011=7". */
    public void set(String regEqVal) {
        String[] p = regEqVal.trim().split("=");
        ((Reg) image.getRegister(Integer.parseInt(p[0].trim()))).preset(Integer.decode(p[1].trim()));
    }

    public void close() {
        ModbusSlaveFactory.close(slave);
    }

    public static void main(String[] args) throws Exception {
        String[] presets = new String[Math.max(0, args.length - 2)];
        System.arraycopy(args, Math.min(2, args.length), presets, 0, presets.length);
        ControllerSlave c = new ControllerSlave(args.length > 0 ? Integer.parseInt(args[0]) : 5020,
                args.length > 1 ? Integer.parseInt(args[1]) : 1, presets);
        System.out.println("controller stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "5020"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("set ")) {
                c.set(line.substring(4));
                System.out.println("ok " + line.substring(4).trim());
            }
        }
        Thread.currentThread().join();
    }
}
