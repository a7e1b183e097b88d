/*
 * Stand-in for the host application (JIRA): builds the host's stand-ins, with the user directory
 * of a data file, and starts the plug-in as its atlassian-plugin.xml declares it: the Active
 * Objects entities are migrated, the components and servlets are created with the host components
 * they import and the components declared before them, afterPropertiesSet is called and the data
 * file's delegations are added. HostLauncher serves it.
 */
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.MailSender;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.norsabex.groupadmin.ao.DelegationService;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host {
    private static final AtomicInteger databases = new AtomicInteger();

    public final String pluginKey;
    public final UserDirectory userDirectory;
    private final Map<Class<?>, Object> hostComponents = new LinkedHashMap<>();
    final List<Object> components = new ArrayList<>();
    final Map<String, HttpServlet> servlets = new LinkedHashMap<>();
    final String restPath;
    final String restPackage;

    public Host(String dataFile) throws Exception {
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Host.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        pluginKey = plugin.getAttribute("key");
        userDirectory = UserDirectory.load(dataFile);

        // Each Host gets a fresh in-memory HSQLDB database, so nothing survives a restart, and its
        // tables carry no AO_ prefix, whereas the host's Active Objects keeps data in the host's
        // database and prefixes each plug-in's tables with an AO_ name derived from a hash.
        EntityManager entityManager = EntityManagerBuilder.url("jdbc:hsqldb:mem:host" + databases.incrementAndGet())
                .username("sa").password("").none()
                .tableNameConverter(new UnderscoreTableNameConverter(Case.UPPER))
                .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER)).build();
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element entity : elements(plugin, "entity")) {
            entities.add(type(entity.getTextContent()));
        }
        entityManager.migrate(entities.toArray(new Class[0]));

        Map<String, List<URL>> soyFiles = new HashMap<>();
        for (Element webResource : elements(plugin, "web-resource")) {
            List<URL> files = new ArrayList<>();
            for (Element resource : elements(webResource, "resource")) {
                if (resource.getAttribute("type").equals("soy")) {
                    files.add(Host.class.getResource(resource.getAttribute("location")));
                }
            }
            soyFiles.put(pluginKey + ":" + webResource.getAttribute("key"), files);
        }

        for (Object hostComponent : new Object[] {new ActiveObjects(entityManager), new TransactionTemplate(),
                new CacheManager(), new CrowdService(userDirectory), new CrowdDirectoryService(userDirectory),
                new UserManager(userDirectory), new PluginSettingsFactory(), new HttpContext(),
                new PluginLicenseManager(pluginKey), new PluginLicenseEventRegistry(), new EventPublisher(),
                new TemplateRenderer(), new SoyTemplateRenderer(soyFiles), new PageBuilderService(), new MailSender()}) {
            hostComponents.put(hostComponent.getClass(), hostComponent);
        }
        // Only the host components that the descriptor imports reach the plug-in.
        for (Element componentImport : elements(plugin, "component-import")) {
            components.add(hostComponents.get(Class.forName(componentImport.getAttribute("interface"))));
        }
        for (Element component : elements(plugin, "component")) {
            // Components are built one by one in descriptor order, and a constructor gets only
            // imported host components and components already built, whereas Spring in the host
            // resolves constructor arguments by type whatever the declaration order.
            components.add(create(Class.forName(component.getAttribute("class"))));
        }
        for (Element servlet : elements(plugin, "servlet")) {
            servlets.put("/plugins/servlet" + elements(servlet, "url-pattern").get(0).getTextContent(),
                    (HttpServlet) create(Class.forName(servlet.getAttribute("class"))));
        }
        Element rest = elements(plugin, "rest").get(0);
        restPath = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
        restPackage = elements(rest, "package").get(0).getTextContent();

        // afterPropertiesSet runs here only once every component and servlet exists, whereas
        // Spring calls it on each bean right after that bean's own properties are set.
        for (Object component : components) {
            if (component instanceof InitializingBean) {
                ((InitializingBean) component).afterPropertiesSet();
            }
        }
        DelegationService delegationService = get(DelegationService.class);
        for (UserDirectory.DelegationEntry delegation : userDirectory.delegations) {
            delegationService.addGroupDelegation(delegation.group);
            for (String owner : delegation.userOwners) {
                delegationService.addUserOwner(delegation.group, get(UserManager.class).getUserProfile(owner).getUserKey().getStringValue());
            }
            for (String ownerGroup : delegation.groupOwners) {
                delegationService.addGroupOwner(delegation.group, ownerGroup);
            }
        }
    }

    /** The host tells every plug-in's listeners that this plug-in is enabled. */
    public void enable() {
        get(EventPublisher.class).publish(new PluginEnabledEvent(new Plugin(pluginKey)));
    }

    public void stop() throws Exception {
        // destroy is called in declaration order, while Spring destroys singletons in reverse
        // registration order.
        for (Object component : components) {
            if (component instanceof DisposableBean) {
                ((DisposableBean) component).destroy();
            }
        }
    }

    /** A host component or a component of the plug-in. */
    public <T> T get(Class<T> type) {
        if (hostComponents.containsKey(type)) {
            return type.cast(hostComponents.get(type));
        }
        return components.stream().filter(type::isInstance).map(type::cast).findFirst()
                .orElseThrow(() -> new IllegalStateException("Nothing provides " + type.getName()));
    }

    /** A class of the plug-in, created with what its public constructor takes. */
    private Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        List<Object> arguments = new ArrayList<>();
        for (Class<?> parameter : constructor.getParameterTypes()) {
            arguments.add(components.stream().filter(parameter::isInstance).findFirst().orElseThrow(
                    () -> new IllegalStateException(type.getName() + " needs " + parameter.getName() + ", which the descriptor does not provide")));
        }
        return constructor.newInstance(arguments.toArray());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<?>> type(String name) throws ClassNotFoundException {
        return (Class<? extends RawEntity<?>>) Class.forName(name);
    }

    private static List<Element> elements(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }
}
