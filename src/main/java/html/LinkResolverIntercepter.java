package html;

import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.renderer.NodeRenderer;
import org.commonmark.renderer.html.HtmlNodeRendererContext;
import org.commonmark.renderer.html.HtmlNodeRendererFactory;
import org.commonmark.renderer.html.HtmlWriter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Renders Markdown links. A destination without a scheme that starts with "www.", such as
 * "www.example.com", is resolved to an http link instead of a path relative to the page; any other
 * destination is written as given.
 */
public class LinkResolverIntercepter implements HtmlNodeRendererFactory {

    @Override
    public NodeRenderer create(final HtmlNodeRendererContext context) {
        return new NodeRenderer() {
            @Override
            public Set<Class<? extends Node>> getNodeTypes() {
                // Only Link nodes come here; every other node keeps the default rendering.
                return Collections.<Class<? extends Node>>singleton(Link.class);
            }

            @Override
            public void render(Node node) {
                Link link = (Link) node;
                String destination = link.getDestination();
                if (destination.toLowerCase(Locale.ROOT).startsWith("www.")) {
                    destination = "http://" + destination;
                }
                Map<String, String> attributes = new LinkedHashMap<>();
                // encodeUrl is applied after the prefix is added, so the href is the full, escaped
                // address.
                attributes.put("href", context.encodeUrl(destination));
                if (link.getTitle() != null) {
                    attributes.put("title", link.getTitle());
                }
                HtmlWriter html = context.getWriter();
                // extendAttributes passes the attributes to the registered attribute providers, so
                // they can add to or override the href and title set above.
                html.tag("a", context.extendAttributes(link, "a", attributes));
                // The following sibling is read before each child is rendered, and the loop walks
                // to it afterwards.
                Node child = link.getFirstChild();
                while (child != null) {
                    Node next = child.getNext();
                    context.render(child);
                    child = next;
                }
                html.tag("/a");
            }
        };
    }
}
