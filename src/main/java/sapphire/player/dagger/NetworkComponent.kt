/*
 * Singleton Dagger component that combines AppModule and NetWorkModule. AppModule has no no-arg
 * constructor, so an instance holding the Application must be supplied when the component is
 * built. The provision methods return the shared OkHttpClient and Retrofit and a NetworkService.
 * The inject methods fill @Inject members of the app, the messaging service, activities and
 * fragments. The presenter methods return presenters that Dagger constructs from this graph's
 * bindings. Everything marked @Singleton in the modules lives as long as the component instance,
 * so the app should keep one component.
 */
package sapphire.player.dagger

import dagger.Component

import javax.inject.Singleton

import okhttp3.OkHttpClient

import retrofit2.Retrofit

import sapphire.player.fcm.PlayerFirebaseMessagingService
import sapphire.player.generals.App
import sapphire.player.network.services.NetworkService
import sapphire.player.screens.auth.AuthPresenter
import sapphire.player.screens.block.CategoryPresenter
import sapphire.player.screens.collection.CollectionPresenter
import sapphire.player.screens.iptvservice.channel.IpTvPlayerPresenter
import sapphire.player.screens.iptvservice.main.IpTvServicePresenter
import sapphire.player.screens.main.favoriteFragment.FavouriteFragment
import sapphire.player.screens.main.searchFragment.SearchFragment
import sapphire.player.screens.main.titleFragment.TitleFragment
import sapphire.player.screens.movie.MoviePreviewPresenter
import sapphire.player.screens.movie.comments.CommentsPresenter
import sapphire.player.screens.offer.PublicOfferDialogFragment
import sapphire.player.screens.service.ServicePresenter
import sapphire.player.screens.user_data.user_profile.ProfileData
import sapphire.player.screens.username.UsernameActivity
import sapphire.player.screens.watch.WatchPresenter
import sapphire.player.screens.watchtogether.PickFriendsDialogFragment
import sapphire.player.screens.watchtogether.WatchTogetherDialogFragment
import sapphire.player.screens.watchtogether.activity.WatchTogetherActivity
import sapphire.player.screens.watchtogether.activity.WatchTogetherUserActivity

@Singleton
@Component(
        modules = [
            AppModule::class,
            NetWorkModule::class
        ]
          )

interface NetworkComponent {
    fun okHttpClient(): OkHttpClient
    fun retrofit(): Retrofit
    /**
     * This is unscoped, so each call runs provideNetwork and yields a new proxy backed by the
     * single Retrofit.
     */
    fun networkService(): NetworkService

    fun inject(app: App)
    fun inject(service: PlayerFirebaseMessagingService)

    fun inject(usernameActivity: UsernameActivity)

    fun inject(dialogFragment: PublicOfferDialogFragment)

    fun inject(fragment: TitleFragment)
    fun inject(searchFragment: SearchFragment)

    fun inject(profileData: ProfileData)
    fun inject(favouriteFragment: FavouriteFragment)

    /**
     * Each call returns whatever the presenter's binding provides, a new instance unless that
     * presenter is scoped.
     */
    fun moviePreviewPresenter():       MoviePreviewPresenter
    fun collectionPresenter():         CollectionPresenter
    fun authPresenter():               AuthPresenter
    fun servicePresenter():            ServicePresenter
    fun commentsPresenter():           CommentsPresenter
    fun categoryPresenter():           CategoryPresenter
    fun watchPresenter():              WatchPresenter
    fun ipTvChannelPresenter():        IpTvPlayerPresenter
    fun ipTvMainPresenter():        IpTvServicePresenter

    fun inject(dialogFragment: WatchTogetherDialogFragment)
    fun inject(dialogFragment: PickFriendsDialogFragment)
    fun inject(watchTogetherActivity: WatchTogetherActivity)
    fun inject(watchTogetherUserActivity: WatchTogetherUserActivity)
}
