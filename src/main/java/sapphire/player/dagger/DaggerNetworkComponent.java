/*
 * Builds and holds the app's networking object graph and hands out objects that depend on it.
 * Builder collects an AppModule (required) and a NetWorkModule (defaulted), and the constructor
 * passes both to initialize, which chains five providers: Application feeds the OkHttp Cache,
 * Cache and Context feed the OkHttpClient, and the client feeds Retrofit. Each of those five is
 * wrapped in DoubleCheck, so it is built on first use and then reused for the life of this
 * component. The NetworkService, every presenter and every view-model factory are made again on
 * each request from the cached Retrofit. The inject methods push such factories, or the service
 * itself, into activities, fragments, dialogs and the messaging service.
 */
package sapphire.player.dagger;

import android.app.Application;
import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import sapphire.player.fcm.PlayerFirebaseMessagingService;
import sapphire.player.fcm.PlayerFirebaseMessagingService_MembersInjector;
import sapphire.player.generals.App;
import sapphire.player.network.services.NetworkService;
import sapphire.player.screens.auth.AuthPresenter;
import sapphire.player.screens.block.CategoryPresenter;
import sapphire.player.screens.collection.CollectionPresenter;
import sapphire.player.screens.iptvservice.channel.IpTvPlayerPresenter;
import sapphire.player.screens.iptvservice.main.IpTvServicePresenter;
import sapphire.player.screens.main.favoriteFragment.FavoriteViewModelFactory;
import sapphire.player.screens.main.favoriteFragment.FavouriteFragment;
import sapphire.player.screens.main.favoriteFragment.FavouriteFragment_MembersInjector;
import sapphire.player.screens.main.searchFragment.SearchFragment;
import sapphire.player.screens.main.searchFragment.SearchFragment_MembersInjector;
import sapphire.player.screens.main.searchFragment.SearchViewModelFactory;
import sapphire.player.screens.main.titleFragment.TitleFragment;
import sapphire.player.screens.main.titleFragment.TitleFragment_MembersInjector;
import sapphire.player.screens.main.titleFragment.TitleViewModelFactory;
import sapphire.player.screens.movie.MoviePreviewPresenter;
import sapphire.player.screens.movie.comments.CommentsPresenter;
import sapphire.player.screens.offer.PublicOfferDialogFragment;
import sapphire.player.screens.offer.PublicOfferDialogFragment_MembersInjector;
import sapphire.player.screens.offer.PublicOfferViewModelFactory;
import sapphire.player.screens.service.ServicePresenter;
import sapphire.player.screens.user_data.user_profile.ProfileData;
import sapphire.player.screens.user_data.user_profile.ProfileData_MembersInjector;
import sapphire.player.screens.username.UsernameActivity;
import sapphire.player.screens.username.UsernameActivity_MembersInjector;
import sapphire.player.screens.username.UsernameViewModelFactory;
import sapphire.player.screens.watch.WatchPresenter;
import sapphire.player.screens.watchtogether.PickFriendsDialogFragment;
import sapphire.player.screens.watchtogether.PickFriendsDialogFragment_MembersInjector;
import sapphire.player.screens.watchtogether.PickFriendsDialogViewModelFactory;
import sapphire.player.screens.watchtogether.WatchTogetherDialogFragment;
import sapphire.player.screens.watchtogether.WatchTogetherDialogFragment_MembersInjector;
import sapphire.player.screens.watchtogether.activity.WatchTogetherActivity;
import sapphire.player.screens.watchtogether.activity.WatchTogetherActivity_MembersInjector;
import sapphire.player.screens.watchtogether.activity.WatchTogetherUserActivity;
import sapphire.player.screens.watchtogether.activity.WatchTogetherUserActivity_MembersInjector;
import sapphire.player.screens.watchtogether.activity.WatchTogetherViewModelFactory;

public final class DaggerNetworkComponent implements NetworkComponent {
  /**
   * These five providers are assigned only in initialize, in dependency order, and each is a
   * DoubleCheck wrapper whose get() builds its value once and returns that same instance
   * afterwards.
   */
  private Provider<Application> provideApp$app_releaseProvider;

  private Provider<Cache> provideOkHttpCache$app_releaseProvider;

  private Provider<Context> provideContext$app_releaseProvider;

  private Provider<OkHttpClient> provideOkHttpClient$app_releaseProvider;

  private Provider<Retrofit> provideRetrofit$app_releaseProvider;

  /**
   * Kept after initialize because networkService() calls the module directly on every request
   * instead of going through a cached provider.
   */
  private final NetWorkModule netWorkModule;

  private DaggerNetworkComponent(
      AppModule appModuleParam,
      NetWorkModule netWorkModuleParam) {

    this.netWorkModule = netWorkModuleParam;

    // initialize runs inside the constructor, so no public method can ever see an unassigned
    // provider field.
    initialize(appModuleParam, netWorkModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each view-model factory getter builds a new factory per call, around a NetworkService from
   * networkService(); the single cached Retrofit is shared by all of them.
   */
  private PickFriendsDialogViewModelFactory getPickFriendsDialogViewModelFactory() {
    return new PickFriendsDialogViewModelFactory(networkService());
  }

  private WatchTogetherViewModelFactory getWatchTogetherViewModelFactory() {
    return new WatchTogetherViewModelFactory(networkService());
  }

  private UsernameViewModelFactory getUsernameViewModelFactory() {
    return new UsernameViewModelFactory(networkService());
  }

  private PublicOfferViewModelFactory getPublicOfferViewModelFactory() {
    return new PublicOfferViewModelFactory(networkService());
  }

  private TitleViewModelFactory getTitleViewModelFactory() {
    return new TitleViewModelFactory(networkService());
  }

  private FavoriteViewModelFactory getFavoriteViewModelFactory() {
    return new FavoriteViewModelFactory(networkService());
  }

  private SearchViewModelFactory getSearchViewModelFactory() {
    return new SearchViewModelFactory(networkService());
  }

  @SuppressWarnings("unchecked")
  private void initialize(
      final AppModule appModuleParam, final NetWorkModule netWorkModuleParam) {

    // Order matters: each provider is read as an argument to the next factory, so assigning a
    // later one first would store null and fail with NullPointerException on its first get().
    this.provideApp$app_releaseProvider =
        DoubleCheck.provider(AppModule_ProvideApp$app_releaseFactory.create(appModuleParam));
    // The cache factory receives the provider, not an Application, so the Application is resolved
    // only when the cache is first requested.
    this.provideOkHttpCache$app_releaseProvider =
        DoubleCheck.provider(
            NetWorkModule_ProvideOkHttpCache$app_releaseFactory.create(
                netWorkModuleParam, provideApp$app_releaseProvider));
    this.provideContext$app_releaseProvider =
        DoubleCheck.provider(AppModule_ProvideContext$app_releaseFactory.create(appModuleParam));
    // Example: the first okHttpClient() call resolves the Cache, which resolves the Application,
    // then resolves the Context and builds the client; a second call returns the stored client
    // without touching the module.
    this.provideOkHttpClient$app_releaseProvider =
        DoubleCheck.provider(
            NetWorkModule_ProvideOkHttpClient$app_releaseFactory.create(
                netWorkModuleParam,
                provideOkHttpCache$app_releaseProvider,
                provideContext$app_releaseProvider));
    // Retrofit reuses the single cached OkHttpClient, so every NetworkService built below shares
    // one HTTP client and one cache.
    this.provideRetrofit$app_releaseProvider =
        DoubleCheck.provider(
            NetWorkModule_ProvideRetrofit$app_releaseFactory.create(
                netWorkModuleParam, provideOkHttpClient$app_releaseProvider));
  }

  @Override
  public Retrofit retrofit() {
    return provideRetrofit$app_releaseProvider.get();
  }

  @Override
  public OkHttpClient okHttpClient() {
    return provideOkHttpClient$app_releaseProvider.get();
  }

  @Override
  public NetworkService networkService() {
    // This binding has no DoubleCheck wrapper: every call invokes the module's provideNetwork with
    // the cached Retrofit, and a null result throws inside provideNetwork.
    return NetWorkModule_ProvideNetworkFactory.provideNetwork(
        netWorkModule, provideRetrofit$app_releaseProvider.get());
  }

  @Override
  public AuthPresenter authPresenter() {
    // Each presenter accessor builds a fresh presenter around its own networkService() result, so
    // a caller that needs one shared presenter must keep the reference itself.
    return new AuthPresenter(networkService());
  }

  @Override
  public IpTvServicePresenter ipTvMainPresenter() {
    return new IpTvServicePresenter(networkService());
  }

  @Override
  public IpTvPlayerPresenter ipTvChannelPresenter() {
    return new IpTvPlayerPresenter(networkService());
  }

  @Override
  public MoviePreviewPresenter moviePreviewPresenter() {
    return new MoviePreviewPresenter(networkService());
  }

  @Override
  public ServicePresenter servicePresenter() {
    return new ServicePresenter(networkService());
  }

  @Override
  public CategoryPresenter categoryPresenter() {
    return new CategoryPresenter(networkService());
  }

  @Override
  public CommentsPresenter commentsPresenter() {
    return new CommentsPresenter(networkService());
  }

  @Override
  public WatchPresenter watchPresenter() {
    return new WatchPresenter(networkService());
  }

  @Override
  public CollectionPresenter collectionPresenter() {
    return new CollectionPresenter(networkService());
  }

  /**
   * Leaves the App untouched; nothing is assigned to it here.
   */
  @Override
  public void inject(App app) {
  }

  @Override
  public void inject(WatchTogetherDialogFragment dialogFragment) {
    // Each inject overload delegates to a private helper that sets the target's field through its
    // MembersInjector and then returns the same instance.
    injectWatchTogetherDialogFragment(dialogFragment);
  }

  @Override
  public void inject(PickFriendsDialogFragment dialogFragment) {
    injectPickFriendsDialogFragment(dialogFragment);
  }

  @Override
  public void inject(WatchTogetherActivity watchTogetherActivity) {
    injectWatchTogetherActivity(watchTogetherActivity);
  }

  @Override
  public void inject(WatchTogetherUserActivity watchTogetherUserActivity) {
    injectWatchTogetherUserActivity(watchTogetherUserActivity);
  }

  @Override
  public void inject(PlayerFirebaseMessagingService service) {
    injectPlayerFirebaseMessagingService(service);
  }

  @Override
  public void inject(UsernameActivity usernameActivity) {
    injectUsernameActivity(usernameActivity);
  }

  @Override
  public void inject(PublicOfferDialogFragment dialogFragment) {
    injectPublicOfferDialogFragment(dialogFragment);
  }

  @Override
  public void inject(ProfileData profileData) {
    injectProfileData(profileData);
  }

  @Override
  public void inject(TitleFragment fragment) {
    injectTitleFragment(fragment);
  }

  @Override
  public void inject(FavouriteFragment favouriteFragment) {
    injectFavouriteFragment(favouriteFragment);
  }

  @Override
  public void inject(SearchFragment searchFragment) {
    injectSearchFragment(searchFragment);
  }

  private WatchTogetherDialogFragment injectWatchTogetherDialogFragment(
      WatchTogetherDialogFragment instance) {
    WatchTogetherDialogFragment_MembersInjector.injectFactory(
        instance, getPickFriendsDialogViewModelFactory());
    return instance;
  }

  private PickFriendsDialogFragment injectPickFriendsDialogFragment(
      PickFriendsDialogFragment instance) {
    PickFriendsDialogFragment_MembersInjector.injectFactory(
        instance, getPickFriendsDialogViewModelFactory());
    return instance;
  }

  private WatchTogetherActivity injectWatchTogetherActivity(WatchTogetherActivity instance) {
    WatchTogetherActivity_MembersInjector.injectFactory(
        instance, getWatchTogetherViewModelFactory());
    return instance;
  }

  private WatchTogetherUserActivity injectWatchTogetherUserActivity(
      WatchTogetherUserActivity instance) {
    WatchTogetherUserActivity_MembersInjector.injectFactory(
        instance, getWatchTogetherViewModelFactory());
    return instance;
  }

  private PlayerFirebaseMessagingService injectPlayerFirebaseMessagingService(
      PlayerFirebaseMessagingService instance) {
    // The messaging service and ProfileData receive the NetworkService itself rather than a
    // view-model factory.
    PlayerFirebaseMessagingService_MembersInjector.injectNetworkService(instance, networkService());
    return instance;
  }

  private UsernameActivity injectUsernameActivity(UsernameActivity instance) {
    UsernameActivity_MembersInjector.injectFactory(instance, getUsernameViewModelFactory());
    return instance;
  }

  private PublicOfferDialogFragment injectPublicOfferDialogFragment(
      PublicOfferDialogFragment instance) {
    PublicOfferDialogFragment_MembersInjector.injectFactory(
        instance, getPublicOfferViewModelFactory());
    return instance;
  }

  private ProfileData injectProfileData(ProfileData instance) {
    ProfileData_MembersInjector.injectNetworkService(instance, networkService());
    return instance;
  }

  private TitleFragment injectTitleFragment(TitleFragment instance) {
    TitleFragment_MembersInjector.injectFactory(instance, getTitleViewModelFactory());
    return instance;
  }

  private FavouriteFragment injectFavouriteFragment(FavouriteFragment instance) {
    FavouriteFragment_MembersInjector.injectFactory(instance, getFavoriteViewModelFactory());
    return instance;
  }

  private SearchFragment injectSearchFragment(SearchFragment instance) {
    SearchFragment_MembersInjector.injectFactory(instance, getSearchViewModelFactory());
    return instance;
  }

  /**
   * Collects modules before build; the setters reject null at once via checkNotNull, so an omitted
   * module is only detected in build.
   */
  public static final class Builder {
    private AppModule appModule;

    private NetWorkModule netWorkModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder netWorkModule(NetWorkModule netWorkModule) {
      this.netWorkModule = Preconditions.checkNotNull(netWorkModule);
      return this;
    }

    public NetworkComponent build() {
      // AppModule has no default: build throws IllegalStateException if appModule(...) was never
      // called.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      // NetWorkModule is optional and falls back to an instance made with its no-argument
      // constructor.
      if (netWorkModule == null) {
        this.netWorkModule = new NetWorkModule();
      }
      // Each build call creates a separate component with its own set of cached providers.
      return new DaggerNetworkComponent(appModule, netWorkModule);
    }
  }
}
