/*
 * Tests run SOAP calls against a throwaway HTTP server on the loopback address, so no outside
 * service is needed. Each test swaps a static endpoint URL field to the local server through
 * reflection and restores it in a finally block, so later tests see the old value. The server
 * records the request so the tests can check what was sent. The tests also check how the reply was
 * parsed.
 */
package com.melvenia.userdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvenia.charilaolaliotis.iAlert.dummy.WebService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SoapCallManagerTest {

    @Test
    public void registrationDataIsPostedAndTheReplyParsed() throws Exception {
        // Filled by the server's handler thread: slot 0 receives the SOAPAction header, slot 1 the
        // raw request body.
        final String[] received = new String[2];
        // The escaped ampersand in this reply must come back as a single & in the parsed property,
        // as asserted below.
        HttpServer server = soapServer("<ns2:getUserRegDataResponse xmlns:ns2=\"http://server.example/\">"
                + "<return>{\"EMAIL\":\"a&amp;b@example.com\"}</return></ns2:getUserRegDataResponse>", received);
        // SERVICE_URL is static, so the swap affects every SoapCallManager until the finally block
        // puts the old value back.
        Field url = SoapCallManager.class.getDeclaredField("SERVICE_URL");
        url.setAccessible(true);
        Object oldUrl = url.get(null);
        url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/ws");
        // Slot 0 takes the SoapObject given to doOnComplete, slot 1 any exception; the asserts
        // read them just after getRegistrationData returns, so the handler must have run by then.
        final Object[] completed = new Object[2];
        try {
            SoapCallManager manager = new SoapCallManager();
            manager.setMyhandler(new SoapCompletionHandler() {
                @Override
                public void doOnComplete(SoapObject resultData, Object item) {
                    completed[0] = resultData;
                }

                @Override
                public void doOnException(Exception ex) {
                    completed[1] = ex;
                }

                @Override
                public void doOnPost(String result, Object item) {
                }
            });

            String result = manager.getRegistrationData();

            assertNull(completed[1]);
            // The expected header value includes its surrounding double quotes.
            assertEquals("\"http://server.example//getUserRegData\"", received[0]);
            // Passing the body as the message prints the whole request if the check fails.
            assertTrue(received[1], received[1].contains("<n0:getUserRegData xmlns:n0=\"http://server.example/\">"
                    + "<arg0 i:type=\"d:string\"></arg0></n0:getUserRegData>"));
            SoapObject response = (SoapObject) completed[0];
            assertEquals("{\"EMAIL\":\"a&b@example.com\"}", response.getProperty(0).toString());
            // The returned string must match the text form of the same response handed to the
            // handler.
            assertEquals(response.toString(), result);
        } finally {
            url.set(null, oldUrl);
            server.stop(0);
        }
    }

    @Test
    public void loginInfoSendsBothNames() throws Exception {
        final String[] received = new String[2];
        HttpServer server = soapServer("<ns2:loginResponse xmlns:ns2=\"http://soap-server.example/\"><return>true</return>"
                + "</ns2:loginResponse>", received);
        Field url = WebService.class.getDeclaredField("URL");
        url.setAccessible(true);
        Object oldUrl = url.get(null);
        url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/ws");
        try {
            assertEquals("true", WebService.sendlogininfo("Ann", "Lee", "login"));
            // Checks only that each name appears as element text somewhere in the request.
            assertTrue(received[1], received[1].contains(">Ann<") && received[1].contains(">Lee<"));
        } finally {
            url.set(null, oldUrl);
            server.stop(0);
        }
    }

    /**
     * A SOAP server on this machine at /ws: it keeps each request's SOAPAction in received[0] and its body in
     * received[1], and answers with the envelope around body.
     */
    private static HttpServer soapServer(String body, String[] received) throws IOException {
        // Port 0 makes the system pick a free port, read back by callers through getAddress;
        // backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ws", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("SOAPAction");
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(request);
            }
            received[1] = request.toString("UTF-8");
            byte[] reply = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + body
                    + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
            // The length is sent up front, so the reply is fixed-length; closing the stream below
            // ends the exchange.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }
}
