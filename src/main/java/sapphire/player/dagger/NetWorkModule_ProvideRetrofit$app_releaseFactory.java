/*
 * Builds Retrofit from an OkHttpClient through the NetWorkModule as a Dagger Factory, pulling the
 * client from a provider.
 */
package sapphire.player.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetWorkModule_ProvideRetrofit$app_releaseFactory implements Factory<Retrofit> {
  private final NetWorkModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public NetWorkModule_ProvideRetrofit$app_releaseFactory(
      NetWorkModule module, Provider<OkHttpClient> okHttpClientProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Retrofit get() {
    // Calling get() twice calls the module twice; the component wraps this factory in DoubleCheck
    // so that it keeps one Retrofit.
    return provideRetrofit$app_release(module, okHttpClientProvider.get());
  }

  public static NetWorkModule_ProvideRetrofit$app_releaseFactory create(
      NetWorkModule module, Provider<OkHttpClient> okHttpClientProvider) {
    return new NetWorkModule_ProvideRetrofit$app_releaseFactory(module, okHttpClientProvider);
  }

  /**
   * Rejects a null Retrofit with NullPointerException carrying the message text.
   */
  public static Retrofit provideRetrofit$app_release(NetWorkModule instance, OkHttpClient okHttpClient) {
    return Preconditions.checkNotNull(
        instance.provideRetrofit$app_release(okHttpClient), "Cannot return null from a non-@Nullable @Provides method");
  }
}
