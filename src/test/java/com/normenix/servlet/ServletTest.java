/*
 * Exercises the servlet filters, the gzip response classes and the user-row comparator against
 * interface stubs built by a dynamic proxy. Whatever a filter passes down its chain, or sets on
 * the response, is captured in atomic references for the asserts.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import org.junit.Test;

public class ServletTest {
    /**
     * Answers are name/value pairs matched by method name alone, so overloads share one answer.
     * Unmatched methods give false for a boolean return and null otherwise, so a stubbed method
     * returning any other primitive type needs an answer.
     */
    private static <T> T stub(Class<T> type, Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (method.getName().equals(answers[i])) return answers[i + 1];
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }

    @Test
    public void utf8FilterPassesTheRequestDownTheChain() throws Exception {
        HttpServletRequest request = stub(HttpServletRequest.class);
        HttpServletResponse response = stub(HttpServletResponse.class);
        AtomicReference<ServletRequest> passed = new AtomicReference<>();
        FilterChain chain = (req, res) -> passed.set(req);
        new UTF8Filter().doFilter(request, response, chain);
        assertSame(request, passed.get());
    }

    @Test
    public void error403FilterRefusesADirectRequestWithoutPassingItOn() throws Exception {
        AtomicReference<Integer> status = new AtomicReference<>();
        PrintWriter writer = new PrintWriter(new StringWriter());
        // The wrapper records setStatus and delegates everything else, including getWriter, to the
        // stub.
        HttpServletResponse response = new HttpServletResponseWrapper(stub(HttpServletResponse.class, "getWriter", writer)) {
            public void setStatus(int code) { status.set(code); }
        };
        AtomicReference<ServletRequest> passed = new AtomicReference<>();
        // The bare stub stands for a direct request, and passed stays null only if the filter
        // never calls the chain.
        new Error403Filter().doFilter(stub(HttpServletRequest.class), response, (req, res) -> passed.set(req));
        assertEquals(Integer.valueOf(403), status.get());
        assertNull(passed.get());
    }

    @Test
    public void gzipFilterPassesARequestWithoutGzipOnUnwrapped() throws Exception {
        // getHeader on this stub returns null, so the request carries no headers at all.
        HttpServletRequest request = stub(HttpServletRequest.class);
        HttpServletResponse response = stub(HttpServletResponse.class);
        AtomicReference<Object> passed = new AtomicReference<>();
        new GzipFilter().doFilter(request, response, (req, res) -> passed.set(res));
        assertSame(response, passed.get());
    }

    @Test
    public void gzipStreamWritesACommittedResponseUncompressed() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
        };
        // With isCommitted true, the stream is expected to write straight to getOutputStream, so
        // body holds the plain text rather than gzip bytes.
        HttpServletResponse response = stub(HttpServletResponse.class, "isCommitted", Boolean.TRUE, "getOutputStream", out);
        GzipResponseStream stream = new GzipResponseStream(response);
        stream.write("issue 7".getBytes());
        stream.close();
        assertEquals("issue 7", body.toString());
    }

    @Test
    public void activeUsersAreOrderedByNameWithNullsLast() {
        // One row has a null first element and one row is null itself. The expected order puts the
        // named rows alphabetically, then the row with the null name, then the null row.
        String[][] users = {{null, "x"}, {"bob"}, null, {"anna"}};
        Arrays.sort(users, new StringArrayComparator(null));
        assertArrayEquals(new String[][] {{"anna"}, {"bob"}, {null, "x"}, null}, users);
    }

    @Test
    public void gzipWrapperFlushesBeforeAnyOutputWasTaken() throws Exception {
        // No getOutputStream or getWriter call comes before flushBuffer, so the test only checks
        // that this call throws nothing.
        new GzipResponseWrapper(stub(HttpServletResponse.class)).flushBuffer();
    }
}
