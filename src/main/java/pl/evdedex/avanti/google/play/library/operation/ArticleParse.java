/*
 * Operation that loads an article's final model. It opens the Folio.xml file in the article's root
 * folder, parses it with the injected reader and stores the resulting descriptor into the article.
 * The file is reached through the injected file and stream factories, and the parse uses the
 * right-binding flag given at construction. A missing file or a parse failure is sent to the
 * logging service as a viewer article error, written to the debug log and then rethrown, so the
 * operation still fails.
 */
package pl.evdedex.avanti.google.play.library.operation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.foliomodel.parser.FolioReaderException;
import pl.evdedex.avanti.google.play.foliomodel.parser.FolioXmlReader;
import pl.evdedex.avanti.google.play.logging.LoggingService;
import pl.evdedex.avanti.google.play.model.Article;
import pl.evdedex.avanti.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.avanti.google.play.persistence.PersistenceManager;
import pl.evdedex.avanti.google.play.utils.FileUtils;
import pl.evdedex.avanti.google.play.utils.factories.StreamFactory;

public class ArticleParse extends Operation<Void> {

	@Inject
	LoggingService _loggingService;
	@Inject
	FolioXmlReader _folioXmlReader;
	@Inject
	FileUtils _fileUtils;
	@Inject
	PersistenceManager _persistenceManager;
	@Inject
	StreamFactory _streamFactory;

	private Article _article;
	boolean _isRightBinding = false;

	public ArticleParse(Article article, boolean isRightBinding) {
		super(true);
		this._article = article;
		this._isRightBinding = isRightBinding;

		// Makes the article the owner of this operation.
		setOwner(article);
	}

	@Override
	public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable {

		try {
			File rootFolder = _article.getRoot();
			// parse final model from Folio.xml stored in the article root folder
			String filePath = rootFolder.getAbsolutePath() + File.separatorChar
					+ "Folio.xml";
			// The path is the root folder's absolute path, then the platform separator, then
			// Folio.xml.
			File file = _fileUtils.createFile(filePath);
			// try-with-resources closes the stream whether parsing succeeds or throws.
			try (InputStream inputStream = _streamFactory.createFileInputStream(file)) {
				ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(inputStream, rootFolder, _isRightBinding);
				// Passes the operation's _key, inherited from Operation, along with the
				// descriptor.
				_article.updateWith(_key, articleDescriptor);
			}

		} catch (FileNotFoundException e) {
			// A missing file is reported as MISSING_DATA, and a parse failure below as XML_PARSE.
			// Both use the article's folio id as the issue id and CANNOT_LOAD_ARTICLE as the
			// reason.
			_loggingService.createLogBuilder().setIssueId(_article.getFolio().getId()).setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
			.setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA).setArticleId(_article.getId())
			.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", (Object) null);
			// Rethrowing lets the operation fail as it would without the catch. Any other
			// throwable skips the log event and propagates directly.
			throw e;
		} catch (FolioReaderException e) {
			_loggingService.createLogBuilder().setIssueId(_article.getFolio().getId()).setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
			.setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE).setArticleId(_article.getId())
			.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
			throw e;
		}
	}
}
