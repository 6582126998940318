/*
 * Checks the response transformers against an OkHttp Response built with a 404 status and a body
 * that records whether it was closed. The tests cover passing the response through unchanged,
 * reading its status, and reading its body. They also check that the body is closed whether the
 * reader succeeds or throws, and cover the identity helpers and the single-element collection
 * wrapper.
 */
package com.sylelia.reactivex.rxokhttp.functions;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.sylelia.reactivex.rxokhttp.HttpStatus;

import org.junit.Test;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import okio.Buffer;
import okio.BufferedSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TransformersTest {

    /**
     * A body whose close sets a flag, so a test can prove the transformer closed it.
     */
    private static class TrackedBody extends ResponseBody {
        final Buffer source = new Buffer().writeUtf8("payload");
        boolean closed;

        @Override public MediaType contentType() { return MediaType.parse("text/plain"); }
        /**
         * Reports the bytes still unread in the buffer.
         */
        @Override public long contentLength() { return source.size(); }
        @Override public BufferedSource source() { return source; }
        @Override public void close() throws IOException { closed = true; super.close(); }
    }

    private static Response response(TrackedBody body) {
        // Response.Builder needs a request. The 404 code with its own message lets the status test
        // check both fields.
        return new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(404).message("Not Found").body(body).build();
    }

    @Test
    public void responseTransformersGiveTheResponseItsStatusAndItsBody() throws IOException {
        TrackedBody body = new TrackedBody();
        Response response = response(body);
        // Identity must return the very same Response, not a copy.
        assertSame(response, ResponseTransformer.identity().apply(response));

        HttpStatus status = ResponseTransformer.httpStatus().apply(response);
        assertEquals(404, status.code());
        assertEquals("Not Found", status.message());

        assertEquals("payload", ResponseTransformer.fromBody(ResponseBody::string).apply(response));
        // The body has been closed after ResponseBody::string read it.
        assertTrue(body.closed);
    }

    @Test
    public void fromBodyTurnsAnIOExceptionIntoARuntimeExceptionAndStillCloses() {
        TrackedBody body = new TrackedBody();
        try {
            // The reader throws a checked IOException, which must come out unchecked with the
            // original exception as its cause.
            ResponseTransformer.fromBody(b -> { throw new IOException("broken"); }).apply(response(body));
            fail();
        } catch (IOException e) {
            fail("IOException escaped");
        } catch (RuntimeException e) {
            // The cause carries the reader's original message.
            assertEquals("broken", e.getCause().getMessage());
        }
        // Closing must also happen on the failing path.
        assertTrue(body.closed);
    }

    @Test
    public void identitiesAndTheCollectionTransformer() throws IOException {
        Object value = new Object();
        assertSame(value, IoFunction.identity().apply(value));
        Buffer buffer = new Buffer();
        assertSame(buffer, BufferTransformer.identityOp().apply(buffer));
        assertEquals("text", StringResponseTransformer.identityOp().apply("text"));

        StringResponseTransformer<Integer> length = String::length;
        // The collection transformer wraps the single result: "four" has length 4 and comes back
        // as a one-element list.
        Collection<Integer> lengths = length.toCollectionTransformer().apply("four");
        assertEquals(Collections.singletonList(4), lengths);
    }
}
