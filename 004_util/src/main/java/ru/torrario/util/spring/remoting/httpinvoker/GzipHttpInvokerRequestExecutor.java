/*
 * Client-side HTTP invoker executor that compresses the serialized invocation with
 * IOUtils.compressByteArray before sending it.
 */
package ru.torrario.util.spring.remoting.httpinvoker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

import ru.torrario.util.io.IOUtils;

/**
 * Стандартный исполнитель {@code SimpleHttpInvokerRequestExecutor} с возможностью сжатия запроса Gzip алгоритмом
 */
public class GzipHttpInvokerRequestExecutor extends SimpleHttpInvokerRequestExecutor {
    
    @Override
    protected void writeRequestBody(HttpInvokerClientConfiguration config, HttpURLConnection con, ByteArrayOutputStream baos) throws IOException {
        // The whole body is compressed in memory before writing and no Content-Encoding header is
        // set here; the exporter in this package decompresses every request body regardless of
        // headers.
        con.getOutputStream().write(IOUtils.compressByteArray(baos.toByteArray()));
    }
}
