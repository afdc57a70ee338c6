/*
 * Starts a Spring context that exports a calculator over RMI and over the HTTP invoker, then calls
 * it through client proxies. The HTTP test puts the exporter behind a Jetty servlet with a gzip
 * handler, so it can check both directions: the client compresses its request body and receives a
 * gzip-encoded response. The RMI port is chosen before the context starts and passed through a
 * system property.
 */
package ru.torrario.util.spring.remoting;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;

import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import ru.torrario.util.io.IOUtils;
import ru.torrario.util.spring.remoting.httpinvoker.GzipHttpInvokerRequestExecutor;

public class RemotingTest {

    public interface Calculator {
        int add(int a, int b);
    }

    public static class SimpleCalculator implements Calculator {
        @Override
        public int add(int a, int b) {
            return a + b;
        }
    }

    private ClassPathXmlApplicationContext context;

    @BeforeClass
    public void startContext() throws IOException {
        // Opens a socket on port 0 to get a free port, closes it so the exporter can bind it, and
        // publishes the number. The same property supplies the port in the RMI URL below.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("test.rmi.port", String.valueOf(socket.getLocalPort()));
        }
        context = new ClassPathXmlApplicationContext("spring/remoting-context.xml");
    }

    @AfterClass(alwaysRun = true)
    public void closeContext() {
        context.close();
    }

    @Test
    public void rmiExporterIsRegisteredPerDescriptor() {
        RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
        proxy.setServiceUrl("rmi://localhost:" + System.getProperty("test.rmi.port") + "/rmi.calculator");
        proxy.setServiceInterface(Calculator.class);
        proxy.afterPropertiesSet();
        assertEquals(((Calculator) proxy.getObject()).add(2, 3), 5);
    }

    @Test
    public void gzipHttpInvokerCallsTheExportedService() throws Exception {
        // The exporter is taken from the context by its bean name "/calculator" and driven by hand
        // from the servlet.
        HttpInvokerServiceExporter exporter = context.getBean("/calculator", HttpInvokerServiceExporter.class);
        boolean[] gzippedRequest = new boolean[1];
        HttpServlet servlet = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                // The body is read completely so its gzip header can be checked. The wrapper then
                // replays the saved bytes, because the original request stream has already been
                // read and cannot be read again.
                byte[] body = org.apache.commons.io.IOUtils.toByteArray(request.getInputStream());
                gzippedRequest[0] = IOUtils.isCompressedByteArray(body);
                exporter.handleRequest(new HttpServletRequestWrapper(request) {
                    @Override
                    public ServletInputStream getInputStream() {
                        InputStream in = new ByteArrayInputStream(body);
                        return new ServletInputStream() {
                            @Override
                            public int read() throws IOException {
                                return in.read();
                            }

                            @Override
                            public boolean isFinished() {
                                return false;
                            }

                            @Override
                            public boolean isReady() {
                                return true;
                            }

                            @Override
                            public void setReadListener(ReadListener listener) {
                            }
                        };
                    }
                }, response);
            }
        };
        Server server = new Server(0);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(servlet), "/calculator");
        GzipHandler gzip = new GzipHandler();
        // A minimum size of 1 compresses even the small invoker response, and limiting gzip to
        // POST covers the invoker's request method.
        gzip.setMinGzipSize(1);
        gzip.setIncludedMethods("POST");
        gzip.setHandler(handler);
        server.setHandler(gzip);
        server.start();
        try {
            String[] responseEncoding = new String[1];
            HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
            // The port is taken from the running server, since port 0 let Jetty pick it.
            proxy.setServiceUrl("http://127.0.0.1:" + server.getURI().getPort() + "/calculator");
            proxy.setServiceInterface(Calculator.class);
            proxy.setHttpInvokerRequestExecutor(new GzipHttpInvokerRequestExecutor() {
                @Override
                protected InputStream readResponseBody(HttpInvokerClientConfiguration config, HttpURLConnection con) throws IOException {
                    // Records the response's Content-Encoding before delegating, so the test can
                    // see that the response was gzip-compressed on the wire.
                    responseEncoding[0] = con.getHeaderField("Content-Encoding");
                    return super.readResponseBody(config, con);
                }
            });
            proxy.afterPropertiesSet();
            assertEquals(((Calculator) proxy.getObject()).add(20, 22), 42);
            assertTrue(gzippedRequest[0], "request body is gzip-compressed");
            assertEquals(responseEncoding[0], "gzip");
        } finally {
            server.stop();
        }
    }
}
