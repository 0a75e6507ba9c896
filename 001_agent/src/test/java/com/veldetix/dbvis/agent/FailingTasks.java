/*
 * Main class for the child JVM that AgentIT starts with the agent: the first argument says whether
 * the task throws ("fail") or not ("ok"), the others name the ways it is handed on.
 */
package com.veldetix.dbvis.agent;

import java.awt.EventQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FailingTasks
{
    public static void main(String[] args) throws Exception
    {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("uncaught " + e));
        Runnable task = "fail".equals(args[0])
                ? () -> { throw new IllegalStateException("task failed"); }
                : () -> System.out.println("task ran");
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "thread":
                    startThread(task);
                    break;
                case "executor":
                    submit(task);
                    break;
                case "awt":
                    invokeLater(task);
                    break;
                case "subclass":
                    startSubclass(task);
                    break;
            }
        }
        System.exit(0);
    }

    private static void startThread(Runnable task) throws InterruptedException
    {
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
    }

    private static void startSubclass(Runnable task) throws InterruptedException
    {
        // No target: Thread.run has nothing to run before the task.
        Thread thread = new Thread() {
            @Override
            public void run()
            {
                super.run();
                task.run();
            }
        };
        thread.start();
        thread.join();
    }

    private static void submit(Runnable task) throws InterruptedException
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(task).get();
        } catch (ExecutionException ex) {
            System.out.println("future " + ex.getCause());
        }
        executor.shutdown();
    }

    private static void invokeLater(Runnable task) throws Exception
    {
        EventQueue.invokeLater(task);
        // Waits until the event queue has run the task.
        EventQueue.invokeAndWait(() -> { });
    }
}
