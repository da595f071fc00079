/*
 * Stands in for a real transport in client tests: each sent message is stored in sent, passed to
 * the responder, and any non-null reply is fed back through the onMessage consumer on the same
 * thread before send returns; tests can also push server-initiated messages with deliver.
 */
package com.zalsavan.mcp.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/** Test transport: records what is sent, answers through a function and delivers given messages. */
class RecordingTransport implements McpTransport {

    /**
     * A CopyOnWriteArrayList because a test thread may read sent while another thread is inside
     * send.
     */
    final List<String> sent = new CopyOnWriteArrayList<>();
    private final Function<String, String> responder;
    private Consumer<String> onMessage;
    private boolean connected;

    RecordingTransport(Function<String, String> responder) {
        this.responder = responder;
    }

    void deliver(String message) {
        // setOnMessage must have been called before deliver, as the consumer is used without a
        // null check.
        onMessage.accept(message);
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public void send(String message) {
        sent.add(message);
        // A null reply means the message goes unanswered.
        String reply = responder.apply(message);
        if (reply != null) {
            deliver(reply);
        }
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public void setOnMessage(Consumer<String> messageConsumer) {
        this.onMessage = messageConsumer;
    }

    /**
     * Errors reported to this transport are dropped.
     */
    @Override
    public void setOnError(Consumer<Throwable> errorConsumer) {
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
