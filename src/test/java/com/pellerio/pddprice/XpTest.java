/*
 * Tests, under Robolectric, that hooks registered through Xp after attaching a fresh Host take
 * effect when a method is called through Host.invoke. The first test expects a before callback
 * that sets a result to stand in for the original's return, and an after callback to rewrite a
 * result or turn a thrown exception into a return value. The second expects a throwable set in
 * either callback to reach the caller of invoke. Each test creates its own Host, whose hook map
 * starts empty.
 */
package com.pellerio.pddprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.github.libxposed.api.Host;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XpTest {

    /**
     * Target gives greet a plain return value and fail a checked exception, so both the result
     * path and the throwable path can be exercised.
     */
    public static class Target {
        public String greet(String who) { return "hi " + who; }
        public String fail() throws java.io.IOException { throw new java.io.IOException("x"); }
    }

    @Test
    public void hooksRunAroundTheOriginalThroughTheHost() throws Throwable {
        Host host = new Host();
        Xp.attach(host);
        Method greet = Xp.findMethodExact(Target.class, "greet", String.class);
        Xp.findAndHookMethod(Target.class, "greet", String.class, new Xp.Hook() {
            @Override public void before(Xp.Call p) {
                // The second assertion expects "skipped" unchanged, so the after callback below
                // checks for that value instead of always appending "!".
                if ("skip".equals(p.args[0])) p.setResult("skipped");
            }
            @Override public void after(Xp.Call p) {
                if (!"skipped".equals(p.getResult())) p.setResult(p.getResult() + "!");
            }
        });
        // The original returns "hi bob" and the after callback appends "!", giving "hi bob!".
        assertEquals("hi bob!", host.invoke(greet, new Target(), "bob"));
        assertEquals("skipped", host.invoke(greet, new Target(), "skip"));

        Xp.hookAllMethods(Target.class, "fail", new Xp.Hook() {
            @Override public void after(Xp.Call p) {
                if (p.hasThrowable()) p.setResult("recovered");
            }
        });
        // fail always throws IOException, and the after callback replaces it with a result, so
        // invoke is expected to return "recovered" instead of throwing.
        assertEquals("recovered", host.invoke(Xp.findMethodExact(Target.class, "fail"), new Target()));
    }

    @Test
    public void aThrowableSetByBeforeOrAfterIsThrown() throws Throwable {
        Host host = new Host();
        Xp.attach(host);
        Method greet = Xp.findMethodExact(Target.class, "greet", String.class);
        Xp.hook(greet, new Xp.Hook() {
            @Override public void before(Xp.Call p) {
                if ("before".equals(p.args[0])) p.setThrowable(new IllegalStateException("before"));
            }
            @Override public void after(Xp.Call p) {
                if ("after".equals(p.args[0])) p.setThrowable(new IllegalStateException("after"));
            }
        });
        // The caught exception's message must equal the argument, which shows which callback threw
        // it; Assert.fail runs only if invoke returned normally.
        for (String who : new String[]{"before", "after"}) {
            try {
                host.invoke(greet, new Target(), who);
                fail("no throw for " + who);
            } catch (IllegalStateException e) {
                assertEquals(who, e.getMessage());
            }
        }
    }
}
