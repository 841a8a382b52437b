/*
 * Holds an article's identity and folder, with the title and pages filled in by updateWith once
 * its descriptor is known.
 */
package pl.evdedex.avanti.google.play.model;

import java.io.File;
import java.util.Collections;
import java.util.List;

import pl.evdedex.avanti.google.play.model.vo.ArticleDescriptor;

/**
 * An article of an installed folio: a folder of the folio's content, with its title and pages
 * once its Folio.xml has been parsed.
 */
public class Article {
	private final Folio _folio;
	private final String _id;
	private final File _root;
	/**
	 * volatile so a reader on another thread sees the values set by updateWith; the title is null
	 * before that.
	 */
	private volatile String _title;
	private volatile List<File> _pages = Collections.emptyList();

	public Article(Folio folio, String id, File root) {
		_folio = folio;
		_id = id;
		_root = root;
	}

	public void updateWith(Object key, ArticleDescriptor descriptor) {
		_title = descriptor.title;
		// The descriptor's list is kept as given, not copied.
		_pages = descriptor.pages;
	}

	public Folio getFolio() {
		return _folio;
	}

	public String getId() {
		return _id;
	}

	public File getRoot() {
		return _root;
	}

	public String getTitle() {
		return _title;
	}

	public List<File> getPages() {
		return _pages;
	}
}
