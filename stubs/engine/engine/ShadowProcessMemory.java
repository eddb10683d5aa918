/*
 * Stand-in for the device's accounting of process memory, which Robolectric's ActivityManager
 * does not answer: getProcessMemoryInfo gives, for each pid asked (the app is the one process
 * here), the proportional set size that Linux reports for this process in /proc/self/smaps_rollup.
 */
package engine;

import android.app.ActivityManager;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws IOException {
        int pssKb = 0;
        BufferedReader in = new BufferedReader(new FileReader("/proc/self/smaps_rollup"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("Pss:")) pssKb = Integer.parseInt(line.replaceAll("\\D", ""));
            }
        } finally {
            in.close();
        }
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Only otherPss is filled, and the same for every pid; a device fills each field per
            // process.
            infos[i].otherPss = pssKb;
        }
        return infos;
    }
}
