/*
 * Stand-in for the Bluetooth temperature data logger, a device that can't be had here. Pure Java on
 * the two ends of a Bluetooth socket (under Robolectric: the shadow socket's feeder and sink). It
 * answers the app's commands from the readings it was given, one reply a line; the app's commands
 * arrive without a newline.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataLogger {

    private static final Pattern COMMAND =
            Pattern.compile("\\$SET_RTC:([^,]*),([^,]*),|\\$GET_FILE_COUNT|\\$GET_FILE_ALLDATA|\\*\\*\\*U,1234,GREC,");

    private final double[] readings;
    private String clock = "000000,000000";

    /** The readings it holds, oldest first; the last one is the current temperature. */
    public DataLogger(double... readings) {
        this.readings = readings;
    }

    /** Serves the commands from {@code in} until it closes, on one long-lived thread. */
    public Thread attach(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> serve(in, out), "data-logger");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void serve(InputStream in, OutputStream out) {
        StringBuilder received = new StringBuilder();
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                received.append(new String(buffer, 0, n, StandardCharsets.US_ASCII));
                Matcher command = COMMAND.matcher(received);
                while (command.find()) {
                    out.write(reply(command).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    received.delete(0, command.end());
                    command = COMMAND.matcher(received);
                }
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    private String reply(Matcher command) {
        String text = command.group();
        if (text.startsWith("$SET_RTC:")) {
            clock = command.group(1) + "," + command.group(2);
            return "SET_RTC OK " + clock + "\n";
        }
        if (text.equals("$GET_FILE_COUNT")) {
            return "FILE_COUNT: " + readings.length + "\n";
        }
        if (text.equals("$GET_FILE_ALLDATA")) {
            if (readings.length == 0) {
                return "FILE_IS_EMPTY\n";
            }
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < readings.length; i++) {
                all.append(record(i)).append('\n');
            }
            return all.toString();
        }
        double current = readings.length == 0 ? 99 : readings[readings.length - 1];
        return "U,1234,GREC,D=" + current + ",\n";
    }

    /** One stored record: its number, the clock set last and the reading, padded to 492 characters. */
    private String record(int index) {
        StringBuilder record = new StringBuilder("REC," + (index + 1) + "," + clock + ",T=" + readings[index] + ",");
        while (record.length() < CompanyServer.RECORD_LENGTH) {
            record.append('0');
        }
        return record.toString();
    }
}
