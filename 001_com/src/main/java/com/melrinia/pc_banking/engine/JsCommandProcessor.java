/*
 * Passes commands from calling threads to a polling consumer and blocks each caller until its
 * answer arrives. invoke queues a waiter and waits on its latch. The consumer reads the oldest
 * pending command with check and answers it with free, which removes that same head entry and
 * releases its caller, so answers follow queue order.
 */
package com.melrinia.pc_banking.engine;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;

public class JsCommandProcessor {
    
    private static final JsCommandProcessor INSTANCE = new JsCommandProcessor(); 
    
    private Queue<CommandWaiter> commands = new ConcurrentLinkedDeque<>();
    
    public static JsCommandProcessor getInstance() {
        return INSTANCE;
    }
    
    public Object invoke(Command cmd) throws Exception {
        CommandWaiter cw = new CommandWaiter(cmd);
        commands.add(cw);
        cw.latch.await();
        Object result = cw.result;
        // A result map carrying an "error" key becomes an IllegalStateException with that value's
        // text instead of being returned.
        if (result instanceof Map) {
            Map resultMap = (Map) result;
            if (resultMap.containsKey("error"))
                throw new IllegalStateException("" + resultMap.get("error"));
        }
        return result;
    }
    
    public void free(Object result) throws Exception{
        // Call only while a command is pending; the removed head is the entry check returns.
        CommandWaiter cw = commands.poll();
        cw.result = result;
        cw.latch.countDown();
    };
    
    public Command check() throws Exception {
        CommandWaiter cw = commands.peek();
        if (cw == null)
            return null;
        return cw.command;
    }
    
    public static class Command {
        public final String commandId;
        public final Object payload;
        public Command(String commandId) {
            this(commandId, null);
        }
        public Command(String commandId, Object payload) {
            this.commandId = commandId;
            this.payload = payload;
        }
    }    
    
    static class CommandWaiter {
        final Command command;
        CountDownLatch latch = new CountDownLatch(1);
        volatile Object result;
        
        CommandWaiter(Command command) {
            this.command = command;
        }
    }
    
}
