/*
 * Server-side HTTP invoker exporter that decompresses every request body before deserialization.
 * When the deserialized invocation is also a SecurityContext, it attaches details built from the
 * HTTP request to that context's authentication. The superclass calls decorateInputStream while
 * reading the invocation, so readRemoteInvocation receives the already decompressed object.
 */
package ru.torrario.util.spring.remoting.httpinvoker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;

import ru.torrario.util.io.IOUtils;

/**
 * Стандартный экспортер {@code HttpInvokerServiceExporter} с возможностью распаковкой запроса Gzip алгоритмом и позволяющий извлечь в {@code SecurityContext} данные об авторизации.
 */
public class GzipHttpInvokerServiceExporter extends HttpInvokerServiceExporter {

    /**
     * Optional; while it is null, invocations are returned without touching any security context.
     */
    private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource;

    /**
     * Установка стратегии получения дополнительных данных об авторизации.
     */
    public void setAuthenticationDetailsSource(AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource) {
        this.authenticationDetailsSource = authenticationDetailsSource;
    }

    @Override
    protected InputStream decorateInputStream(HttpServletRequest request, InputStream is) throws IOException {
        // The whole body is read into memory, decompressed and wrapped in a new stream; every body
        // is treated as compressed, and there is no path for plain input.
        return new ByteArrayInputStream(IOUtils.deCompressByteArray(IOUtils.toByteArray(is)));
    }

    @Override
    protected RemoteInvocation readRemoteInvocation(HttpServletRequest request) throws IOException, ClassNotFoundException {
        RemoteInvocation remoteInvocation = super.readRemoteInvocation(request);
        // Only invocations that implement SecurityContext are changed, and only when a details
        // source has been set.
        if (remoteInvocation instanceof SecurityContext && authenticationDetailsSource != null) {
            final SecurityContext securityContext = (SecurityContext) remoteInvocation;
            final Authentication authentication = securityContext.getAuthentication();
            // Details can be set only on an AbstractAuthenticationToken; any other Authentication
            // type, or none, passes through unchanged. After the details are attached, the
            // authentication is set back on the context.
            if (authentication instanceof AbstractAuthenticationToken) {
                ((AbstractAuthenticationToken) authentication).setDetails(authenticationDetailsSource.buildDetails(request));
                securityContext.setAuthentication(authentication);
            }
        }
        return remoteInvocation;
    }
}
