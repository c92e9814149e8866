// Stand-in for mobile-ffmpeg (not served by any registry): runs the ffmpeg program installed on the
// machine (Debian's package) with the same arguments.
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong();

    /** Runs ffmpeg on a background thread and calls back with its exit code; returns the run's id. */
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        new Thread(() -> callback.apply(executionId, execute(arguments))).start();
        return executionId;
    }

    private static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg"));
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();
            return process.waitFor();
        } catch (Exception e) {
            return 1;
        }
    }
}
