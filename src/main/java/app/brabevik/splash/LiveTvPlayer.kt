/*
 * Runs the live TV screen. It resolves which channel to play, checks the parental lock, builds the
 * genre groups and keeps the channel list, search box and program strip in step with the
 * view-model. Every composable reads and writes the same LiveTvPlayerViewModel, which also keeps
 * the list states and the native player views across recompositions. Channel and group changes
 * follow one pattern: the caller sets isChannelChanged or isGroupChanged to true and then assigns
 * the new value, and the keyed effect acts only while that flag is set. The player is drawn on top
 * of the layout, and playerModifier decides where it sits over the 16:9 placeholder each layout
 * leaves free.
 */
package app.brabevik.splash

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import app.sbox.mobile.brabevik.MainActivity
import app.sbox.mobile.brabevik.SboxApplication
import data.PagingChannel
import app.sbox.mobile.brabevik.viewmodel.LiveTvPlayerViewModel
import app.sbox.mobile.maxontv.R
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.sbox.leanback.exoplayer.ui.SboxPlayerView
import com.skydoves.landscapist.ShimmerParams
import com.skydoves.landscapist.glide.GlideImage
import components.BackButton
import components.ConfirmDialog
import components.LoaderAnimation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import manager.ChannelDataManager
import manager.ParentalLockManager
import app.player.MediaPlayerManager
import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import org.json.JSONObject
import theme.AccentColor
import theme.AppFontFamily
import theme.BackgroundColor
import theme.SelectedColor
import theme.TextColor
import util.nonScaledSp
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Root screen. It is composed on every orientation change, and each composition re-derives the
 * orientation, the system-bar visibility and the player placement. The navigator is nullable here,
 * but both layout branches below force it with !!, so callers must pass a non-null navigator.
 */
@Composable
fun LiveTvPlayer(navigator: DestinationsNavigator?, viewModel: LiveTvPlayerViewModel = viewModel()) {

    val context = LocalContext.current
    // Used to hide the system bars in landscape and to show them again in portrait and on dispose.
    val systemUiController = rememberSystemUiController()
    val configuration = LocalConfiguration.current
    // Set only when the group is chosen automatically from the playing channel. The group effect
    // then scrolls the genre row to that group once and clears the flag. A tap in GenreList leaves
    // it false, so the row does not jump.
    val isScrollGenreList = remember { mutableStateOf(false) }
    // Runs on every composition and lets the activity follow the sensor, so
    // configuration.orientation below reports the real rotation.
    MainActivity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)

    // Only portrait and landscape are mapped. Any other configuration value leaves the previous
    // orientation in the view-model.
    when (configuration.orientation) {
        Configuration.ORIENTATION_PORTRAIT -> {
            viewModel.orientation.value = LiveTvPlayerViewModel.Orientation.Portrait
        }
        Configuration.ORIENTATION_LANDSCAPE -> {
            viewModel.orientation.value = LiveTvPlayerViewModel.Orientation.Landscape
        }
    }

    // The list state is created only while the view-model field is null, so later compositions
    // keep the stored instance and its scroll position.
    if (viewModel.mainListState == null) {
        viewModel.mainListState = rememberLazyListState()
    }

    // Keeps the display awake while this screen is shown, and onDispose clears the flag again. A
    // null activity throws on the !! and is silently ignored.
    try {
        MainActivity.activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } catch (e: Exception) {
    }

    // Refreshes the current time once a second
    LaunchedEffect(Unit) {
        // The loop ends when the effect is cancelled as the screen leaves composition. Each tick
        // changes currentTime, which relaunches the progress effect in ShowTimes.
        while (isActive) {
            yield()
            delay(1000L)
            viewModel.currentTime.value = Date().time
        }
    }

    // Relaunched every time the channel value changes, and works in two phases. An empty
    // JSONObject means no channel has been chosen yet, so a channel is resolved and assigned. That
    // assignment relaunches this effect, and the else branch then plays the channel because the
    // flag was set.
    LaunchedEffect(viewModel.channel.value) {

        if (viewModel.channel.value.length() == 0) {

            val pendingChannel = LiveTvPlayerViewModel.pendingChannel

            // pendingChannel is a static hand-off on the view-model class. When it is empty, the
            // channel manager's default channel is used.
            val channel = if (pendingChannel.length() == 0) {
                ChannelDataManager.getInstance().defaultChannel()
            } else {

                // A missing, JSON-null or unreadable chId becomes "", and any exception from the
                // map lookup below falls back to the default channel.
                val chId = try {
                    if (!pendingChannel.isNull("chId")) {
                        pendingChannel.getString("chId")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }

                val found = try {
                    ChannelDataManager.getInstance().channelIdMap.getJSONObject(chId)
                } catch (e: Exception) {
                    ChannelDataManager.getInstance().defaultChannel()
                }

                // The pending request is replaced with an empty object, so the request is used
                // only once.
                LiveTvPlayerViewModel.pendingChannel = JSONObject()

                found
            }

            // The flag must be set before the assignment on the next line. Otherwise the
            // relaunched effect would skip the play branch. Trace: first launch, channel {} with
            // pending chId "42" found → flag true, channel = that object → relaunch → flag cleared
            // → playChannel.
            viewModel.isChannelChanged = true

            viewModel.channel.value = channel

        } else {

            // Without the flag, relaunching the effect with a channel already in place, for
            // example when the screen is composed again, would start the same channel a second
            // time.
            if (viewModel.isChannelChanged) {

                viewModel.isChannelChanged = false

                // A locked channel goes through requestUnlock. Its first lambda plays the channel
                // and its trailing lambda hides the dialog. When either one runs is up to
                // requestUnlock.
                if (ParentalLockManager.getInstance().isLocked(viewModel.channel.value)) {
                    LiveTvPlayerViewModel.requestUnlock(viewModel, {
                        viewModel.playChannel(viewModel.channel.value)
                    }) {
                        viewModel.showDialog.value = false
                    }
                } else {
                    viewModel.playChannel(viewModel.channel.value)
                }

            }
        }
    }

    // Relaunched on every change of the selected group, with the same two phases as the channel
    // effect. An empty selection builds the group tables and picks a group. A flagged selection
    // scrolls the lists and loads that group's channels.
    LaunchedEffect(viewModel.selectedGroup.value) {

        if (viewModel.selectedGroup.value.length() == 0) {

            // Both collections are cleared first, so rebuilding after a reset does not duplicate
            // entries.
            viewModel.groups.clear()
            viewModel.groupMap.clear()

            for (groupId in ChannelDataManager.getInstance().groupIds) {

                val group = JSONObject()

                // Each entry gets type, name and id. The id is the raw key from groupIds, and the
                // later lookups match on it.
                group.put("type", "folder")

                // History and favorites are reachable from the top bar, not from the genre row
                when (groupId) {
                    "*hist" -> {
                        group.put("name", SboxApplication.instance.getString(R.string.history))
                        group.put("id", groupId)
                        viewModel.groupMap[groupId] = group
                    }
                    "*fav" -> {
                        group.put("name", SboxApplication.instance.getString(R.string.favorites))
                        group.put("id", groupId)
                        viewModel.groupMap[groupId] = group
                    }
                    else -> {
                        // The id "*" is shown with the localized "all" label. Every other id is
                        // shown as its own name.
                        group.put(
                            "name",
                            if (groupId == "*") {
                                SboxApplication.instance.getString(R.string.all)
                            } else {
                                groupId
                            }
                        )
                        group.put("id", groupId)
                        viewModel.groupMap[groupId] = group
                        viewModel.groups.add(group)
                    }
                }

            }

            // The group is taken from the playing channel's groupId and defaults to "*", including
            // while the channel is still the empty {}. If groupMap has no entry for that id, the
            // !! throws, the exception is swallowed, and no group is selected. Example: a channel
            // with groupId "Sports" selects groupMap["Sports"].
            try {
                val src = viewModel.channel.value
                var groupId = "*"
                try {
                    if (!src.isNull("groupId")) {
                        groupId = src.getString("groupId")
                    }
                } catch (e: Exception) {
                }
                // Both flags are set before the assignment, so the relaunched effect takes the
                // else branch and also scrolls the genre row.
                isScrollGenreList.value = true
                viewModel.isGroupChanged = true
                viewModel.selectedGroup.value = viewModel.groupMap[groupId]!!
            } catch (e: Exception) {
            }

        } else {

            // A relaunch without the flag, for example when the screen is recomposed into view,
            // neither reloads nor scrolls.
            if (viewModel.isGroupChanged) {

                viewModel.isGroupChanged = false

                val src = viewModel.selectedGroup.value

                // The group key is the id field, or the name field when the id is missing or
                // empty. The same lookup is repeated in the list effect and in the search
                // callback.
                var groupId = try {
                    if (!src.isNull("id")) {
                        src.getString("id")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }

                if (groupId.isEmpty()) {
                    groupId = try {
                        if (!src.isNull("name")) {
                            src.getString("name")
                        } else {
                            ""
                        }
                    } catch (e: Exception) {
                        ""
                    }
                }

                // Stays 0 when the id is not in groups, as with "*hist" and "*fav", which exist
                // only in groupMap. The genre row then scrolls to its start.
                var index = 0

                if (isScrollGenreList.value) {

                    isScrollGenreList.value = false

                    for ((position, group) in viewModel.groups.withIndex()) {
                        val id = try {
                            if (!group.isNull("id")) {
                                group.getString("id")
                            } else {
                                ""
                            }
                        } catch (e: Exception) {
                            ""
                        }
                        if (id == groupId) {
                            index = position
                            break
                        }
                    }

                    try {
                        // animateScrollToItem suspends until the animation ends. A null
                        // groupListState, meaning the genre row has not been composed yet, throws
                        // and is ignored.
                        viewModel.groupListState!!.animateScrollToItem(index)
                    } catch (e: Exception) {
                    }

                }

                // index is reused. The value loadChannels returns is used as the position to
                // scroll the channel list to.
                index = viewModel.loadChannels(groupId)

                try {
                    viewModel.channelListState!!.animateScrollToItem(index)
                } catch (e: Exception) {
                }

            }
        }

    }

    // Only acts in landscape. Showing the list shrinks the player into a 16:9 frame one third
    // wide, matching the placeholder in ChannelCard. Hiding the list gives the player the full
    // screen again.
    LaunchedEffect(viewModel.showChannelList.value) {

        if (viewModel.orientation.value == LiveTvPlayerViewModel.Orientation.Landscape) {

            if (viewModel.showChannelList.value) {

                viewModel.playerModifier.value = Modifier
                    .padding(10.dp)
                    .fillMaxWidth(0.33f)
                    .aspectRatio(16f / 9f)
                    .background(Color.Black)

                val src = viewModel.selectedGroup.value

                var groupId = try {
                    if (!src.isNull("id")) {
                        src.getString("id")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }

                if (groupId.isEmpty()) {
                    groupId = try {
                        if (!src.isNull("name")) {
                            src.getString("name")
                        } else {
                            ""
                        }
                    } catch (e: Exception) {
                        ""
                    }
                }

                // The current channel is located in the manager's list for this group, and the
                // channel list scrolls to its position. The match uses ==, which for JSONObject
                // finds only the same instance, so the playing channel must be the object stored
                // in that list.
                val groupChannels =
                    ChannelDataManager.getInstance().groupChannelMap[groupId] as ArrayList<JSONObject>

                for ((index, item) in groupChannels.withIndex()) {
                    if (item == viewModel.channel.value) {
                        try {
                            viewModel.channelListState!!.animateScrollToItem(index)
                        } catch (e: Exception) {
                        }
                        break
                    }
                }

            } else {
                viewModel.playerModifier.value = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            }
        }

    }

    // Runs on every composition, so the player placement and the system bars always follow the
    // current orientation.
    when (viewModel.orientation.value) {

        LiveTvPlayerViewModel.Orientation.Portrait -> {

            // Portrait never shows the landscape overlay. Rotating back to landscape therefore
            // starts with the full-screen player.
            viewModel.showChannelList.value = false

            systemUiController.isStatusBarVisible = true
            systemUiController.isNavigationBarVisible = true
            systemUiController.isSystemBarsVisible = true

            // The player sits below the top bar, over the 16:9 placeholder Box that PortraitLayout
            // leaves empty.
            viewModel.playerModifier.value = Modifier
                .padding(top = 62.dp)
                .aspectRatio(16f / 9f)
                .background(Color.Black)

        }

        LiveTvPlayerViewModel.Orientation.Landscape -> {

            systemUiController.isStatusBarVisible = false
            systemUiController.isNavigationBarVisible = false
            systemUiController.isSystemBarsVisible = false

            // Mirrors the showChannelList effect, so the placement is also correct on compositions
            // that do not toggle the list.
            viewModel.playerModifier.value = if (!viewModel.showChannelList.value) {
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            } else {
                Modifier
                    .padding(10.dp)
                    .fillMaxWidth(0.33f)
                    .aspectRatio(16f / 9f)
                    .background(Color.Black)
            }

        }
    }

    // Playback follows the application's paused flag. While the player is null, the !! throws and
    // the change is ignored until the flag changes again.
    LaunchedEffect(SboxApplication.instance!!.isPaused.value) {

        val isPaused = SboxApplication.instance!!.isPaused.value

        try {
            if (isPaused) {
                MediaPlayerManager.getInstance().player!!.setPlayWhenReady(false)
            } else {
                MediaPlayerManager.getInstance().player!!.setPlayWhenReady(true)
            }
        } catch (e: Exception) {
        }

    }

    // A Box stacks its children in order: the layout first, then the player over its placeholder,
    // then the dialog on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundColor)
    ) {

        // Restores the system bars that landscape hid, so screens opened after this one show them
        // again, and lets the screen sleep again.
        DisposableEffect(Unit) {

            onDispose {
                systemUiController.isStatusBarVisible = true
                systemUiController.isNavigationBarVisible = true
                systemUiController.isSystemBarsVisible = true
                try {
                    MainActivity.activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } catch (e: Exception) {
                }
            }

        }

        // Landscape uses ChannelCard, whose overlay is visible only while showChannelList is true.
        // Otherwise the player alone fills the screen.
        if (viewModel.orientation.value == LiveTvPlayerViewModel.Orientation.Portrait) {
            PortraitLayout(navigator!!, viewModel)
        } else {
            ChannelCard(navigator!!, viewModel)
        }

        // Composed after the layout, so it is drawn above it. Its size and position come entirely
        // from viewModel.playerModifier.
        PlayerView(viewModel)

        AnimatedVisibility(
            visible = viewModel.showDialog.value,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Both buttons only hide the dialog by clearing showDialog.
            ConfirmDialog(
                onConfirm = {
                    viewModel.showDialog.value = false
                },
                onDismiss = {
                    viewModel.showDialog.value = false
                }
            )
        }

    }

}

/**
 * Draws the program's start and end times around a progress bar for the current program. The
 * caller owns the three states, and this function writes progress.
 */
@Composable
fun ShowTimes(
    viewModel: LiveTvPlayerViewModel,
    startTime: MutableState<Long>,
    endTime: MutableState<Long>,
    progress: MutableState<Float>
) {

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 50.dp)
    ) {

        // Formats with a 12-hour clock and AM/PM marker in the default locale and time zone. A
        // start time of 0 from a missing program formats as the epoch in that zone.
        Text(
            text = SimpleDateFormat("hh:mm a").format(
                Date(startTime.value)
            ),
            color = TextColor,
            fontSize = 12.nonScaledSp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFontFamily,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.width(15.dp))

        // Relaunched on each one-second tick of currentTime. Example: start 10:00, end 11:00, so
        // duration is 3,600,000 ms; at 10:15 the elapsed 900,000 ms gives 0.25. A zero or negative
        // duration, as when start and end are both missing, gives 0.
        LaunchedEffect(viewModel.currentTime.value) {
            val duration = endTime.value - startTime.value
            progress.value = if (duration > 0) {
                (viewModel.currentTime.value - startTime.value).toFloat() / duration
            } else {
                0f
            }
        }

        LinearProgressIndicator(
            progress = progress.value,
            modifier = Modifier
                .weight(1f)
                .height(5.dp)
                .clip(CircleShape),
            color = Color.Red,
            backgroundColor = Color.White
        )

        Spacer(modifier = Modifier.width(15.dp))

        Text(
            text = SimpleDateFormat("hh:mm a").format(
                Date(endTime.value)
            ),
            color = TextColor,
            fontSize = 12.nonScaledSp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFontFamily,
            textAlign = TextAlign.Center
        )

    }

}

/**
 * A vertical list of the view-model's current channels. Tapping a row switches playback to that
 * channel.
 */
@Composable
fun ChannelList(
    navigator: DestinationsNavigator,
    viewModel: LiveTvPlayerViewModel,
    modifier: Modifier,
    isPortrait: Boolean
) {

    val context = LocalContext.current

    // The state is kept in the view-model, so the group and list effects in LiveTvPlayer can
    // scroll this list.
    if (viewModel.channelListState == null) {
        viewModel.channelListState = rememberLazyListState()
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {

        // The empty-state text is centered in the same Box as the list, so it shows through while
        // the list has no rows.
        if (viewModel.channels.size == 0) {

            Text(
                text = context.getString(R.string.no_channels),
                color = TextColor.copy(alpha = 0.3f),
                fontSize = 20.nonScaledSp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFontFamily,
                textAlign = TextAlign.Center
            )

        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = viewModel.channelListState!!
        ) {
            // Rows are built by index from viewModel.channels. A channel without a readable name
            // shows as an empty row.
            items(viewModel.channels.size) { index ->
                val item = viewModel.channels[index]
                val name = try {
                    if (!item.isNull("name")) {
                        item.getString("name")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }
                Text(
                    text = name,
                    color = if (item == viewModel.channel.value) SelectedColor else TextColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The flag is set before the assignment, so the channel effect plays
                            // the new item. Tapping the channel already playing assigns the same
                            // object, and the effect is not relaunched.
                            viewModel.isChannelChanged = true
                            viewModel.channel.value = item
                        }
                        .padding(10.dp)
                )
            }
        }
    }

}

/**
 * A horizontal row of the genre groups built by the group effect, excluding history and favorites.
 */
@Composable
fun GenreList(viewModel: LiveTvPlayerViewModel) {

    // Stored in the view-model, so the group effect can scroll this row to an automatically chosen
    // group.
    if (viewModel.groupListState == null) {
        viewModel.groupListState = rememberLazyListState()
    }

    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 4.dp),
        state = viewModel.groupListState!!
    ) {
        val groups = viewModel.groups
        // The list is read by index on each composition. Its contents are replaced whenever the
        // group effect rebuilds the groups.
        items(groups.size) { index ->
            val group = groups[index]
            val name = try {
                if (!group.isNull("name")) {
                    group.getString("name")
                } else {
                    ""
                }
            } catch (e: Exception) {
                ""
            }
            Text(
                text = name,
                color = if (group == viewModel.selectedGroup.value) SelectedColor else TextColor,
                modifier = Modifier
                    .clickable {
                        // The flag makes the group effect load this group's channels.
                        // isScrollGenreList stays false, so the row keeps its scroll position.
                        viewModel.isGroupChanged = true
                        viewModel.selectedGroup.value = group
                    }
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            )
        }
    }

}

/**
 * The landscape overlay, shown only while showChannelList is true. It stacks the program info and
 * top bar beside a space for the shrunken player, then the genre row and the channel list.
 */
@Composable
fun ChannelCard(navigator: DestinationsNavigator, viewModel: LiveTvPlayerViewModel) {

    rememberSystemUiController()
    val context = LocalContext.current

    Box(modifier = Modifier.fillMaxSize()) {

        AnimatedVisibility(
            visible = viewModel.showChannelList.value,
            enter = fadeIn(),
            exit = fadeOut()
        ) {

            Column(modifier = Modifier.fillMaxSize()) {

                Row(modifier = Modifier.fillMaxWidth()) {

                    Column(modifier = Modifier.weight(1f)) {

                        // These states are filled by the program effect below and are passed to
                        // ShowTimes.
                        val title = remember { mutableStateOf("") }
                        val description = remember { mutableStateOf("") }
                        val startTime = remember { mutableStateOf(0L) }
                        val endTime = remember { mutableStateOf(0L) }
                        val progress = remember { mutableStateOf(0f) }

                        // Each channel JSON caches its PagingChannel under the key
                        // "pagingChannel". When reading or casting fails, a new one is created and
                        // stored on the channel during composition, so later compositions find it.
                        val pagingChannel: PagingChannel = try {
                            viewModel.channel.value.get("pagingChannel") as PagingChannel
                        } catch (e: Exception) {
                            val created = PagingChannel()
                            viewModel.channel.value.put("pagingChannel", created)
                            created
                        }

                        // Re-reads the program whenever programInfo changes. optString gives ""
                        // and optLong gives 0 for missing keys, and a zero start and end give 0
                        // progress in ShowTimes.
                        LaunchedEffect(pagingChannel.programInfo.value) {
                            val program = pagingChannel.programInfo.value
                            title.value = program.optString("title")
                            description.value = program.optString("desc")
                            startTime.value = program.optLong("start")
                            endTime.value = program.optLong("end")
                        }

                        Spacer(modifier = Modifier.height(5.dp))

                        TopBar(
                            navigator,
                            viewModel,
                            Modifier
                                .padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)
                                .fillMaxWidth()
                                .padding(start = 8.dp)
                        )

                        Spacer(modifier = Modifier.height(5.dp))

                        Box(modifier = Modifier.padding(horizontal = 20.dp)) {

                            Row {

                                val src = viewModel.channel.value

                                // The channel thumbnail is read as a string, and a missing value
                                // gives "" to GlideImage.
                                val thumb = try {
                                    if (!src.isNull("thumb")) {
                                        src.getString("thumb")
                                    } else {
                                        ""
                                    }
                                } catch (e: Exception) {
                                    ""
                                }

                                GlideImage(
                                    imageModel = thumb,
                                    modifier = Modifier
                                        .width(70.dp)
                                        .height(40.dp)
                                        .padding(5.dp),
                                    contentScale = ContentScale.Fit,
                                    contentDescription = "Chhanel Logo",
                                    shimmerParams = ShimmerParams(
                                        baseColor = Color.Blue,
                                        highlightColor = TextColor.copy(alpha = 0.5f)
                                    )
                                )

                                Spacer(modifier = Modifier.width(5.dp))

                                Column {

                                    // Title and description come from the states set by the
                                    // program effect, not from the channel JSON.
                                    Text(
                                        text = title.value,
                                        color = Color.White.copy(alpha = 0.9f),
                                        fontSize = 16.nonScaledSp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = AppFontFamily,
                                        textAlign = TextAlign.Center,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )

                                    Spacer(modifier = Modifier.height(5.dp))

                                    Text(
                                        text = description.value,
                                        modifier = Modifier
                                            .padding(start = 10.dp)
                                            .height(50.dp),
                                        color = Color.White.copy(alpha = 0.5f),
                                        fontSize = 11.nonScaledSp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = AppFontFamily,
                                        textAlign = TextAlign.Start,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 3
                                    )

                                }

                            }

                        }

                        // Draws the time strip under the program info from the states set above.
                        ShowTimes(viewModel, startTime, endTime, progress)

                    }

                    // Space kept free for the player drawn on top
                    Box(
                        modifier = Modifier
                            .padding(10.dp)
                            .fillMaxWidth(0.33f)
                            .aspectRatio(16f / 9f)
                    )

                }

                // Below the top row, the genre row and then the channel list take the rest of the
                // overlay's height.
                GenreList(viewModel)

                Spacer(modifier = Modifier.height(2.dp))

                // weight(1f) lets the channel list fill the height left under the genre row.
                ChannelListPanel(
                    navigator,
                    viewModel,
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                )

            }

        }

    }

}

/**
 * The portrait column: the top bar, an empty 16:9 box the player covers, then the genre row and a
 * channel list that takes the remaining height.
 */
@Composable
fun PortraitLayout(navigator: DestinationsNavigator, viewModel: LiveTvPlayerViewModel) {

    Column(modifier = Modifier.fillMaxSize()) {

        TopBar(
            navigator,
            viewModel,
            Modifier
                .padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)
                .fillMaxWidth()
                .padding(start = 8.dp)
        )

        Spacer(modifier = Modifier.height(5.dp))

        // Space kept free for the player drawn on top
        Box(modifier = Modifier.aspectRatio(16f / 9f))

        Spacer(modifier = Modifier.height(5.dp))

        // Shares viewModel.groupListState with the landscape overlay, so the scroll position
        // carries across rotations.
        GenreList(viewModel)

        Spacer(modifier = Modifier.height(1.dp))

        ChannelList(
            navigator,
            viewModel,
            Modifier
                .fillMaxWidth()
                .weight(1f),
            true
        )

    }

}

/**
 * A search field that calls onSearch either after typing pauses or at once from the search button
 * or the keyboard's search action. searchText holds the field, pendingSearchText mirrors it, and
 * searchedText records the text last searched.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun searchBar(
    viewModel: LiveTvPlayerViewModel,
    onSearch: () -> Unit
) {

    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(TextColor.copy(alpha = 0.7f))
            .fillMaxWidth()
            .height(54.dp)
    ) {

        val focusRequester = remember { FocusRequester() }
        val focusManager = LocalFocusManager.current
        val keyboardController = LocalSoftwareKeyboardController.current

        // Hides the software keyboard when the field leaves composition, for example when the
        // device is rotated.
        DisposableEffect(Unit) {
            onDispose {
                keyboardController?.hide()
            }
        }

        // Searches once typing has paused for a moment
        LaunchedEffect(viewModel.searchText.value) {
            // Each keystroke relaunches the effect and cancels a pending delay, so onSearch runs
            // once, 750 ms after the last change. The comparison trims and ignores case: "News "
            // after "news" does not search again. Clearing the field searches "" once if the last
            // search was not empty.
            if (!viewModel.pendingSearchText.value.trim()
                    .equals(viewModel.searchedText.value, ignoreCase = true)
            ) {
                delay(750L)
                onSearch()
                viewModel.searchedText.value = viewModel.searchText.value.trim()
            }
        }

        TextField(
            value = viewModel.searchText.value,
            onValueChange = { newValue ->
                viewModel.searchText.value = if (newValue.trim().isNotEmpty()) newValue else ""
                viewModel.pendingSearchText.value = viewModel.searchText.value
            },
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester),
            textStyle = TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFontFamily
            ),
            placeholder = {
                Text(
                    text = stringResource(R.string.search),
                    maxLines = 1
                )
            },
            trailingIcon = {
                Row {
                    // The clear button appears only for non-blank text. Clearing drops focus and
                    // empties both fields, which relaunches the debounce effect.
                    AnimatedVisibility(visible = viewModel.searchText.value.trim().isNotEmpty()) {
                        IconButton(
                            onClick = {
                                focusManager.clearFocus()
                                viewModel.searchText.value = ""
                                viewModel.pendingSearchText.value = ""
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "Close"
                            )
                        }
                    }
                    // Searches at once, but only when the text differs from the last search. This
                    // check is case-sensitive and does not trim. searchedText is updated before
                    // onSearch is called.
                    IconButton(
                        onClick = {
                            focusManager.clearFocus()
                            viewModel.pendingSearchText.value = viewModel.searchText.value
                            if (viewModel.searchText.value != viewModel.searchedText.value) {
                                viewModel.searchedText.value = viewModel.searchText.value
                                onSearch()
                            }
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Search,
                            contentDescription = "Search"
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(
                autoCorrect = true,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Search
            ),
            keyboardActions = KeyboardActions(onSearch = {
                focusManager.clearFocus(false)
                viewModel.pendingSearchText.value = viewModel.searchText.value
                if (viewModel.searchText.value != viewModel.searchedText.value) {
                    viewModel.searchedText.value = viewModel.searchText.value
                    onSearch()
                }
            }),
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                textColor = Color.Black,
                disabledTextColor = Color.LightGray,
                backgroundColor = Color.Blue,
                cursorColor = AccentColor,
                focusedIndicatorColor = Color.Blue,
                unfocusedIndicatorColor = Color.Blue
            )
        )

    }

}

/**
 * One row with the back button, the search field and the history and favorites shortcuts. Each
 * shortcut selects its group through the same flagged assignment the genre row uses.
 */
@Composable
fun TopBar(
    navigator: DestinationsNavigator,
    viewModel: LiveTvPlayerViewModel,
    modifier: Modifier
) {

    val context = LocalContext.current

    Column {

        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {

            BackButton(onClick = {
                navigator.navigateUp()
            })

            Spacer(modifier = Modifier.width(5.dp))

            Box(modifier = Modifier.weight(1f)) {

                // onSearch resolves the current group key with the same id-then-name rule as the
                // group effect.
                searchBar(viewModel) {

                    val src = viewModel.selectedGroup.value

                    var groupId = try {
                        if (!src.isNull("id")) {
                            src.getString("id")
                        } else {
                            ""
                        }
                    } catch (e: Exception) {
                        ""
                    }

                    if (groupId.isEmpty()) {
                        groupId = try {
                            if (!src.isNull("name")) {
                                src.getString("name")
                            } else {
                                ""
                            }
                        } catch (e: Exception) {
                            ""
                        }
                    }

                    // A search runs over all channels, so switch to the first group first
                    if (viewModel.searchText.value.isNotEmpty() && groupId != "*") {
                        viewModel.isGroupChanged = true
                        viewModel.selectedGroup.value = viewModel.groups[0]
                    } else {
                        viewModel.loadChannels(groupId)
                    }

                }

            }

            // Selects the "*hist" entry, which exists only in groupMap. The !! throws if that id
            // was not among the group ids.
            IconButton(
                onClick = {
                    viewModel.isGroupChanged = true
                    viewModel.selectedGroup.value = viewModel.groupMap["*hist"]!!
                }
            ) {

                val src = viewModel.selectedGroup.value

                // The icon is tinted as selected when the current group's id equals "*hist",
                // ignoring case.
                val groupId = try {
                    if (!src.isNull("id")) {
                        src.getString("id")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }

                Icon(
                    imageVector = Icons.Filled.History,
                    contentDescription = "Channel History",
                    modifier = Modifier.size(28.dp),
                    tint = if (groupId.equals("*hist", ignoreCase = true)) SelectedColor else TextColor
                )

            }

            // The same as history, but for the "*fav" entry and its tint.
            IconButton(
                onClick = {
                    viewModel.isGroupChanged = true
                    viewModel.selectedGroup.value = viewModel.groupMap["*fav"]!!
                }
            ) {

                val src = viewModel.selectedGroup.value

                val groupId = try {
                    if (!src.isNull("id")) {
                        src.getString("id")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }

                Icon(
                    imageVector = Icons.Filled.Favorite,
                    contentDescription = "Favorite",
                    modifier = Modifier.size(28.dp),
                    tint = if (groupId.equals("*fav", ignoreCase = true)) SelectedColor else TextColor
                )

            }

        }

    }

}

/**
 * Hosts the inflated native player layout. The container and the player view are cached in the
 * view-model, so the same native view is reused each time this composable is created.
 */
@Composable
fun PlayerView(viewModel: LiveTvPlayerViewModel) {

    val context = LocalContext.current
    val systemUiController = rememberSystemUiController()

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopEnd
    ) {

        // The outer Box aligns to the top end, so the one-third-width landscape frame sits at the
        // top right, over the placeholder in ChannelCard.
        Box(modifier = viewModel.playerModifier.value) {

            AndroidView(
                factory = { context ->
                    viewModel.playerContainer ?: View.inflate(
                        context,
                        R.layout.player_view,
                        null
                    )
                },
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // In landscape a tap toggles the channel list
                        if (viewModel.orientation.value == LiveTvPlayerViewModel.Orientation.Landscape) {
                            // Each landscape tap hides the system bars again before toggling the
                            // channel list.
                            systemUiController.isStatusBarVisible = false
                            systemUiController.isNavigationBarVisible = false
                            systemUiController.isSystemBarsVisible = false
                            viewModel.showChannelList.value = !viewModel.showChannelList.value
                        }
                    },
                update = { view ->
                    if (viewModel.playerContainer == null) {
                        viewModel.playerContainer = view as ViewGroup
                    }
                    if (viewModel.playerView == null) {
                        try {
                            viewModel.playerView = view.findViewById<SboxPlayerView>(R.id.playerView)
                            // The built-in controller is turned off. Subtitles are drawn as white
                            // text with transparent backgrounds and a black outline.
                            viewModel.playerView!!.setControllerAutoShow(false)
                            viewModel.playerView!!.setUseController(false)
                            viewModel.playerView!!.subtitleView!!.setStyle(
                                CaptionStyleCompat(
                                    android.graphics.Color.WHITE,
                                    android.graphics.Color.TRANSPARENT,
                                    android.graphics.Color.TRANSPARENT,
                                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                                    android.graphics.Color.BLACK,
                                    null
                                )
                            )
                        } catch (e: Exception) {
                        }
                    }
                }
            )

            // While loading, an animation is drawn over the centre of the player frame.
            if (viewModel.isLoading.value) {

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .align(Alignment.Center)
                ) {
                    LoaderAnimation(rawRes = R.raw.loader)
                }

            }

        }

    }

}

/**
 * The landscape channel list. It passes isPortrait as false and keeps the caller's modifier, which
 * gives it the height left under the genre row.
 */
@Composable
fun ChannelListPanel(
    navigator: DestinationsNavigator,
    viewModel: LiveTvPlayerViewModel,
    modifier: Modifier
) {

    ChannelList(navigator, viewModel, modifier, false)

}
