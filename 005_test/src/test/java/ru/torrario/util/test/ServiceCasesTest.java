/*
 * Drives the SOAP and REST case runners against servers started inside the test. A JAX-WS endpoint
 * serves Echo over a free local port and is called through a payload-mode Dispatch. A JDK
 * HttpServer serves a JSON greeting and an empty reply. Each case is a classpath folder wrapped
 * into a descriptor, and every server is stopped in a finally block so a failed assertion still
 * frees its port.
 */
package ru.torrario.util.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.WebFault;

import org.dbunit.dataset.datatype.IDataTypeFactory;
import org.dbunit.ext.h2.H2DataTypeFactory;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.web.client.RestTemplate;
import org.testng.annotations.Test;

import ru.torrario.util.test.database.DataBaseTestDescriptor;
import ru.torrario.util.test.support.RestHelper;

@ContextConfiguration("classpath:db/db-context.xml")
public class ServiceCasesTest extends DataBaseContextTests {

    @WebFault(name = "EchoFault", targetNamespace = "http://test.example/echo")
    public static class EchoFault extends Exception {
        public EchoFault(String message) {
            super(message);
        }
    }

    @WebService(serviceName = "EchoService", targetNamespace = "http://test.example/echo")
    public static class Echo {
        @WebMethod
        public String echo(@WebParam(name = "text") String text) throws EchoFault {
            // Only the exact text "fail" gives a fault; any other text comes back upper-cased, for
            // example "abc" becomes "ABC".
            if ("fail".equals(text)) throw new EchoFault("cannot echo fail");
            return text.toUpperCase();
        }
    }

    @Override
    protected IDataTypeFactory getBaseDataTypeFactory() {
        return new H2DataTypeFactory();
    }

    @Override
    protected int getTimestampColumnsTolerance() {
        return 0;
    }

    @Override
    protected Set<String> getTolerantTimestampColumns() {
        return Collections.emptySet();
    }

    /**
     * Resolves the case folder from the classpath, so the folder must exist there; getResource
     * returns null otherwise, and getFile then throws. Only the name, path and directory are
     * given, and every other descriptor field is null.
     */
    private static DataBaseTestDescriptor<?> descriptor(String casePath) {
        File directory = new File(ServiceCasesTest.class.getClassLoader().getResource(casePath).getFile());
        return DataBaseTestDescriptor.forRegular(casePath, casePath, directory, null, null, null, null, null);
    }

    @Test
    public void soapCasesCompareAnswersAndFaults() throws Exception {
        // Set before the endpoint is published, so faults built by the JAX-WS runtime carry no
        // captured stack trace in their detail.
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "true");
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed right away because
        // Endpoint.publish needs a concrete address and must bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/echo";
        Endpoint endpoint = Endpoint.publish(address, new Echo());
        try {
            QName serviceName = new QName("http://test.example/echo", "EchoService");
            // The client reads the WSDL served at ?wsdl. PAYLOAD mode sends and receives only the
            // body element, so case files hold bare payload XML. EchoPort is the JAX-WS default
            // port name, the class name plus "Port".
            Dispatch<Source> dispatch = Service.create(new URL(address + "?wsdl"), serviceName)
                    .createDispatch(new QName("http://test.example/echo", "EchoPort"), Source.class, Service.Mode.PAYLOAD);
            // A matching answer gives true. A fault reply gives false instead of throwing. A wrong
            // expected answer makes the runner throw AssertionError.
            assertTrue(executeSoapTestRequest(dispatch, descriptor("soap/testEcho")));
            assertFalse(executeSoapTestRequest(dispatch, descriptor("soap/testFault")));
            expectThrows(AssertionError.class, () -> executeSoapTestRequest(dispatch, descriptor("soap/testWrong")));
        } finally {
            endpoint.stop();
        }
    }

    @Test
    public void restCasesCompareAnswersAndErrors() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/greet", exchange -> {
            JsonNode request = json.readTree(exchange.getRequestBody());
            String name = request.get("name").asText();
            // An empty name gives status 400 with an error body. Otherwise the status is 200; for
            // "ann" the body is {"length": 3, "greeting": "hello ann"}.
            byte[] body = (name.isEmpty() ? "{\"error\": \"name is empty\"}" : "{\"length\": " + name.length() + ", \"greeting\": \"hello " + name + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(name.isEmpty() ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/none", exchange -> {
            // A length of -1 sends status 200 with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/greet";
            File artifacts = getTestArtifactsDirectory("rest");
            // The last argument edits the request headers. Here it adds Basic authentication,
            // which the greet handler never reads.
            RestHelper.executeRestTestRequest(new RestTemplate(), artifacts, url, descriptor("rest/testOk"), headers -> headers.setBasicAuth("u", "p"));
            // The runner writes the received answer as actual.json into the artifacts folder.
            assertTrue(new File(artifacts, "actual.json").isFile());
            RestHelper.executeRestTestRequest(new RestTemplate(), artifacts, url, descriptor("rest/testError"), null);
            // The testUnexpected case throws IllegalStateException when sent to /greet. The next
            // line sends the same case to /none, which answers 200 with no body, and there it
            // passes.
            expectThrows(IllegalStateException.class, () -> RestHelper.executeRestTestRequest(new RestTemplate(), artifacts, url, descriptor("rest/testUnexpected"), null));
            RestHelper.executeRestTestRequest(new RestTemplate(), artifacts, url.replace("greet", "none"), descriptor("rest/testUnexpected"), null);
        } finally {
            server.stop(0);
        }
        // Gives "greet", the first path segment, for "greet/testOk".
        assertEquals(RestHelper.extractMethodName("greet/testOk"), "greet");
    }
}
