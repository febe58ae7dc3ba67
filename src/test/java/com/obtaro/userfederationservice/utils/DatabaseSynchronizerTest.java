/*
 * Checks DatabaseSynchronizer's static aggregation run by capturing what it logs and by watching
 * the MongoDB driver's threads. With the configured pipeline it must log one result per realm of
 * the seed data (demo with 2 users, other with 1) and close its own client afterwards. When the
 * pipeline file is missing, it must log a warning and no result.
 */
package com.obtaro.userfederationservice.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obtaro.userfederationservice.KeycloakTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DatabaseSynchronizerTest extends KeycloakTestSupport {

    /** What the synchronizer logs (slf4j-simple writes to System.err). */
    private static String logOf(Runnable run) {
        // System.err is swapped for a buffer and restored in finally, so a run that throws can't
        // leave the error stream redirected.
        PrintStream original = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            run.run();
        } finally {
            System.setErr(original);
        }
        return log.toString();
    }

    /** Threads of the MongoDB driver's open clients. */
    private static Set<Thread> driverThreads() {
        // Threads are picked by the name prefix cluster-; each call returns a new set, so callers
        // may change it.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("cluster-")).collect(Collectors.toSet());
    }

    /** The driver threads started since {@code before} that are still running. */
    private static Set<Thread> newDriverThreads(Set<Thread> before) {
        Set<Thread> now = driverThreads();
        now.removeAll(before);
        return now;
    }

    @Test
    void configuredPipelineRunsOverTheUsersAndLogsItsResultsThenLetsGoOfItsClient() throws InterruptedException {
        Set<Thread> before = driverThreads();
        String log = logOf(DatabaseSynchronizer::executeAggregationPipeline);

        // The seed data puts alice and carol in realm demo and dave in realm other, which gives
        // these two counts.
        assertTrue(log.contains("[I260] Aggregation result: {\"_id\": \"demo\", \"users\": 2}"), log);
        assertTrue(log.contains("[I260] Aggregation result: {\"_id\": \"other\", \"users\": 1}"), log);
        // Polls at most 50 times, 100 ms apart, so about five seconds, because the driver's
        // threads can take a moment to stop after their client is closed.
        for (int waited = 0; !newDriverThreads(before).isEmpty() && waited < 50; waited++) {
            Thread.sleep(100);
        }
        assertEquals(Set.of(), newDriverThreads(before));
    }

    @Test
    void missingPipelineFileOnlyWarns() {
        // The system property overrides the configured file; it is cleared in finally so later
        // tests use the configured pipeline again.
        System.setProperty("mongodb.aggregation.pipeline.file", "no-such-pipeline.json");
        try {
            String log = logOf(DatabaseSynchronizer::executeAggregationPipeline);

            assertTrue(log.contains("[W260]"), log);
            assertFalse(log.contains("[I260]"), log);
        } finally {
            System.clearProperty("mongodb.aggregation.pipeline.file");
        }
    }
}
