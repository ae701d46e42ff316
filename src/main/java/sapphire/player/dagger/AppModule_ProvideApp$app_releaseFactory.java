/*
 * Supplies the Application held by an AppModule as a Dagger Factory, so a component can wrap it in
 * a provider and pass it to the objects that depend on it.
 */
package sapphire.player.dagger;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideApp$app_releaseFactory
    implements Factory<Application> {
  private final AppModule module;

  public AppModule_ProvideApp$app_releaseFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return provideApp$app_release(module);
  }

  public static AppModule_ProvideApp$app_releaseFactory create(AppModule module) {
    return new AppModule_ProvideApp$app_releaseFactory(module);
  }

  public static Application provideApp$app_release(AppModule instance) {
    // If the module returns null, this throws NullPointerException with the message, so a null
    // Application never reaches dependents.
    return Preconditions.checkNotNull(
        instance.provideApp$app_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
