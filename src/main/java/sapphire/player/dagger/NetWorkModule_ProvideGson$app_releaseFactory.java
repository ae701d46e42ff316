/*
 * Supplies a Gson instance from a NetWorkModule as a Dagger Factory; each get() asks the module
 * again and keeps no instance of its own.
 */
package sapphire.player.dagger;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetWorkModule_ProvideGson$app_releaseFactory implements Factory<Gson> {
  private final NetWorkModule module;

  public NetWorkModule_ProvideGson$app_releaseFactory(NetWorkModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideGson$app_release(module);
  }

  public static NetWorkModule_ProvideGson$app_releaseFactory create(NetWorkModule module) {
    return new NetWorkModule_ProvideGson$app_releaseFactory(module);
  }

  /**
   * Throws NullPointerException with the message if the module returns null.
   */
  public static Gson provideGson$app_release(NetWorkModule instance) {
    return Preconditions.checkNotNull(
        instance.provideGson$app_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
