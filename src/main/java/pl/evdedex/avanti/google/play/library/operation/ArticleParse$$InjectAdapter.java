/*
 * Fills the injected fields of an ArticleParse, which takes its own constructor arguments and so
 * cannot be created here. attach looks up five service bindings plus the members binding of the
 * Operation superclass. injectMembers sets the five fields, then hands the same object to that
 * superclass binding so the fields Operation declares are filled too. attach must run before
 * injectMembers, because injectMembers reads the bindings attach stores.
 */
package pl.evdedex.avanti.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.avanti.google.play.foliomodel.parser.FolioXmlReader;
import pl.evdedex.avanti.google.play.logging.LoggingService;
import pl.evdedex.avanti.google.play.persistence.PersistenceManager;
import pl.evdedex.avanti.google.play.utils.FileUtils;
import pl.evdedex.avanti.google.play.utils.factories.StreamFactory;

public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {

  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> operation;

  public ArticleParse$$InjectAdapter() {
    // The null provide key means the framework cannot be asked for an ArticleParse instance, only
    // for injection of its fields. false makes the binding not a singleton.
    super(null, "members/pl.evdedex.avanti.google.play.library.operation.ArticleParse", false, ArticleParse.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("pl.evdedex.avanti.google.play.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.avanti.google.play.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.avanti.google.play.persistence.PersistenceManager", ArticleParse.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("pl.evdedex.avanti.google.play.logging.LoggingService", ArticleParse.class);
    // The members/ prefix asks for field injection of Operation, not for an instance of it.
    operation = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.avanti.google.play.library.operation.Operation", ArticleParse.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_loggingService);
    // The superclass binding is listed with the field bindings because injectMembers calls it.
    injectMembersBindings.add(operation);
  }

  @Override
  public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._loggingService = _loggingService.get();
    // The superclass fields are filled last, after this class's own five.
    operation.injectMembers(object);
  }

}
