/*
 * Starts a loopback HTTP server on a free port whose /echo handler answers with "got " followed by
 * the request body. HttpPost is then checked both as a library call and through main, which reads
 * stdin and prints to stdout.
 */
package com.normenix.util.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import org.junit.Test;

public class HttpPostTest {
    @Test
    public void postsTheBodyAndReadsTheAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The declared length is the body plus the four bytes of "got ".
            exchange.sendResponseHeaders(200, body.length + 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("got ".getBytes());
                out.write(body);
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
            assertEquals("got issue 42", new HttpPost().post(url, "issue 42"));
            // a character whose bytes fall on both sides of a 64-byte read
            String text = "x".repeat(59) + "\u00e9t\u00e9";
            assertEquals("got " + text, new HttpPost().post(url, text));

            // standard input that arrives in two pieces is posted whole
            InputStream in = System.in;
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // SequenceInputStream serves the first stream's bytes and then the second's, so a
            // single read may return only "issue ".
            System.setIn(new SequenceInputStream(new ByteArrayInputStream("issue ".getBytes()), new ByteArrayInputStream("43".getBytes())));
            System.setOut(new PrintStream(printed, true));
            try {
                HttpPost.main(new String[] {url.toString()});
            } finally {
                System.setIn(in);
                System.setOut(out);
            }
            // trim drops any line ending that main prints after the answer.
            assertEquals("got issue 43", printed.toString().trim());
        } finally {
            server.stop(0);
        }
    }
}
