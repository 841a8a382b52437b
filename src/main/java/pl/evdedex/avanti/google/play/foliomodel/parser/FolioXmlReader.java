/*
 * Pull-parses one article description from a stream into an ArticleDescriptor: the title from the
 * article element and the src of each page element, resolved against the given folder. Element
 * nesting is not checked, so page elements are collected wherever they occur, and the stream is
 * not closed here.
 */
package pl.evdedex.avanti.google.play.foliomodel.parser;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.evdedex.avanti.google.play.model.vo.ArticleDescriptor;

/**
 * Reads an article's Folio.xml: {@code <article title="..."><page src="page1.html"/>...</article>},
 * pages relative to the article's folder.
 */
@Singleton
public class FolioXmlReader {

	@Inject
	public FolioXmlReader() {
	}

	/**
	 * The pages come in document order, reversed for a right-bound folio.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream inputStream, File rootFolder, boolean isRightBinding) throws FolioReaderException {
		ArticleDescriptor descriptor = new ArticleDescriptor();
		// The list exists before parsing begins, so an article without page elements ends with an
		// empty list rather than null.
		descriptor.pages = new ArrayList<File>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("article")) {
					// A missing title attribute gives null, and a later article element overwrites
					// an earlier title.
					descriptor.title = parser.getAttributeValue(null, "title");
				} else if (event == XmlPullParser.START_TAG && parser.getName().equals("page")) {
					// src is resolved against rootFolder, so page1.html under articles/01 becomes
					// articles/01/page1.html.
					descriptor.pages.add(new File(rootFolder, parser.getAttributeValue(null, "src")));
				}
			}
		} catch (XmlPullParserException e) {
			throw new FolioReaderException("Folio.xml is malformed.", e);
		} catch (IOException e) {
			throw new FolioReaderException("Folio.xml cannot be read.", e);
		}
		if (isRightBinding) {
			// Reversal happens after parsing, so pages a, b, c become c, b, a for a right-bound
			// folio.
			Collections.reverse(descriptor.pages);
		}
		return descriptor;
	}
}
