/*
 * Shows the detail page for one movie or series and lets the user act on it. On creation it reads
 * the movie id from the intent and asks the presenter to load it. The presenter answers through
 * initPreview, which fills every section and wires the click handlers. Later presenter callbacks
 * (favoriteAction, commentAdded, onError, showError, onWatchRoomLoaded) update the matching part
 * of the page. Episode selection writes movieLink, watchedProgress, selectedSeason and
 * selectedEpisodeId, and goToWatch and the watch-together button read them later. initPreview must
 * run first, because it stores the details in movieName.tag, which the watch-together dialog casts
 * back.
 */
package sapphire.player.screens.movie

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.glide.transformations.BlurTransformation

import kotlinx.android.synthetic.main.activity_movie_preview.*
import kotlinx.android.synthetic.main.item_review.view.*
import kotlinx.android.synthetic.main.item_service.view.*
import kotlinx.android.synthetic.main.item_similar_movie.view.*

import sapphire.player.R
import sapphire.player.extensions.enlargeOnFocus
import sapphire.player.extensions.gone
import sapphire.player.extensions.isAndroidTV
import sapphire.player.extensions.isTablet
import sapphire.player.extensions.nvl
import sapphire.player.extensions.show
import sapphire.player.extensions.snackbar
import sapphire.player.generals.App
import sapphire.player.model.movie.AudioLangs
import sapphire.player.model.movie.Comment
import sapphire.player.model.movie.Movie
import sapphire.player.model.movie.MovieDetails
import sapphire.player.model.movie.MovieTrailer
import sapphire.player.model.movie.PersonData
import sapphire.player.model.movie.Season
import sapphire.player.model.movie.SubtitreLangs
import sapphire.player.model.retrofit.base.BaseResponseData
import sapphire.player.model.service.Service
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.model.watchroom.WatchroomResponse
import sapphire.player.screens.base.BaseMvpActivity
import sapphire.player.screens.base.showErrorDialog
import sapphire.player.screens.iptvservice.channel.IpTvPlayerActivity
import sapphire.player.screens.movie.comments.CommentsActivity
import sapphire.player.screens.watch.ActivityWatch
import sapphire.player.screens.watchtogether.WatchTogetherDialogFragment

import timber.log.Timber

class MoviePreviewActivity : BaseMvpActivity<MoviePreviewView, MoviePreviewPresenter>(), MoviePreviewView {

    /**
     * Assigned from progressWindow in initWindow; as a lateinit property, reading it before that
     * assignment throws UninitializedPropertyAccessException.
     */
    override lateinit var progressView: View
    /**
     * Set only when the "movie_link" extra is nonzero; otherwise it stays null and is passed as-is
     * to addComment and to the comments screen.
     */
    private var movieId: Long? = null
    private var isFavorite: Boolean = false
    /**
     * True while no add or delete favorite request is in flight; the favorite click handler checks
     * it before sending anything.
     */
    private var favoriteNotLoading: Boolean = true
    /**
     * Holds details.movie_type; goToWatch builds the serial variant of the watch intent only when
     * this equals "serial".
     */
    var type: String? = ""
    /**
     * Target of the main watch button: first taken from details.watch, then replaced by the first
     * episode of a selected season and by each clicked episode.
     */
    private var movieLink: String = ""
    /**
     * Sent with loadWatchroom so a watch-together room is requested for the currently selected
     * episode.
     */
    private var selectedEpisodeId: Long? = null
    private var selectedSeason: Season? = null
    /**
     * Passed to the watch screen by goToWatch; it comes from the selected episode's
     * watched_percent, with null read as 0.
     */
    private var watchedProgress: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_preview)
        initWindow()
    }

    private fun initWindow() {
        backImage.setOnClickListener {
            finish()
        }

        progressView = progressWindow
        // The default 0L also stands for "no id": a missing or zero extra loads nothing. For
        // example, an extra of 42 sets movieId to 42 and calls loadMovieInfo(42).
        if (intent.getLongExtra("movie_link", 0L) != 0L) {
            movieId = intent.getLongExtra("movie_link", 0L)
            presenter.loadMovieInfo(intent.getLongExtra("movie_link", 0L))
        }

        // The listener reads movieLink at click time, so later episode choices change the target
        // without registering it again; initPreview replaces it for online TV.
        watchMovie.setOnClickListener {
            goToWatch(movieLink)
        }
    }

    override fun createPresenter() = App.networkComponent.moviePreviewPresenter()

    /**
     * Presenter callback with the loaded details. It fills each section through the init helpers,
     * hides any section whose data is empty, and keeps the details in movieName.tag for the
     * watch-together dialog.
     */
    override fun initPreview(details: MovieDetails) {
        // The backdrop is decoded at 300x150 and then blurred with BlurTransformation(radius 3,
        // sampling 2).
        Glide.with(App.context)
            .load(details.image)
            .apply(RequestOptions.overrideOf(300, 150))
            .transform(BlurTransformation(3, 2))
            .into(backgroundImage)
        Glide.with(App.context).load(details.service?.image).into(serviceImage)
        movieName.text = details.name
        movieName.tag = details
        type = details.movie_type
        // When nvl returns an empty string the age badge is hidden; otherwise a value such as "16"
        // is shown as "16+".
        when (val ageLimit = nvl(details.age_limit)) {
            "" -> {
                gone(age)
            }
            else -> {
                age.text = "$ageLimit+"
            }
        }
        // With a year the label reads "category, year", for example "Drama, 2019"; without one it
        // shows only the category name.
        if (details.year != null) {
            genre.text = String.format("%s, %s", details.category?.name, details.year)
        }else{
            genre.text = details.category?.name
        }
        if (nvl(details.description).isEmpty()) {
            gone(description)
            // buttonMoreDescription is read through a null check; when present, clicking it lifts
            // the description's line limit and then hides the button.
            buttonMoreDescription?.let { gone(it) }
        } else {
            description.text = details.description
            buttonMoreDescription?.setOnClickListener {
                description.maxLines = Integer.MAX_VALUE
                buttonMoreDescription?.let { gone(it) }
            }
        }
        // A null or zero rating hides its label; a positive one is printed with one decimal in the
        // default locale, so 7.25 may appear as "7.3" or "7,3".
        if ((details.kinopoisk_rate?:0F) > 0F) {
            kinopoiskMark.text = String.format("Кинопоиск %.1f", details.kinopoisk_rate)
        } else {
            gone(kinopoiskMark)
        }
        if ((details.imdb_rate?:0F) > 0F) {
            imdbMark.text = String.format("IMDb %.1f", details.imdb_rate)
        } else {
            gone(imdbMark)
        }
        movieNativeName.text = details.source_name
        // For online TV the watch-together button is hidden and the watch button is rebound to the
        // channel player, with id -1 when details.id is null; this replaces the initWindow
        // listener.
        if (details.isOnlineTV) {
            gone(watchTogether)
            watchMovie.setOnClickListener { btn ->
                startActivity(IpTvPlayerActivity.createIntent(btn.context, details.id ?: -1))
            }
        }

        initAuthors(details.persons)
        initTrailers(details.trailers)
        initComments(details.comments?.all_count ?: 0, details.comments?.items)
        // Only the value 1 counts as favorite; any other value, null included, shows the outline
        // icon.
        if (details.is_favorite == 1) {
            favoriteIndicator.setImageResource(R.drawable.ic_fav)
            isFavorite = true
        } else {
            favoriteIndicator.setImageResource(R.drawable.ic_white_favorites)
            isFavorite = false
        }
        // The progress spinner replaces the heart before the request starts. The first branch
        // clears favoriteNotLoading, so the second branch cannot also fire on the same click. One
        // click therefore sends at most one add or delete, and further clicks do nothing until
        // favoriteAction, showError or onError sets the flag back to true.
        favoriteIndicator.setOnClickListener {
            // A null id makes the click do nothing: the spinner is not shown and no request is
            // sent.
            if (details.id != null) {
                show(favoriteProgress)
                gone(favoriteIndicator)
                if (isFavorite && favoriteNotLoading) {
                    favoriteNotLoading = false
                    presenter.deleteMovieFromFavorite(details.id)
                }
                if (!isFavorite && favoriteNotLoading) {
                    favoriteNotLoading = false
                    presenter.addMovieToFavorite(details.id)
                }
            }
        }

        // The whole language block is hidden only when both lists are empty; otherwise initLangs
        // and initSub each hide their own empty row.
        if (details.audio_langs.isEmpty() && details.subtitre_langs.isEmpty()) {
            gone(langAndSubtitles)
        } else {
            initLangs(details.audio_langs)
            initSub(details.subtitre_langs)
        }
        initSimilarFilms(details.similar_movies)
        initOtherServices(details.on_other_services)
        movieLink = details.watch?.link!!
        // isSerial decides only whether the season count label is shown; the season tabs are built
        // whenever serial_data has entries.
        if (!details.serial_data.isNullOrEmpty()) {
            initSerial(details.serial_data, details.isSerial)
        }

        findViewById<View>(R.id.watchTogether).setOnClickListener { btn ->
            // A watchroom already loaded for this movie is kept in the button's tag
            when (val watchroom = btn.tag) {
                is Watchroom -> showWathcTogetherDialog(watchroom)
                else -> {
                    // With no cached room, one is requested for the movie (0 if the id is null)
                    // and the selected episode; the reply arrives in onWatchRoomLoaded.
                    presenter.loadWatchroom(details.id ?: 0, selectedEpisodeId)
                }
            }
        }
    }


    /**
     * Result of an add or delete: true means the movie is now a favorite. The spinner is swapped
     * back for the heart and clicks are accepted again.
     */
    override fun favoriteAction(action: Boolean) {
        gone(favoriteProgress)
        show(favoriteIndicator)
        if (action) {
            favoriteIndicator.setImageResource(R.drawable.ic_fav)
            isFavorite = true
        } else {
            favoriteIndicator.setImageResource(R.drawable.ic_white_favorites)
            isFavorite = false
        }
        favoriteNotLoading = true
    }

    /**
     * Only favoriteNotLoading is reset here. Unlike onError, this override does not itself swap
     * the favorite spinner back to the heart.
     */
    override fun showError(message: String) {
        super.showError(message)
        favoriteNotLoading = true
    }

    override fun showLoading() {
        super.showLoading()
    }

    override fun showContent() {
        super.showContent()
    }

    override fun <T> showData(data: T) {
        super.showData(data)
    }

    override fun <T> loadData(data: T?, pullToRefresh: Boolean) {}

    /**
     * The first season becomes selectedSeason at once, but the episode grid is built only for the
     * season with active_tab 1 or for a tapped tab. The count reads as the number plus the plural
     * form, so 3 gives "3 " plus the plural; for size 1 a fixed word replaces the digit.
     */
    private fun initSerial(serialData: List<Season>?, showSeasonsCount: Boolean) {
        if (!serialData.isNullOrEmpty()) {
            if (showSeasonsCount) {
                show(seasonCount)
                val size = serialData.size
                seasonCount.text = "${if (size == 1) "Один" else "$size"} ${resources.getQuantityString(R.plurals.seasons_count, size)}"
            }
            show(serialView)
            selectedSeason = serialData.first()
            seasonsTabs.adapter = SeasonTabAdapter().apply {
                addData(serialData)
                setOnItemClick {
                    initGridEpisodes(it)
                }
            }

            // If no season has active_tab 1, no grid is built, and movieLink keeps the movie's own
            // watch link.
            serialData.find { it.active_tab == 1 }?.let {
                initGridEpisodes(it)
            }
        }
    }


    /**
     * Selecting a season clears every episode's chosen flag, marks the first episode, and takes
     * its link, progress, title and id. A null or empty episode list leaves all state unchanged.
     */
    private fun initGridEpisodes(season: Season) {
        if (!season.episodes.isNullOrEmpty()) {
            season.episodes?.forEach { it.chosen = false }
            selectedSeason = season
            season.episodes?.first()!!.chosen = true
            watchedProgress = season.episodes?.first()!!.watched_percent?:0
            // A null link on the first episode sets movieLink to "", while the click handler below
            // keeps the previous link when an episode's link is null.
            movieLink = season.episodes?.first()!!.link?:""
            watchMovie.text = getString(R.string.watch_smth, season.episodes?.first()!!.name)
            selectedEpisodeId = season.episodes?.firstOrNull()?.id
            findViewById<RecyclerView>(R.id.seasonsReycler).adapter = EpisodeAdapter().apply {
                addData(season.episodes)
                // A tapped episode becomes the selection. On TV or tablet it starts playback at
                // once through the watch button's click; elsewhere movieDetails scrolls back to
                // the top.
                setOnItemClick {
                    selectedEpisodeId = it.id
                    it.link?.let {
                        movieLink = it
                    }
                    watchedProgress = it.watched_percent?:0
                    watchMovie.text = getString(R.string.watch_smth, it.name)
                    if (isAndroidTV(this@MoviePreviewActivity) || isTablet(this@MoviePreviewActivity)) {
                        findViewById<View>(R.id.watchMovie).performClick()
                    } else {
                        movieDetails?.smoothScrollTo(0, 0)
                    }
                }
            }
        }
    }

    /**
     * Each similar movie opens a new instance of this activity with its id in "movie_link", which
     * initWindow reads. With a year the subtitle is "year, genre", even if the genre is empty
     * ("2020, "); with only a genre it is the genre; with neither it keeps the layout text.
     */
    private fun initSimilarFilms(similarMovies: ArrayList<Movie>) {
        if (similarMovies.isNotEmpty()) {
            for (i in similarMovies.indices) {
                val v = layoutInflater.inflate(R.layout.item_similar_movie, similarFilmsList, false)
                enlargeOnFocus(v.findViewById(R.id.similarItemRoot))
                if (similarMovies[i].service != null) {
                    Glide.with(this).load(similarMovies[i].service?.image).into(v.similarServiveIcon)
                }
                Glide.with(this).load(similarMovies[i].image).into(v.similarImage)
                v.similarTile.text = similarMovies[i].name
                val year = nvl(similarMovies[i].year)
                val genre = nvl(similarMovies[i].category?.name)
                if (year.isNotEmpty()) {
                    v.similarGenre.text = "${similarMovies[i].year}, ${nvl(similarMovies[i].category?.name)}"
                } else if (genre.isNotEmpty()) {
                    v.similarGenre.text = genre
                }
                v.findViewById<ConstraintLayout>(R.id.similarItemRoot).setOnClickListener {
                    startActivity(Intent(App.context, MoviePreviewActivity::class.java).apply {
                        putExtra("movie_link", similarMovies[i].id)
                    })
                }
                findViewById<LinearLayout>(R.id.similarFilmsList).addView(v)
            }
        } else {
            gone(findViewById(R.id.similarFilms))
        }
    }

    /**
     * Other services show only their icons; these rows get no click handlers.
     */
    private fun initOtherServices(onOtherServices: ArrayList<Service>) {
        if (onOtherServices.isNotEmpty()) {
            for (i in onOtherServices.indices) {
                val v = layoutInflater.inflate(R.layout.item_service, servicesList, false)
                Glide.with(this)
                    .load(onOtherServices[i].image)
                    .into(v.serviceImage)
                servicesList.addView(v)
            }
        } else {
            gone(anotherServices)
        }
    }

    /**
     * The names are joined with a trailing ", ", and the last two characters are cut off. For
     * example, ["EN", "RU"] builds "EN, RU, " of length 8, and substring(0, 6) gives "EN, RU".
     */
    private fun initSub(subtitreLangs: ArrayList<SubtitreLangs>) {
        if (subtitreLangs.isNotEmpty()) {
            var subString = ""
            for (i in subtitreLangs.indices) {
                subString += "${subtitreLangs[i].name}, "
            }
            subtitlesValue.text = subString.substring(0, subString.length - 2)
        } else {
            gone(subtitles)
        }
    }

    /**
     * Same joining as initSub: the trailing separator is removed, so one language "EN" gives "EN".
     */
    private fun initLangs(audioLangs: ArrayList<AudioLangs>) {
        if (audioLangs.isNotEmpty()) {
            var langString = ""
            for (i in audioLangs.indices) {
                langString += "${audioLangs[i].name}, "
            }
            langsValue.text = langString.substring(0, langString.length - 2)
        } else {
            gone(langs)
        }
    }

    /**
     * At most four comments are shown inline; the show-all link is hidden when the total count is
     * under 5. When items is null, both the reviews block and the link stay visible. The
     * comment-form listeners below are wired in every case.
     */
    private fun initComments(count: Int, items: ArrayList<Comment>?) {
        if (items != null) {
            if (items.isNotEmpty()) {
                items.take(4).forEach { comment ->
                    val v = layoutInflater.inflate(R.layout.item_review, reviewsList, false)
                    Glide.with(this).load(comment.user.image).into(v.image)
                    v.commentName.text = comment.user.name
                    v.reviewText.text = comment.text
                    // Texts longer than 100 characters get a toggle. It treats maxLines 3 as
                    // collapsed and expands to unlimited; any other value collapses back to 3 and
                    // flips the arrow.
                    if ((comment.text?.length ?: 0) > 100) {
                        show(v.more)
                        gone(v.divider)
                        v.more.setOnClickListener {
                            if (v.reviewText.maxLines == 3) {
                                v.reviewText.maxLines = Integer.MAX_VALUE
                                v.more_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0)
                            } else {
                                v.reviewText.maxLines = 3
                                v.more_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
                            }
                        }
                    }
                    reviewsList.addView(v)
                }
                if (count < 5) {
                    gone(showAllComments)
                }
            } else {
                gone(reviews)
            }
        }
        showAllComments.setOnClickListener {
            startActivityAllComments()
        }
        writeComment.setOnClickListener {
            gone(writeComment)
            show(makeCommentWindow)
            editTextForComment.requestFocus()
        }
        commentCancel.setOnClickListener {
            gone(makeCommentWindow)
            editTextForComment.setText("")
            show(writeComment)
        }
        // Empty input is ignored, but whitespace-only text is sent because it is not trimmed. The
        // buttons stay replaced by the progress layout until commentAdded or onError restores
        // them.
        commentAdd.setOnClickListener {
            if (editTextForComment.text.toString().isNotEmpty()) {
                gone(commentButtonsLayout)
                show(commentProgressLayout)
                presenter.addComment(movieId, editTextForComment.text.toString())
            }
        }
    }

    /**
     * Returns the comment form to its starting state: text cleared, buttons back, form closed, and
     * the write button shown again.
     */
    override fun commentAdded() {
        Toast.makeText(this, "Комментарий добавлен!", Toast.LENGTH_SHORT).show()
        editTextForComment.setText("")
        show(commentButtonsLayout)
        gone(commentProgressLayout)
        gone(makeCommentWindow)
        show(writeComment)
    }

    override fun onError(message: String?) {
        // The visibility check restores the comment buttons only when a comment post was pending.
        // The favorite indicator is always restored, and works again.
        if (commentProgressLayout.visibility == View.VISIBLE) {
            gone(commentProgressLayout)
            show(commentButtonsLayout)
        }
        gone(favoriteProgress)
        show(favoriteIndicator)
        favoriteNotLoading = true
        message?.let {
            showErrorDialog(this, it)
        }
    }

    /**
     * On failure the message is shown as a snackbar on the comment field. On success with a room,
     * the room is cached in the button tag so later clicks open the dialog directly; success
     * without a room does nothing.
     */
    override fun onWatchRoomLoaded(result: BaseResponseData<WatchroomResponse>) {
        when {
            !result.isSuccess() -> editTextForComment.snackbar(result.message)
            else -> {
                result.data?.watchroom?.let { watchroom ->
                    findViewById<View>(R.id.watchTogether)?.tag = watchroom
                    showWathcTogetherDialog(watchroom)
                }
            }
        }
    }

    /**
     * Requires initPreview to have run: the cast of movieName.tag throws ClassCastException while
     * the tag is not a MovieDetails.
     */
    private fun showWathcTogetherDialog(watchroom: Watchroom) {
        WatchTogetherDialogFragment.newInstance(watchroom, movieName.tag as MovieDetails)
                .show(supportFragmentManager, null)
    }

    private fun startActivityAllComments() {
        val intent = Intent(this, CommentsActivity::class.java)
        intent.putExtra("movieId", movieId)
        startActivity(intent)
    }

    /**
     * Each trailer opens through goToWatch with its own link, so it takes the same type, id or
     * season, and watchedProgress as the main button.
     */
    private fun initTrailers(trailers: ArrayList<MovieTrailer>) {
        if (trailers.isNotEmpty()) {
            for (i in trailers.indices) {
                val v = layoutInflater.inflate(R.layout.item_trailer, trailersList, false)
                Glide.with(this).load(trailers[i].image).into(v.findViewById<CircleImageView>(R.id.image))
                v.findViewById<TextView>(R.id.name).text = trailers[i].name
                v.setOnClickListener {
                    goToWatch(trailers[i].watchlink)
                }
                trailersList.addView(v)
            }
        } else {
            gone(trailersText)
        }
    }

    /**
     * For "serial" the selected season goes to the watch screen; for every other type, including
     * null, movieId goes instead. Both variants pass the current title text and watchedProgress.
     */
    fun goToWatch(watchlink: String?) {
        Timber.d("watchProgress: $watchedProgress")
        startActivity(when (type) {
            "serial" -> ActivityWatch.createIntent(this,
                    watchlink,
                    movieName.text.toString(),
                    type,
                    selectedSeason,
                    watchedProgress)
            else -> ActivityWatch.createIntent(this,
                    watchlink,
                    movieName.text.toString(),
                    type,
                    movieId,
                    watchedProgress)
        })
    }

    /**
     * Each person gets a row with image, name and the post field as role; an empty list hides the
     * header instead.
     */
    private fun initAuthors(persons: ArrayList<PersonData>) {
        if (persons.isNotEmpty()) {
            for (data in persons) {
                val v = layoutInflater.inflate(R.layout.item_author, authorsList, false)
                Glide.with(this).load(data.image).into(v.findViewById<CircleImageView>(R.id.image))
                v.findViewById<TextView>(R.id.name).text = data.name
                v.findViewById<TextView>(R.id.role).text = data.post
                authorsList.addView(v)
            }
        } else {
            gone(authorsText)
        }
    }
}
