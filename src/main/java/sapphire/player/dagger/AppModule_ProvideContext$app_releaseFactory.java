/*
 * Supplies the Context held by an AppModule as a Dagger Factory; each get() asks the module again
 * and keeps no instance of its own.
 */
package sapphire.player.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideContext$app_releaseFactory implements Factory<Context> {
  private final AppModule module;

  public AppModule_ProvideContext$app_releaseFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext$app_release(module);
  }

  public static AppModule_ProvideContext$app_releaseFactory create(AppModule module) {
    return new AppModule_ProvideContext$app_releaseFactory(module);
  }

  public static Context provideContext$app_release(AppModule instance) {
    // If the module returns null, this throws NullPointerException with the message, so no null
    // Context is passed on to the OkHttpClient factory.
    return Preconditions.checkNotNull(
        instance.provideContext$app_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
