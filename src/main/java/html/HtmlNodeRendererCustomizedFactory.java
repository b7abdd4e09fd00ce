package html;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.node.Image;
import org.commonmark.node.Node;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.AttributeProviderContext;
import org.commonmark.renderer.html.AttributeProviderFactory;

import java.util.Map;

/**
 * Attributes for the exported HTML, which carries no style sheet of its own: images are scaled
 * down to the page width and tables get cell borders.
 */
public class HtmlNodeRendererCustomizedFactory implements AttributeProviderFactory {

    @Override
    public AttributeProvider create(AttributeProviderContext context) {
        return new AttributeProvider() {
            @Override
            public void setAttributes(Node node, String tagName, Map<String, String> attributes) {
                if (node instanceof Image) {
                    attributes.put("style", "max-width: 100%;");
                } else if (node instanceof TableBlock) {
                    attributes.put("border", "1");
                }
            }
        };
    }
}
