/*
 * Converts a note into HTML. Each method gets the note's Markdown from MarkdownGenerator, parses
 * it with CommonMark and a set of extensions, and renders it with custom link and attribute
 * handling. Jsoup then parses the result again to set the charset and title and to switch to
 * XML-style pretty output. renderXhtml returns only the inner markup of the body, which
 * EpubExporter wraps in its own page, while renderHtml returns the whole document. Null or empty
 * Markdown is returned unchanged, and if rendering throws, the raw Markdown is returned instead.
 */
package com.telvira.android.export;

import android.text.TextUtils;

import com.telvira.android.entity.NoteEntity;

import html.HtmlNodeRendererCustomizedFactory;
import html.LinkResolverIntercepter;
import app.log.AppLog;
import app.markdown.MarkdownGenerator;
import app.util.FileNameUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.front.matter.YamlFrontMatterExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.heading.anchor.HeadingAnchorExtension;
import org.commonmark.ext.image.attributes.ImageAttributesExtension;
import org.commonmark.ext.ins.InsExtension;
import org.commonmark.ext.task.list.items.TaskListItemsExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.DefaultUrlSanitizer;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract class NoteHtmlRenderer {

    /**
     * addFrontMatter is passed through to the Markdown generator. The YAML front matter extension
     * then reads that leading block as front matter rather than as ordinary Markdown.
     */
    public static String renderXhtml(boolean addFrontMatter, NoteEntity noteEntity) {
        String text = MarkdownGenerator.notesToMarkdown(addFrontMatter, noteEntity);
        // TextUtils.isEmpty covers both null and "", and either one is returned as it is, so null
        // can come back to the caller.
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        try {
            // The same list goes to the parser, which builds the extension nodes, and to the
            // renderer, which outputs them; the two must stay in step.
            List<Extension> extensions = Arrays.asList(
                // markdown
                AutolinkExtension.create(),
                HeadingAnchorExtension.create(),
                ImageAttributesExtension.create(),
                TaskListItemsExtension.create(),
                TablesExtension.create(),
                InsExtension.create(),
                StrikethroughExtension.create(),
                YamlFrontMatterExtension.create()
            );

            // escapeHtml(false) passes raw HTML in the note through, percentEncodeUrls(false)
            // keeps URLs as written, and the soft break makes every single newline a visible line
            // break.
            Document doc = Jsoup.parse(HtmlRenderer.builder()
                .extensions(extensions)
                .nodeRendererFactory(new LinkResolverIntercepter())
                .attributeProviderFactory(new HtmlNodeRendererCustomizedFactory())
                .urlSanitizer(new DefaultUrlSanitizer())
                .escapeHtml(false)
                .percentEncodeUrls(false)
                .softbreak("<br />")
                .build()
                .render(Parser.builder().extensions(extensions).build().parse(text)));
            doc.charset(StandardCharsets.UTF_8);
            doc.title(FileNameUtils.getNoteTitle(noteEntity));
            // XML syntax writes void elements in self-closed form, which the XHTML sections built
            // by EpubExporter depend on.
            doc.outputSettings().prettyPrint(true).syntax(Document.OutputSettings.Syntax.xml);
            
            // Unlike renderHtml, this returns the body's content rather than the whole document.
            return doc.body().html();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Reached only after an exception, so the caller gets the Markdown source instead of HTML.
        return text;
    }

    public static String renderHtml(NoteEntity noteEntity) {
        // The one-argument form leaves out the front matter.
        return renderHtml(false ,noteEntity);
    }

    public static String renderHtml(boolean addFrontMatter, NoteEntity noteEntity) {
        String text = MarkdownGenerator.notesToMarkdown(addFrontMatter, noteEntity);
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        try {
            List<Extension> extensions = Arrays.asList(
                    // markdown
                    AutolinkExtension.create(),
                    HeadingAnchorExtension.create(),
                    ImageAttributesExtension.create(),
                    TaskListItemsExtension.create(),
                    TablesExtension.create(),
                    InsExtension.create(),
                    StrikethroughExtension.create(),
                    YamlFrontMatterExtension.create()
            );

            Document doc = Jsoup.parse(HtmlRenderer.builder()
                    .extensions(extensions)
                    .nodeRendererFactory(new LinkResolverIntercepter())
                    .attributeProviderFactory(new HtmlNodeRendererCustomizedFactory())
                    .urlSanitizer(new DefaultUrlSanitizer())
                    .escapeHtml(false)
                    .percentEncodeUrls(false)
                    .softbreak("<br />")
                    .build()
                    .render(Parser.builder().extensions(extensions).build().parse(text)));
            doc.charset(StandardCharsets.UTF_8);
            doc.title(FileNameUtils.getNoteTitle(noteEntity));
            doc.outputSettings().prettyPrint(true).syntax(Document.OutputSettings.Syntax.xml);

            return doc.html();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return text;
    }

}
