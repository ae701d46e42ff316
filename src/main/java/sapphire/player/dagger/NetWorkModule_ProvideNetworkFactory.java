/*
 * Wraps NetWorkModule.provideNetwork as a Dagger Factory that turns a Retrofit into the
 * NetworkService.
 */
package sapphire.player.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import sapphire.player.network.services.NetworkService;

public final class NetWorkModule_ProvideNetworkFactory implements Factory<NetworkService> {
  private final NetWorkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetWorkModule_ProvideNetworkFactory(
      NetWorkModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public NetworkService get() {
    // Retrofit is resolved from the provider on every get(), so any reuse of it depends on that
    // provider.
    return provideNetwork(module, retrofitProvider.get());
  }

  public static NetWorkModule_ProvideNetworkFactory create(
      NetWorkModule module, Provider<Retrofit> retrofitProvider) {
    return new NetWorkModule_ProvideNetworkFactory(module, retrofitProvider);
  }

  /**
   * Static entry point for callers that already hold a resolved Retrofit; a null service from the
   * module throws NullPointerException.
   */
  public static NetworkService provideNetwork(NetWorkModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(
        instance.provideNetwork(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
