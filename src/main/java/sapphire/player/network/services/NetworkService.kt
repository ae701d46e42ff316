/*
 * Declares the Retrofit endpoints the app calls on its backend, covering the main page, filter and
 * search, movies and comments, favorites, TV channels and archives, profile, watch rooms and
 * services. Every request body is wrapped in BaseRequestData and every response in
 * BaseResponseData, so callers unwrap the payload from that envelope themselves. Many endpoints
 * appear twice, once returning an RxJava Observable and once as a suspend function with the same
 * path and types, so any change to a path, header or type must be made in both. Paths are relative
 * and resolve against the base URL the service is built with.
 */
package sapphire.player.network.services

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

import sapphire.player.fcm.FcmDeviceToken
import sapphire.player.model.ChannelViewRequest
import sapphire.player.model.cowatchers.Cowatchers
import sapphire.player.model.movie.AddCommentRequest
import sapphire.player.model.movie.Id
import sapphire.player.model.movie.MovieDetailsResponse
import sapphire.player.model.movie.MovieHistory
import sapphire.player.model.movie.MovieProgressRequest
import sapphire.player.model.offer.PublicOfferResponse
import sapphire.player.model.retrofit.ChannelViewResponse
import sapphire.player.model.retrofit.ProgramArchiveUrl
import sapphire.player.model.retrofit.ProgramArchiveUrlResponse
import sapphire.player.model.retrofit.auth.ConfirmCodeRequestData
import sapphire.player.model.retrofit.auth.ConfirmCodeResponseData
import sapphire.player.model.retrofit.auth.SendNumberRequestData
import sapphire.player.model.retrofit.auth.SendNumberResponseData
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.base.BaseResponseData
import sapphire.player.model.retrofit.collections.CollectionRequest
import sapphire.player.model.retrofit.iptv.ChannelsListData
import sapphire.player.model.retrofit.iptv.ChannelsRequest
import sapphire.player.model.retrofit.iptv.IpTvCategories
import sapphire.player.model.retrofit.iptv.ProgramsRequest
import sapphire.player.model.retrofit.iptv.ProgramsResponse
import sapphire.player.model.retrofit.main_page.MainPageResponse
import sapphire.player.model.retrofit.movie.AddCommentResponse
import sapphire.player.model.retrofit.movie.AllCommentsResponse
import sapphire.player.model.retrofit.movie.MovieFavoriteResponse
import sapphire.player.model.retrofit.movie.MovieFavorites
import sapphire.player.model.retrofit.movie.MovieIdRequest
import sapphire.player.model.retrofit.search.HintsResponse
import sapphire.player.model.retrofit.search.SearchRequest
import sapphire.player.model.retrofit.search.SearchResponse
import sapphire.player.model.retrofit.service.MovieBlockRequest
import sapphire.player.model.retrofit.service.MovieBlocks
import sapphire.player.model.retrofit.service.ServiceResponse
import sapphire.player.model.search.FilterObject
import sapphire.player.model.service.IpTvBannerData
import sapphire.player.model.service.ServiceId
import sapphire.player.model.translation.TranslationRequest
import sapphire.player.model.user.AvatarData
import sapphire.player.model.user.FindUserByPhone
import sapphire.player.model.user.FindUserByPhoneResponse
import sapphire.player.model.user.FindUserData
import sapphire.player.model.user.FindUserResponse
import sapphire.player.model.user.UpdateProfile
import sapphire.player.model.user.UserData
import sapphire.player.model.watchroom.WatchroomChangeRequestData
import sapphire.player.model.watchroom.WatchroomChangeWatchersRequestData
import sapphire.player.model.watchroom.WatchroomCreateRequestData
import sapphire.player.model.watchroom.WatchroomResponse

/**
 * Retrofit builds the implementation at runtime. Observable return types need an RxJava call
 * adapter registered on the Retrofit builder. Suspend functions return the decoded body directly
 * and throw on a non-2xx status or an I/O failure.
 */
interface NetworkService {
    /**
     * The returned Observable is cold: nothing is sent until it is subscribed, and each new
     * subscription sends the request again.
     */
    @GET("page/main")
    fun getMainPage(): Observable<BaseResponseData<MainPageResponse>>

    /**
     * Uses the same endpoint and response type as getMainPage, so the two must stay in step.
     */
    @GET("page/main")
    suspend fun getMainPageCoroutine(): BaseResponseData<MainPageResponse>

    /**
     * The payload type is Unit, so the request carries only the envelope with no payload of its
     * own.
     */
    @POST("profile/termslink")
    suspend fun getPublicOfferLink(@Body baseRequestData: BaseRequestData<Unit>): BaseResponseData<PublicOfferResponse>

    @GET("filter/default")
    fun loadFilter(): Observable<BaseResponseData<FilterObject>>

    @GET("filter/default")
    suspend fun loadFilterCoroutine(): BaseResponseData<FilterObject>

    /**
     * search and loadTips send the same SearchRequest to sibling paths, one returning results and
     * the other returning hints.
     */
    @POST("filter")
    fun search(@Body baseRequestData: BaseRequestData<SearchRequest>): Observable<BaseResponseData<SearchResponse>>

    @POST("filter")
    suspend fun searchCoroutine(@Body baseRequestData: BaseRequestData<SearchRequest>): BaseResponseData<SearchResponse>

    /**
     * Reuses SearchResponse, so collection results are parsed exactly like search results.
     */
    @POST("collection/movies")
    fun getCollection(@Body baseRequestData: BaseRequestData<CollectionRequest>): Observable<BaseResponseData<SearchResponse>>

    /**
     * The header is added to each request and asks that a cached response up to 120 seconds old
     * may be used; the suspend variant below carries the same header.
     */
    @Headers("Cache-Control: public, max-age=120")
    @POST("movie")
    fun getMovieDetails(@Body baseRequestData: BaseRequestData<Id>): Observable<BaseResponseData<MovieDetailsResponse>>

    @Headers("Cache-Control: public, max-age=120")
    @POST("movie")
    suspend fun getMovieDetailsCoroutine(@Body baseRequestData: BaseRequestData<Id>): BaseResponseData<MovieDetailsResponse>

    /**
     * The response payload is nullable, so callers must handle an envelope that arrives without
     * data.
     */
    @POST("auth/code")
    fun sendNumber(@Body params: BaseRequestData<SendNumberRequestData>): Observable<BaseResponseData<SendNumberResponseData?>>

    /**
     * Both the request payload and the response payload are nullable.
     */
    @POST("auth/confirm")
    fun sendCode(@Body params: BaseRequestData<ConfirmCodeRequestData?>): Observable<BaseResponseData<ConfirmCodeResponseData?>>

    @POST("tv/channels")
    fun getChannels(@Body params: BaseRequestData<ChannelsRequest>): Observable<BaseResponseData<ChannelsListData?>>

    @POST("tv/view")
    fun getChannelView(@Body baseRequestData: BaseRequestData<ChannelViewRequest>): Observable<BaseResponseData<ChannelViewResponse>>

    /**
     * Takes a ProgramArchiveUrl payload and returns the matching archive URL response.
     */
    @POST("tv/seek")
    fun seekChannelView(@Body baseRequestData: BaseRequestData<ProgramArchiveUrl>): Observable<BaseResponseData<ProgramArchiveUrlResponse>>

    /**
     * addToFavorites and deleteFromFavorites share the MovieIdRequest and MovieFavoriteResponse
     * types and differ only in path.
     */
    @POST("movie/addtofavorites")
    fun addToFavorites(@Body baseRequestData: BaseRequestData<MovieIdRequest>): Observable<BaseResponseData<MovieFavoriteResponse>>

    @POST("movie/removefromfavorites")
    fun deleteFromFavorites(@Body baseRequestData: BaseRequestData<MovieIdRequest>): Observable<BaseResponseData<MovieFavoriteResponse>>

    @POST("movie/removefromfavorites")
    suspend fun deleteFromFavoritesCoroutine(@Body baseRequestData: BaseRequestData<MovieIdRequest>): BaseResponseData<MovieFavoriteResponse>

    @GET("movie/favorites")
    fun loadFavorites(): Observable<BaseResponseData<MovieFavorites>>

    @GET("movie/favorites")
    suspend fun loadFavoritesCoroutine(): BaseResponseData<MovieFavorites>

    @POST("movie/addcomment")
    fun addComment(@Body baseRequestData: BaseRequestData<AddCommentRequest>): Observable<BaseResponseData<AddCommentResponse>>

    /**
     * Reuses AddCommentRequest as the request type, so fetching comments sends the same payload
     * shape as posting one.
     */
    @POST("movie/comments")
    fun getAllComments(@Body baseRequestData: BaseRequestData<AddCommentRequest>): Observable<BaseResponseData<AllCommentsResponse>>

    /**
     * The payload is nullable, and the response payload may be null too.
     */
    @POST("tv/programs")
    fun getArchives(@Body params: BaseRequestData<ProgramsRequest?>): Observable<BaseResponseData<ProgramsResponse?>>

    @POST("filter/hints")
    fun loadTips(@Body baseRequestData: BaseRequestData<SearchRequest>): Observable<BaseResponseData<HintsResponse>>

    @POST("filter/hints")
    suspend fun loadTipsCoroutine(@Body baseRequestData: BaseRequestData<SearchRequest>): BaseResponseData<HintsResponse>

    @GET("tv")
    fun getIpTvScreen(): Observable<BaseResponseData<IpTvBannerData>>

    @GET("tv/categories")
    fun getIpTvCategories(): Observable<BaseResponseData<IpTvCategories?>>

    /**
     * A POST with no body parameter, so the request goes out with an empty body.
     */
    @POST("movie/history")
    suspend fun getHistory(): BaseResponseData<MovieHistory>
    /**
     * The response payload is Unit, so only the envelope and the HTTP status show whether the call
     * succeeded.
     */
    @POST("movie/progress")
    suspend fun sendMovieProgress(@Body baseRequestData: BaseRequestData<MovieProgressRequest>): BaseResponseData<Unit>
    @POST("profile/changedevicetoken")
    suspend fun changeDeviceToken(@Body baseRequestData: BaseRequestData<FcmDeviceToken>): BaseResponseData<Unit>
    /**
     * The Observable variant declares UserData as nullable while the suspend variant below
     * declares it non-null, so they differ in what callers must check.
     */
    @POST("profile")
    fun loadUserProfile(): Observable<BaseResponseData<UserData?>>

    @POST("profile")
    suspend fun loadUserProfileCoroutine(): BaseResponseData<UserData>

    @POST("profile/update")
    suspend fun updateProfile(@Body baseRequestData: BaseRequestData<UpdateProfile>): BaseResponseData<UserData?>

    @POST("profile/changeavatar")
    suspend fun changeAvatar(@Body baseRequestData: BaseRequestData<AvatarData>): BaseResponseData<Unit?>

    /**
     * Create, changeepisode and view all return WatchroomResponse, so callers read room state the
     * same way after each of them.
     */
    @POST("watchroom/create")
    suspend fun createWatchroom(@Body baseRequestData: BaseRequestData<WatchroomCreateRequestData>): BaseResponseData<WatchroomResponse>

    @POST("watchroom/changeepisode")
    suspend fun changeWatchroom(@Body baseRequestData: BaseRequestData<WatchroomChangeRequestData>): BaseResponseData<WatchroomResponse>

    /**
     * Like getHistory, this POST has no body parameter.
     */
    @POST("watchroom/cowatchers")
    suspend fun getCowatchers(): BaseResponseData<Cowatchers>

    @POST("watchroom/view")
    suspend fun getWatchroom(@Body baseRequestData: BaseRequestData<WatchroomChangeWatchersRequestData>): BaseResponseData<WatchroomResponse>

    /**
     * The remove and add calls share one request type with getWatchroom and return only the
     * envelope.
     */
    @POST("watchroom/removewatchers")
    suspend fun watchroomRemoveWatchers(@Body baseRequestData: BaseRequestData<WatchroomChangeWatchersRequestData>): BaseResponseData<Unit>

    @POST("watchroom/addwatchers")
    suspend fun watchroomAddWatchers(@Body baseRequestData: BaseRequestData<WatchroomChangeWatchersRequestData>): BaseResponseData<Unit>

    @POST("service/view")
    fun getServiceScreen(@Body baseRequestData: BaseRequestData<ServiceId>): Observable<BaseResponseData<ServiceResponse>>

    /**
     * The payload is typed Any, so callers must inspect or cast it themselves.
     */
    @POST("translation")
    fun mainPageTranslation(@Body params: BaseRequestData<TranslationRequest>): Observable<BaseResponseData<Any>>

    /**
     * The request and response types are declared in this package, and both the payload and the
     * response data are nullable.
     */
    @POST("tv/addtofavorites")
    fun addTvFavorites(@Body params: BaseRequestData<TvFavoritesRequest?>): Observable<BaseResponseData<TvFavoritesResponse?>>

    @POST("tv/removefromfavorites")
    fun removeTvFavorites(@Body params: BaseRequestData<TvFavoritesRequest?>): Observable<BaseResponseData<TvFavoritesResponse?>>

    /**
     * The phone and name lookups use different request and response types, and both may return the
     * envelope without data.
     */
    @POST("watchroom/finduser")
    suspend fun getFindUserByPhone(@Body baseRequestData: BaseRequestData<FindUserByPhone>): BaseResponseData<FindUserByPhoneResponse?>
    @POST("watchroom/finduserbyname")
    suspend fun getFindUserByName(@Body baseRequestData: BaseRequestData<FindUserData>): BaseResponseData<FindUserResponse?>
    /**
     * Returns MovieBlocks for the given MovieBlockRequest as an Observable only.
     */
    @POST("service/movieblocks")
    fun loadTypeBlocks(@Body baseRequestData: BaseRequestData<MovieBlockRequest>): Observable<BaseResponseData<MovieBlocks>>
}
