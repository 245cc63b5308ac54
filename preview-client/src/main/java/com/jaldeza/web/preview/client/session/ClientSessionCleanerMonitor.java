/*
 * Background loop that keeps asking the common session manager to clean up expired preview
 * sessions for this machine, then sleeps between rounds. start() must be called first; it sets the
 * volatile running flag and launches a daemon thread that runs run(). stopAndJoin() clears the
 * flag, interrupts any sleep in progress and waits for the thread to end. The length of each sleep
 * comes from the value the cleanup returns, and falls back to the default interval when the
 * cleanup fails.
 */
package com.jaldeza.web.preview.client.session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client implementation of {@link Runnable} task that will clean the expired (current machine) preview sessions.
 */
public class ClientSessionCleanerMonitor implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ClientSessionCleanerMonitor.class);

    private volatile boolean running;
    private long sleepTime;
    private long defaultSleepTime;

    private Thread cleaningThread;

    public ClientSessionCleanerMonitor(int initialSleepTime) {

        running = false;

        defaultSleepTime = initialSleepTime;
        sleepTime = initialSleepTime;
    }

    public void start() {
        running = true;

        cleaningThread = new Thread(this);
        cleaningThread.setDaemon(true);
        cleaningThread.setName("Client Session Cleaner Monitor");
        cleaningThread.start();
        LOG.info("Started cleaning thread, checking every: {} ms.", defaultSleepTime);
    }

    public void stopAndJoin() {
        running = false;

        cleaningThread.interrupt();
        try {
            cleaningThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.warn("Interrupted");
        }
        LOG.info("Stopped the storage transaction monitor");
    }

    @Override
    public void run() {
        while (running) {
            try {
                LOG.info("Checking for expired sessions.");
                long nextExpirationDate = ClientSessionManagerHolder.getCommonSessionManager()
                        .performCleanup(MachineNameProvider.getMachineName());

                if (nextExpirationDate >= 0) {
                    // A non-negative result is taken as milliseconds until the next expiry, and
                    // the extra 1 wakes the loop just after it: 4999 gives a 5000 ms sleep.
                    sleepTime = nextExpirationDate + 1;
                } else {
                    // -1, which ClientSessionManager returns when nothing has expired, means the
                    // default interval; any lower value retries after 1 ms.
                    sleepTime = (nextExpirationDate < -1) ? 1 : defaultSleepTime;
                }
            } catch (Exception ex) {
                LOG.warn("Could not perform sessions clean-up. Will retry in " + defaultSleepTime + " milliseconds.", ex);
                sleepTime = defaultSleepTime;
            }

            try {
                LOG.trace("Sleeping for {} milliseconds", sleepTime);
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // An interrupt only cuts the current sleep short; the loop ends only once running
                // is false, as stopAndJoin sets it.
                Thread.currentThread().interrupt();
                LOG.info("Interrupted the Session cleaner thread.");
            }
        }
    }

}
