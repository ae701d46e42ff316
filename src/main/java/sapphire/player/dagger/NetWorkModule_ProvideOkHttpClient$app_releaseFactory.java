/*
 * Builds the OkHttpClient from a Cache and a Context through the NetWorkModule, as a Dagger
 * Factory whose two inputs come from providers.
 */
package sapphire.player.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public final class NetWorkModule_ProvideOkHttpClient$app_releaseFactory
    implements Factory<OkHttpClient> {
  private final NetWorkModule module;

  private final Provider<Cache> cacheProvider;

  private final Provider<Context> contextProvider;

  public NetWorkModule_ProvideOkHttpClient$app_releaseFactory(
      NetWorkModule module,
      Provider<Cache> cacheProvider,
      Provider<Context> contextProvider) {
    this.module = module;
    this.cacheProvider = cacheProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public OkHttpClient get() {
    // The Cache is resolved before the Context because Java evaluates arguments left to right;
    // each provider's get() runs once per call here.
    return provideOkHttpClient$app_release(module, cacheProvider.get(), contextProvider.get());
  }

  public static NetWorkModule_ProvideOkHttpClient$app_releaseFactory create(
      NetWorkModule module, Provider<Cache> cacheProvider, Provider<Context> contextProvider) {
    return new NetWorkModule_ProvideOkHttpClient$app_releaseFactory(
        module, cacheProvider, contextProvider);
  }

  /**
   * Static form for callers that hold resolved values; it keeps no cache, and a null client from
   * the module raises NullPointerException.
   */
  public static OkHttpClient provideOkHttpClient$app_release(
      NetWorkModule instance, Cache cache, Context context) {
    return Preconditions.checkNotNull(
        instance.provideOkHttpClient$app_release(cache, context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
