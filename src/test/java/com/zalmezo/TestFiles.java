package com.zalmezo;

import java.io.File;

/**
 * Finds and removes the dump files that the classes under test write.
 */
public class TestFiles {
    public static File[] find(String dir, String contains, String suffix) {
        File[] files = new File(dir).listFiles((d, name) -> name.contains(contains) && name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    public static void delete(String dir, String contains, String suffix) {
        for (File file : find(dir, contains, suffix)) {
            file.delete();
        }
    }

    /**
     * Whether this process still holds the file open, as its descriptors in /proc tell.
     */
    public static boolean isOpen(File file) throws Exception {
        java.nio.file.Path path = file.toPath().toRealPath();
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                if (java.nio.file.Files.readSymbolicLink(descriptor.toPath()).equals(path)) {
                    return true;
                }
            } catch (java.io.IOException closedMeanwhile) {
                // the listing's own descriptor is gone by now
            }
        }
        return false;
    }

    public static int freePort() throws Exception {
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
