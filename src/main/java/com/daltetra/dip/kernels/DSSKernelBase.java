/*
 * Runs a kernel as a child process and manages its outputs and its end. startStandardTailers
 * starts one daemon thread per output stream, each copying bytes to a destination stream.
 * KernelMonitorThread waits for the process, then for those threads, then closes the destinations
 * and records an exit exception unless the kernel was killed. The monitor sets the shared process
 * field to null at the end, which turns any later kill into a no-op. The process must be set
 * before the tailers and the monitor are built, and the tailers must be started before the monitor
 * runs, or the monitor won't wait for them.
 */
package com.daltetra.dip.kernels;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.utils.DKULogger;

/**
 * A kernel: a child process this program starts and talks to, with its outputs copied to streams and a thread
 * watching for its end.
 */
public abstract class DSSKernelBase {
    private static final DKULogger logger = DKULogger.getLogger("dku.kernels");

    protected final String kernelType;
    /** Set to null by the monitor thread when the process ends. */
    protected volatile RegularProcess process;
    protected int port;
    /**
     * Set before killing, so the monitor, which reads it after the process ends, treats the exit
     * as requested.
     */
    protected volatile boolean killed;
    /** Why the process ended when it was not killed; null otherwise. */
    protected volatile Exception processExitException;
    protected KernelMonitorThread monitorThread;
    private final List<Thread> tailers = new ArrayList<>();
    /**
     * The destinations handed to the tailers; the monitor closes each one once copying has ended.
     */
    private final List<OutputStream> outputs = new ArrayList<>();

    protected DSSKernelBase(String kernelType) {
        this.kernelType = kernelType;
    }

    /** Copies the process's standard output and error to the streams (which may be the same), then closes them. */
    protected void startStandardTailers(OutputStream out, OutputStream err) {
        tailers.add(tail(process.getInputStream(), out, "stdout"));
        tailers.add(tail(process.getErrorStream(), err, "stderr"));
        outputs.add(out);
        outputs.add(err);
    }

    private Thread tail(InputStream in, OutputStream os, String name) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                // Copies chunks of up to 8192 bytes until read returns -1 at the end of the
                // stream.
                for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                    // Locks on the destination because stdout and stderr may share one stream, so
                    // each chunk is written and flushed whole, never interleaved with the other
                    // stream's output.
                    synchronized (os) {
                        os.write(buf, 0, n);
                        os.flush();
                    }
                }
            } catch (IOException e) {
                // A read or write failure ends the copy quietly with a debug line; the monitor
                // still joins this thread.
                logger.debug("Tail of " + kernelType + " " + name + " ended: " + e.getMessage());
            }
        }, kernelType + "-" + name);
        // A daemon thread, so a copy thread that is still blocked never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Waits until the process has ended and its outputs are copied. */
    public void waitForShutdown() throws InterruptedException {
        // Returns at once when no monitor was started.
        if (monitorThread != null) monitorThread.join();
    }

    /** Kills the process without waiting for its end. */
    protected void killNoWaitNoException(boolean manual) {
        killed = true;
        // Read once into a local because the monitor thread may set the field to null in the
        // meantime.
        RegularProcess p = process;
        if (p == null) return;
        try {
            logger.info("Killing " + kernelType + (manual ? " on request" : ""));
            p.kill();
        } catch (RuntimeException e) {
            logger.warn("Failed to kill " + kernelType, e);
        }
    }

    /** Waits for the end of the kernel's process, then for its outputs; closes the output streams. */
    public static class KernelMonitorThread extends Thread {
        private final DSSKernelBase kernel;
        private final RegularProcess process;

        public KernelMonitorThread(DSSKernelBase kernel) {
            super(kernel.kernelType + "-monitor");
            this.kernel = kernel;
            // Captures the process at construction, so the kernel must have its process set before
            // this thread is built.
            this.process = kernel.process;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                int rc = process.waitFor();
                // Joining the tailers first makes sure every byte is written before the streams
                // are closed.
                for (Thread t : kernel.tailers) t.join();
                for (OutputStream os : kernel.outputs) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        logger.debug("Could not close an output of " + kernel.kernelType);
                    }
                }
                // Read after the process has ended, so an exit that follows killNoWaitNoException
                // records no exception, while any other exit, even with code 0, does.
                if (!kernel.killed) {
                    kernel.processExitException = new IOException(kernel.kernelType + " process exited with code " + rc);
                    logger.warn(kernel.processExitException.getMessage());
                }
            } catch (InterruptedException e) {
                // On interruption the output streams are not closed; the interrupt flag is
                // restored and the process field is still cleared.
                Thread.currentThread().interrupt();
            } finally {
                kernel.process = null;
            }
        }
    }
}
