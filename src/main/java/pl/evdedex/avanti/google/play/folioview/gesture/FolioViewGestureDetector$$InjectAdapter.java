package pl.evdedex.avanti.google.play.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} inject adapter for the {@link FolioViewGestureDetector} class.
 */
@SuppressWarnings("ALL")
public final class FolioViewGestureDetector$$InjectAdapter
  extends Binding<FolioViewGestureDetector>
  implements Provider<FolioViewGestureDetector> {
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter() {
    // The keys must match the class's full name; true marks the binding as a singleton, matching
    // @Singleton.
    super("pl.evdedex.avanti.google.play.folioview.gesture.FolioViewGestureDetector", "members/pl.evdedex.avanti.google.play.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // These string keys must match the bound types' full names, or linking fails.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>) linker.requestBinding("pl.evdedex.avanti.google.play.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  /**
   * Used internally to retrieve dependencies of
   * a class according to its dependency graph.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are constructor dependencies; there are no injected fields, so injectMembersBindings
    // stays empty.
    getBindings.add(context);
    getBindings.add(listener);
  }

  /**
   * Returns a fully injected instance of the class that this Provider creates.
   */
  @Override
  public FolioViewGestureDetector get() {
    // Arguments follow the constructor's order: context, then listener.
    return new FolioViewGestureDetector(context.get(), listener.get());
  }

}
