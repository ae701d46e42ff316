/*
 * Builds the OkHttp Cache by passing the Application from a provider into the NetWorkModule, as a
 * Dagger Factory.
 */
package sapphire.player.dagger;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;

public final class NetWorkModule_ProvideOkHttpCache$app_releaseFactory implements Factory<Cache> {
  private final NetWorkModule module;

  /**
   * Held as a Provider so the Application is resolved when get() runs, not when this factory is
   * constructed.
   */
  private final Provider<Application> appProvider;

  public NetWorkModule_ProvideOkHttpCache$app_releaseFactory(
      NetWorkModule module, Provider<Application> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public Cache get() {
    return provideOkHttpCache$app_release(module, appProvider.get());
  }

  public static NetWorkModule_ProvideOkHttpCache$app_releaseFactory create(
      NetWorkModule module, Provider<Application> appProvider) {
    return new NetWorkModule_ProvideOkHttpCache$app_releaseFactory(module, appProvider);
  }

  /**
   * A null Cache from the module is rejected with NullPointerException instead of being passed on
   * to the HTTP client.
   */
  public static Cache provideOkHttpCache$app_release(NetWorkModule instance, Application app) {
    return Preconditions.checkNotNull(
        instance.provideOkHttpCache$app_release(app), "Cannot return null from a non-@Nullable @Provides method");
  }
}
