/*
 * Installs a class-file transformer at JVM startup that rewrites selected JDK constructors so each
 * task they receive remembers where it was created. Classes loaded later pass through the
 * transformer as they load, while Thread and FutureTask, already loaded by now, are retransformed
 * explicitly.
 */
package com.veldetix.dbvis.agent;

import java.lang.instrument.Instrumentation;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Agent
{
    public static void premain(String agentArgs, Instrumentation inst)
    {
        Logger log = Logger.getLogger(Agent.class.getName());
        log.log(Level.INFO, "Stack trace agent is running");

        try {
            // The true flag lets this transformer take part in the retransformClasses call below.
            inst.addTransformer(new RunnableTransformer(), true);

            URL jarResource = RunnableWithException.class.getResource(RunnableWithException.class.getSimpleName() + ".class");
            Objects.requireNonNull(jarResource);
            JarURLConnection conn = (JarURLConnection) jarResource.openConnection();

            // The rewritten JDK classes reference RunnableWithException, so the agent jar must be visible to the bootstrap loader
            inst.appendToBootstrapClassLoaderSearch(conn.getJarFile());

            inst.retransformClasses(Thread.class, FutureTask.class);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
