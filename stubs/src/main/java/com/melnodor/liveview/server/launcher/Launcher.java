// Stand-in for the host server's web tier: installs Shiro's SecurityManager with the host realm,
// loads the dashboard's wiring and serves its @Path beans with Jersey (Jackson JSON) on
// http://localhost:<liveview.web.port>/ . Each request runs with a Shiro Subject bound to its
// thread and a session; with users configured ("liveview.users"), HTTP Basic credentials are
// required (401 without them), otherwise requests are unauthenticated (security off).
package com.melnodor.liveview.server.launcher;

import com.melnodor.liveview.server.auth.LiveViewAuthorizerRealm;
import com.melnodor.liveview.server.core.dashboard.LVWebApplicationConfiguration;
import com.melnodor.sb.util.Util;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class Launcher {

    private Launcher() {
    }

    /**
     * Starts the application in process as the host does: the security manager, then the wiring.
     */
    public static AnnotationConfigApplicationContext startApplication() {
        SecurityUtils.setSecurityManager(new DefaultSecurityManager(LiveViewAuthorizerRealm.getInstance()));
        return new AnnotationConfigApplicationContext(LVWebApplicationConfiguration.class);
    }

    /**
     * Serves the application's @Path beans on localhost at the given port (0 picks a free one).
     */
    public static HttpServer serve(AnnotationConfigApplicationContext context, int port) {
        ResourceConfig config = new ResourceConfig();
        config.registerInstances(context.getBeansWithAnnotation(Path.class).values().toArray());
        config.register(JacksonFeature.class);
        config.register(new SubjectBinder());
        return GrizzlyHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), config);
    }

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = startApplication();
        HttpServer server = serve(context, Util.getIntSystemProperty("liveview.web.port", 10080));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdownNow();
            context.close();
        }));
        System.out.println("Serving on http://localhost:" + server.getListener("grizzly").getPort() + "/");
    }

    /**
     * Binds a Subject, logged in from the request's Basic credentials, and a session to the
     * request's thread; unbinds them when the response leaves.
     */
    private static final class SubjectBinder implements ContainerRequestFilter, ContainerResponseFilter {

        @Override
        public void filter(ContainerRequestContext request) {
            Subject subject = new Subject.Builder(SecurityUtils.getSecurityManager()).buildSubject();
            if (LiveViewAuthorizerRealm.getInstance().hasUsers()) {
                String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
                try {
                    if (header == null || !header.startsWith("Basic ")) {
                        throw new AuthenticationException("no credentials");
                    }
                    String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                    int idx = credentials.indexOf(':');
                    subject.login(new UsernamePasswordToken(credentials.substring(0, Math.max(idx, 0)), credentials.substring(idx + 1)));
                } catch (AuthenticationException | IllegalArgumentException e) {
                    request.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                            .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"liveview\"").build());
                    return;
                }
            }
            subject.getSession(true);
            ThreadContext.bind(subject);
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            Subject subject = ThreadContext.getSubject();
            if (subject != null) {
                if (subject.getSession(false) != null) {
                    subject.getSession(false).stop();
                }
                ThreadContext.unbindSubject();
            }
        }
    }
}
