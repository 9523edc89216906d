/*
 * Base for Vert.x event-bus codecs whose wire form is a 4-byte length followed by the
 * Java-serialized object, while local deliveries hand over the sent object itself. A subclass
 * passes the name under which the codec is registered and later chosen through delivery options.
 */
package io.elbetix.node.monitoring.eventbus;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

/**
 * User codec known by its name: hands the same object on within the process and carries it over
 * the wire as length-prefixed Java serialization.
 */
public abstract class AbstractCodec<T> implements MessageCodec<T, T> {

    private final String name;

    protected AbstractCodec(String name) {
        this.name = name;
    }

    @Override
    public void encodeToWire(Buffer buffer, T value) {
        var bytes = new ByteArrayOutputStream();
        try (var out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The int prefix is the serialized length, so decodeFromWire knows where this message ends
        // even when the buffer holds other bytes around it.
        buffer.appendInt(bytes.size()).appendBytes(bytes.toByteArray());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T decodeFromWire(int pos, Buffer buffer) {
        // Skips the 4-byte prefix at pos; for example pos 4 with a length of 200 reads bytes 8 to
        // 208.
        int start = pos + Integer.BYTES;
        try (var in = new ObjectInputStream(new ByteArrayInputStream(buffer.getBytes(start, start + buffer.getInt(pos))))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public T transform(T value) {
        // Local sends skip serialization, so sender and receiver share one instance.
        return value;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public byte systemCodecID() {
        // -1 marks a user codec to Vert.x rather than a built-in one.
        return -1;
    }
}
