package com.melvenia.userdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvenia.charilaolaliotis.iAlert.dummy.WebService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SoapCallManagerTest {

    @Test
    public void registrationDataIsPostedAndTheReplyParsed() throws Exception {
        final String[] received = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ws", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("SOAPAction");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            received[1] = body.toString("UTF-8");
            byte[] reply = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<ns2:getUserRegDataResponse xmlns:ns2=\"http://server.example/\">"
                    + "<return>{\"EMAIL\":\"a&amp;b@example.com\"}</return>"
                    + "</ns2:getUserRegDataResponse></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        Field url = SoapCallManager.class.getDeclaredField("SERVICE_URL");
        url.setAccessible(true);
        Object oldUrl = url.get(null);
        url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/ws");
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
            assertEquals("\"http://server.example//getUserRegData\"", received[0]);
            assertTrue(received[1], received[1].contains("<n0:getUserRegData xmlns:n0=\"http://server.example/\">"
                    + "<arg0 i:type=\"d:string\"></arg0></n0:getUserRegData>"));
            SoapObject response = (SoapObject) completed[0];
            assertEquals("{\"EMAIL\":\"a&b@example.com\"}", response.getProperty(0).toString());
            assertEquals(response.toString(), result);
        } finally {
            url.set(null, oldUrl);
            server.stop(0);
        }
    }

    @Test
    public void loginInfoSendsBothNames() throws Exception {
        final String[] received = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ws", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            received[0] = body.toString("UTF-8");
            byte[] reply = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<ns2:loginResponse xmlns:ns2=\"http://soap-server.example/\"><return>true</return>"
                    + "</ns2:loginResponse></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        Field url = WebService.class.getDeclaredField("URL");
        url.setAccessible(true);
        Object oldUrl = url.get(null);
        url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/ws");
        try {
            assertEquals("true", WebService.sendlogininfo("Ann", "Lee", "login"));
            assertTrue(received[0], received[0].contains(">Ann<") && received[0].contains(">Lee<"));
        } finally {
            url.set(null, oldUrl);
            server.stop(0);
        }
    }
}
