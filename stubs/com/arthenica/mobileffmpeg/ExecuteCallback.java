// Stand-in for mobile-ffmpeg (not served by any registry): told when an asynchronous run ends.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
