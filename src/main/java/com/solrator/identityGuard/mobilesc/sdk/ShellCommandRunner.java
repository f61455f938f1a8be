/*
 * Starts a RootCheckCommand's argument array as a process and collects its standard output line by
 * line. It returns null if the process cannot start. If reading fails partway, the error is
 * printed and the lines read so far are returned.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ShellCommandRunner {
    private ShellCommandRunner() {
    }

    /**
     * The marker argument is not read; it only selects this public constructor over the private
     * one.
     */
    public ShellCommandRunner(ShellRunnerMarker marker) {
        this();
    }

    public ArrayList<String> runCommand(RootCheckCommand command) {
        Process process;
        try {
            process = Runtime.getRuntime().exec(command.command);
        } catch (Exception execException) {
            return null;
        }

        ArrayList lines = new ArrayList();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception readException) {
            readException.printStackTrace();
        } finally {
            // Ends the process and closes its streams
            process.destroy();
        }

        return lines;
    }
}
