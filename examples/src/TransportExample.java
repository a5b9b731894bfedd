/*
 * Both parts run server and client in one process on the main thread, while the asynchronous
 * handlers run on other threads. The asynchronous client's data handler hands each reply to main
 * through a queue. A latch lets main wait for both close handlers before it closes the server.
 */
import com.zallador.um.modules.transport.AsynchronousServerTransport;
import com.zallador.um.modules.transport.AsynchronousTransport;
import com.zallador.um.modules.transport.ClientContextBuilderFactory;
import com.zallador.um.modules.transport.ServerContextBuilderFactory;
import com.zallador.um.modules.transport.SynchronousServerTransport;
import com.zallador.um.modules.transport.SynchronousTransport;
import com.zallador.um.modules.transport.TransportFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * A tcp server and client of the UM transport API exchanging messages, first blocking (streams),
 * then asynchronous (handlers called on the transport's threads). The first argument is the port
 * to use (default 9000); the asynchronous part uses the next one.
 */
public class TransportExample
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        blocking("tcp://localhost:" + port);
        asynchronous("tcp://localhost:" + (port + 1));
    }

    static void blocking(String url) throws IOException
    {
        // The server is bound before the client connects, so the connect finds a listener, and
        // accept then takes that connection on the same thread.
        SynchronousServerTransport server = TransportFactory.bind(ServerContextBuilderFactory.getBuilder(url).build());
        SynchronousTransport client = TransportFactory.connect(ClientContextBuilderFactory.getBuilder(url).build());
        SynchronousTransport accepted = server.accept();

        // the streams carry bytes only: each message goes with its length (writeUTF/readUTF)
        send(client, "hello");
        System.out.println("blocking server got: " + receive(accepted));
        send(accepted, "hello to you");
        System.out.println("blocking client got: " + receive(client));

        client.close();
        accepted.close();
        server.close();
    }

    static void send(SynchronousTransport transport, String message) throws IOException
    {
        // writeUTF sends a two-byte length and then the bytes of the text; DataOutputStream keeps
        // no buffer, so flushing the transport's stream sends the whole message.
        new DataOutputStream(transport.getOutputStream()).writeUTF(message);
        transport.getOutputStream().flush();
    }

    static String receive(SynchronousTransport transport) throws IOException
    {
        // readUTF blocks until all the bytes named by the length prefix have arrived, or throws
        // EOFException if the stream ends first.
        return new DataInputStream(transport.getInputStream()).readUTF();
    }

    static void asynchronous(String url) throws Exception
    {
        // One count comes from the server's close handler and one from the client's.
        CountDownLatch closed = new CountDownLatch(2);
        // the server echoes each message in upper case
        AsynchronousServerTransport server = TransportFactory.bind(ServerContextBuilderFactory.getBuilder(url).build(),
                transport -> System.out.println("async server accepted a client"),
                (buffer, transport) -> {
                    // There is no framing here: the buffer holds whatever bytes were available
                    // when the read fired, so one call may carry part of a message or several
                    // messages.
                    String text = StandardCharsets.UTF_8.decode(buffer).toString();
                    System.out.println("async server got: " + text);
                    try {
                        transport.write(StandardCharsets.UTF_8.encode(text.toUpperCase()));
                    } catch (IOException e) {
                        // If the echo cannot be written, the connection is closed instead of
                        // letting the exception leave the handler.
                        transport.close();
                    }
                },
                transport -> { System.out.println("async server: client gone"); closed.countDown(); });

        // A SynchronousQueue has no capacity, so put in the client's handler waits until main
        // polls for the reply.
        SynchronousQueue<String> replies = new SynchronousQueue<>();
        AsynchronousTransport client = TransportFactory.connect(ClientContextBuilderFactory.getBuilder(url).build(),
                transport -> System.out.println("async client connected"),
                (buffer, transport) -> {
                    try {
                        replies.put(StandardCharsets.UTF_8.decode(buffer).toString());
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again and the reply is dropped, so main's poll
                        // for that reply times out.
                        Thread.currentThread().interrupt();
                    }
                },
                transport -> { System.out.println("async client closed"); closed.countDown(); });

        for (String message : new String[] { "first", "second", "third" }) {
            client.write(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
            // If no reply arrives within 10 seconds, poll returns null and "async client got:
            // null" is printed.
            System.out.println("async client got: " + replies.poll(10, TimeUnit.SECONDS));
        }
        client.close();
        // The wait gives up after 10 seconds, so the server is closed even if a close handler
        // never runs.
        closed.await(10, TimeUnit.SECONDS);
        server.close();
    }
}
