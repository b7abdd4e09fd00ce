/*
 * Processor for formula nodes that removes every child of the node through the lookup context,
 * with the context's logger marking the start and end of the work under an empty id.
 */
package expression;

import render.DebugLogger;
import render.NodeContext;
import node.Node;

import java.util.Collections;
import java.util.Map;

public class NodeCleaner extends AbstractNodeProcessor {
    private final DebugLogger index;
    private final NodeContext lookup;

    public NodeCleaner(NodeContext lookup) {
        this.lookup = lookup;
        this.index = lookup.getLogger();
    }

    private void removeChildren(Node parent) {
        Node child = parent.firstChild();

        while(child != null) {
            // Read before removal so the walk continues once child is detached from its siblings.
            Node nextSibling = child.nextSibling();
            this.lookup.remove(child);
            child = nextSibling;
        }

    }

    @Override
    public void process(Node node) {
        String id = "";
        Map properties = this.lookup.getProperties(node, id, Collections.emptyMap());
        this.index.begin(id, properties);
        this.removeChildren(node);
        this.index.end(id);

    }
}
