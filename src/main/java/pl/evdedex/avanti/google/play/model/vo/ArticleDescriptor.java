/*
 * Plain holder of parsed values whose title and list Article.updateWith takes over.
 */
package pl.evdedex.avanti.google.play.model.vo;

import java.io.File;
import java.util.List;

/**
 * An article as its Folio.xml describes it: its title and its pages in reading order.
 */
public class ArticleDescriptor {
	public String title;
	public List<File> pages;
}
