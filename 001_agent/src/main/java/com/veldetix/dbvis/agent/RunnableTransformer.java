/*
 * Rewrites three JDK classes so the Runnable handed to chosen constructors is wrapped in
 * RunnableWithException along with a new Exception holding the constructing stack. transform
 * dispatches on the slash-separated internal class name, and each replace method fetches the class
 * from the shared default Javassist pool. It then swaps constructor bodies by descriptor and
 * returns the compiled bytes to the JVM.
 */
package com.veldetix.dbvis.agent;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.NotFoundException;

public class RunnableTransformer implements ClassFileTransformer
{
    private static final String INVOCATION_EVENT_CLASSNAME = "java/awt/event/InvocationEvent";
    private static final String THREAD_CLASSNAME = "java/lang/Thread";
    private static final String FUTURE_TASK_CLASSNAME = "java/util/concurrent/FutureTask";


    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
    {
        // Any other class, or any failure while rewriting, returns the incoming bytes, so the JVM
        // keeps the original definition.
        byte[] byteCode = classfileBuffer;
        CtClass ctClass;
        try {
            switch (className) {
                case INVOCATION_EVENT_CLASSNAME:
                    ctClass = replaceInvocationEventConstructors();
                    byteCode = ctClass.toBytecode();
                    break;
                case THREAD_CLASSNAME:
                    ctClass = replaceThreadConstructors();
                    byteCode = ctClass.toBytecode();
                    break;
                case FUTURE_TASK_CLASSNAME:
                    ctClass = replaceFutureTaskConstructors();
                    byteCode = ctClass.toBytecode();
                    break;
            }
        }
        catch (Exception ex) {
            // Printing instead of rethrowing leaves the class unchanged when a rewrite fails.
            ex.printStackTrace();
        }

        return byteCode;
    }

    private CtClass replaceInvocationEventConstructors()
            throws NotFoundException, CannotCompileException
    {
        ClassPool classPool = ClassPool.getDefault();
        classPool.appendSystemPath();
        CtClass ctClass = classPool.getCtClass(INVOCATION_EVENT_CLASSNAME.replace("/", "."));

        // The new body assigns InvocationEvent's fields directly from the six parameters instead
        // of chaining to another constructor, wrapping only the runnable $3.
        final String signature = "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Ljava/lang/Runnable;Z)V";
        final String body = "{ super($1, $2);"
                + "this.runnable = new com.veldetix.dbvis.agent.RunnableWithException($3, new java.lang.Exception());"
                    + "this.notifier = $4;"
                    + "this.listener = $5;"
                    + "this.catchExceptions = $6;"
                    + "this.when = java.lang.System.currentTimeMillis(); }";

        replaceConstructor(ctClass, signature, body);
        return ctClass;
    }

    private CtClass replaceThreadConstructors()
            throws NotFoundException, CannotCompileException
    {
        ClassPool classPool = ClassPool.getDefault();
        CtClass ctClass = classPool.getCtClass(THREAD_CLASSNAME.replace("/", "."));

        final String signature = "(Ljava/lang/ThreadGroup;Ljava/lang/Runnable;Ljava/lang/String;J)V";
        // $1 to $4 are group, task, name and stack size; the body forwards to the six-argument
        // constructor with null in the context slot and true as the final flag. A null task stays
        // null, so Thread.run still does nothing for it.
        final String body = "{ this($1, ($2 == null ? null : new com.veldetix.dbvis.agent.RunnableWithException($2, new java.lang.Exception())), $3, $4, null, true); }";
        replaceConstructor(ctClass, signature, body);

        final String signature2 = "(Ljava/lang/ThreadGroup;Ljava/lang/Runnable;Ljava/lang/String;JZ)V";
        // Same as above, but the final flag is the caller's fifth argument.
        final String body2 = "{ this($1, ($2 == null ? null : new com.veldetix.dbvis.agent.RunnableWithException($2, new java.lang.Exception())), $3, $4, null, $5); }";
        replaceConstructor(ctClass, signature2, body2);

        final String signature3 = "(Ljava/lang/Runnable;Ljava/security/AccessControlContext;)V";
        // Used when no group or name is given: the name is built as Thread- plus nextThreadNum,
        // stack size is 0 and $2 is the access-control context.
        final String body3 = "{ this((java.lang.ThreadGroup)null, ($1 == null ? null : new com.veldetix.dbvis.agent.RunnableWithException($1, new java.lang.Exception())), \"Thread-\" + java.lang.Thread.nextThreadNum(), 0L, $2, false); }";
        replaceConstructor(ctClass, signature3, body3);

        return ctClass;
    }

    private CtClass replaceFutureTaskConstructors()
            throws NotFoundException, CannotCompileException
    {
        ClassPool classPool = ClassPool.getDefault();
        CtClass ctClass = classPool.getCtClass(FUTURE_TASK_CLASSNAME.replace("/", "."));
        // defrost lets the class be edited again if the shared pool froze it during an earlier
        // toBytecode.
        ctClass.defrost();

        final String signature = "(Ljava/lang/Runnable;Ljava/lang/Object;)V";
        // Executors.callable adapts the wrapped Runnable into a Callable returning $2, and state
        // starts at NEW. A null task stays null, so Executors.callable still rejects it.
        final String body = "{ this.callable = java.util.concurrent.Executors.callable(($1 == null ? null : new com.veldetix.dbvis.agent.RunnableWithException($1, new java.lang.Exception())), $2);"
                    + "this.state = java.util.concurrent.FutureTask.NEW; }";

        replaceConstructor(ctClass, signature, body);
        return ctClass;
    }

    private void replaceConstructor(CtClass ctClass, String signature, String body)
            throws NotFoundException, CannotCompileException
    {
        // A descriptor with no matching constructor throws NotFoundException, which transform
        // catches.
        CtConstructor constructor = ctClass.getConstructor(signature);
        constructor.setBody(body);
    }

}
