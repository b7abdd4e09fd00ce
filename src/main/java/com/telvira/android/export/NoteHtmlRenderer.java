package com.telvira.android.export;

import android.text.TextUtils;

import bb.i_2;

import com.telvira.android.entity.NoteEntity;

import html.HtmlNodeRendererCustomizedFactory;
import html.LinkResolverIntercepter;
import app.log.AppLog;
import app.markdown.MarkdownGenerator;
import app.util.FileNameUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Both renderers turn a note's Markdown into an HTML document with the note title set. They differ
 * only in the front-matter default and in what they serialize.
 */
public abstract class NoteHtmlRenderer {

    public static String renderXhtml(boolean addFrontMatter, NoteEntity noteEntity) {
        String text = MarkdownGenerator.notesToMarkdown(addFrontMatter, noteEntity);
        // Null or empty Markdown is returned as-is, without building a document.
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        try {
            // This one list is handed to both builders below, so an extension added here reaches
            // both.
            List<aa.a_2> extensions = Arrays.asList(
                // markdown
                ba.a_2.c(),
                ja.a_2.g(),
                la.b.c(),
                pa.b.c(),
                ha.f_2.c(),
                na.b.c(),
                fa.b.d(),
                da.b.c()
            );

            jb.f_2 doc = gb.a_2.a(i_2.h()
                .k(extensions)
                .l(new LinkResolverIntercepter())
                .h(new HtmlNodeRendererCustomizedFactory())
                .o(new bb.f_2())
                .j(false)
                .m(false)
                .n("<br />")
                .i()
                .i(wa.e_2.a().j(extensions).g().c(text)));
            doc.q1(StandardCharsets.UTF_8);
            doc.C1(FileNameUtils.getNoteTitle(noteEntity));
            doc.w1().o(true).r(jb.f_2.a_2.a_3.xml);
            
            // Unlike renderHtml, this returns o1()'s output rather than the whole document.
            return doc.o1().F0();
        } catch (Exception e) {
            // On any failure the raw Markdown is returned. Callers may therefore receive non-HTML
            // text.
            AppLog.logException(e);
        }
        return text;
    }

    public static String renderHtml(NoteEntity noteEntity) {
        // The default form leaves out front matter.
        return renderHtml(false ,noteEntity);
    }

    public static String renderHtml(boolean addFrontMatter, NoteEntity noteEntity) {
        String text = MarkdownGenerator.notesToMarkdown(addFrontMatter, noteEntity);
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        try {
            List<aa.a_2> extensions = Arrays.asList(
                    // markdown
                    ba.a_2.c(),
                    ja.a_2.g(),
                    la.b.c(),
                    pa.b.c(),
                    ha.f_2.c(),
                    na.b.c(),
                    fa.b.d(),
                    da.b.c()
            );

            jb.f_2 doc = gb.a_2.a(i_2.h()
                    .k(extensions)
                    .l(new LinkResolverIntercepter())
                    .h(new HtmlNodeRendererCustomizedFactory())
                    .o(new bb.f_2())
                    .j(false)
                    .m(false)
                    .n("<br />")
                    .i()
                    .i(wa.e_2.a().j(extensions).g().c(text)));
            doc.q1(StandardCharsets.UTF_8);
            doc.C1(FileNameUtils.getNoteTitle(noteEntity));
            doc.w1().o(true).r(jb.f_2.a_2.a_3.xml);

            return doc.F0();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return text;
    }

}
