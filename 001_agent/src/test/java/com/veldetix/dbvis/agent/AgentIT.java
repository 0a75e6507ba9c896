/*
 * Starts a child JVM with the packaged agent jar and checks what it logs for tasks handed to a
 * Thread, an ExecutorService and the AWT event queue.
 */
package com.veldetix.dbvis.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AgentIT
{
    /**
     * String form of the exception FailingTasks throws; the default handler prints it after
     * "uncaught ", the executor path after "future ", and the agent log after "Caused by: ".
     */
    private static final String FAILURE = "java.lang.IllegalStateException: task failed";

    @Test
    void threadFailureIsLoggedWithCreatingStack() throws Exception
    {
        assertLogged(run("fail", "thread"), "startThread", "uncaught " + FAILURE);
    }

    @Test
    void submittedRunnableFailureIsLoggedWithCreatingStack() throws Exception
    {
        // An executor failure reaches the caller as an ExecutionException, whose cause is printed
        // after "future ".
        assertLogged(run("fail", "executor"), "submit", "future " + FAILURE);
    }

    @Test
    void eventQueueFailureIsLoggedWithCreatingStack() throws Exception
    {
        assertLogged(run("fail", "awt"), "invokeLater", "uncaught " + FAILURE);
    }

    @Test
    void tasksThatDoNotThrowLogNothing() throws Exception
    {
        String out = run("ok", "thread", "executor", "awt", "subclass");
        assertTrue(out.contains("Stack trace agent is running"), out);
        // The -1 limit keeps trailing empty pieces, so pieces minus one is the number of
        // occurrences: four runs give five pieces.
        assertEquals(4, out.split("task ran", -1).length - 1, out);
        // A task that does not throw must produce no agent warning at all.
        assertFalse(out.contains("dbvis-agent"), out);
        assertFalse(out.contains("Exception"), out);
    }

    private static void assertLogged(String out, String creatingMethod, String reachedCaller)
    {
        assertTrue(out.contains("Stack trace agent is running"), out);
        // Exactly one agent warning splits the output into two pieces; none gives one piece and
        // two warnings give three.
        String[] warnings = out.split("WARNING: dbvis-agent", -1);
        assertEquals(2, warnings.length, out);
        String logged = warnings[1];
        // The warning must carry a frame of the FailingTasks method that handed the task on, e.g.
        // "at com.veldetix.dbvis.agent.FailingTasks.submit(".
        assertTrue(logged.contains("at " + FailingTasks.class.getName() + "." + creatingMethod + "("), out);
        assertTrue(logged.contains("Caused by: " + FAILURE), out);
        // Searched in the whole output, so the caller's line may come before or after the warning.
        assertTrue(out.contains(reachedCaller), out);
    }

    private static String run(String... args) throws Exception
    {
        // Uses the java launcher of the running JVM, with the agent jar path from the agent.jar
        // system property; English locale keeps the localized level name "WARNING" that
        // assertLogged matches.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-javaagent:" + System.getProperty("agent.jar"),
                "-Djava.awt.headless=true",
                "-Duser.language=en",
                // Only the test classes: Javassist must come from inside the agent jar.
                "-cp", Path.of(FailingTasks.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                FailingTasks.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets the log and the printed lines be read as a single
        // string.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads until the child closes its output, before waitFor, so a full pipe cannot stall the
        // child.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // FailingTasks ends with System.exit(0), so any other exit code means the child failed;
        // the output is shown as the message.
        assertEquals(0, process.waitFor(), out);
        return out;
    }
}
