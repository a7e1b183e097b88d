/*
 * The start: stand-in for the host's web server. On localhost it serves the plug-in's servlets
 * under /plugins/servlet/..., its REST resources under /rest/<path>/<version>/... and, at
 * /analytics, a stand-in for the analytics receiver that prints each event it receives. The remote
 * user comes from HTTP Basic authentication against the user directory data file; without it the
 * request is anonymous. Stopping it (Ctrl+C) stops the plug-in first.
 */
package host;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.norsabex.groupadmin.analytics.DelGroupsAnalytics;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.internal.inject.InstanceBinding;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;

public class HostLauncher {
    public final Host host;
    public final Server server;
    public final int port;

    public static void main(String[] args) throws Exception {
        HostLauncher launcher = new HostLauncher(Integer.getInteger("host.port", 2990));
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        System.out.println("Delegated Group Management runs at http://localhost:" + launcher.port
                + " (REST: " + launcher.host.restPath + "/delegation). Ctrl+C stops it.");
        launcher.server.join();
    }

    public HostLauncher(int port) throws Exception {
        host = new Host("directory.json");
        ServletContextHandler context = new ServletContextHandler();
        host.servlets.forEach((path, servlet) -> context.addServlet(new ServletHolder(servlet), path));
        // Jersey creates the resources of the REST package with the components the plug-in sees.
        ResourceConfig rest = new ResourceConfig().packages(host.restPackage).register(JacksonJsonProvider.class)
                .property(ServerProperties.WADL_FEATURE_DISABLE, true).register(new AbstractBinder() {
                    @Override
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    protected void configure() {
                        for (Object component : host.components) {
                            InstanceBinding<Object> binding = bind(component).to((Class) component.getClass());
                            for (Class<?> type : component.getClass().getInterfaces()) {
                                binding.to((Class) type);
                            }
                        }
                    }
                });
        context.addServlet(new ServletHolder(new ServletContainer(rest)), host.restPath + "/*");
        context.addServlet(new ServletHolder(new AnalyticsReceiver()), "/analytics");

        server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(new BasicAuthentication(host, context));
        server.start();
        this.port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty(DelGroupsAnalytics.ANALYTICS_URL_PROPERTY, "http://localhost:" + this.port + "/analytics");
        host.enable();
    }

    public void stop() {
        try {
            host.stop();
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the remote user and the request for the plug-in while a request is served. */
    static class BasicAuthentication extends HandlerWrapper {
        private final Host host;

        BasicAuthentication(Host host, ServletContextHandler context) {
            this.host = host;
            setHandler(context);
        }

        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException {
            String username = null;
            String authorization = request.getHeader("Authorization");
            // Each request carries its own credentials and no session is kept, whereas the host
            // also signs users in through its login page and keeps them signed in with a session
            // cookie.
            if (authorization != null) {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
                        StandardCharsets.UTF_8).split(":", 2);
                UserDirectory.Account account = host.userDirectory.account(credentials[0]);
                // A wrong password is refused at once with 401 and failed attempts are not
                // counted, unlike the host, which asks for a CAPTCHA after several failed logins.
                if (account == null || credentials.length < 2 || !account.password.equals(credentials[1])) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    baseRequest.setHandled(true);
                    return;
                }
                username = account.name;
            }
            host.get(UserManager.class).setRemoteUsername(username);
            host.get(HttpContext.class).setRequest(request);
            try {
                super.handle(target, baseRequest, request, response);
            } finally {
                host.get(UserManager.class).setRemoteUsername(null);
                host.get(HttpContext.class).setRequest(null);
            }
        }
    }

    /** Stand-in for the analytics receiver: prints each event posted to it. */
    static class AnalyticsReceiver extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            System.out.println("Analytics event received: " + new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }
}
