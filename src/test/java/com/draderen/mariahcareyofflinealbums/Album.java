/*
 * A test helper that puts, for each album id, the screen class, its playlist manager class and
 * that manager's static hooks behind one set of fields, so that parameterized tests can drive all
 * six albums the same way. The of method picks the album with a switch on the id and passes each
 * manager's own member names in as method references. The expandIntent method then builds the
 * EXPAND request from the album's prefix, its extra prefix and array resource ids looked up by
 * name.
 */
package com.draderen.mariahcareyofflinealbums;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * One album's screen and playlist manager, each reached by the names its own code gives them.
 */
final class Album {
    /**
     * The ids the parameterized tests run over. Each one matches a case in of, and the last one is
     * reached through the default branch.
     */
    static final List<String> IDS = Arrays.asList("471013", "472452", "472455", "472457", "472459", "472461");

    final Class<? extends AlbumActivity> screen;
    final Class<? extends Service> manager;
    /** The manager's action and broadcast prefix, and its extras' prefix. */
    final String prefix;
    final String extra;
    /**
     * These fields are references into the manager's static members, so a test can build requests,
     * reset the in-memory playlist and poll the status without knowing what each manager calls
     * them.
     */
    final BiFunction<Context, String, Intent> loadIntent;
    final Supplier<Playlist> playlist;
    final Consumer<Playlist> setPlaylist;
    final Function<ContextWrapper, PlaylistStatus> status;
    /**
     * For several albums, isLoading and isSaving are bound to isLoadingOrExpanding and
     * isSavingOrExpanding, so these checks may also be true while the manager is expanding.
     */
    final Predicate<ContextWrapper> isExpanding;
    final Predicate<ContextWrapper> isLoading;
    final Predicate<ContextWrapper> isSaving;

    private Album(Class<? extends AlbumActivity> screen, Class<? extends Service> manager, String prefix,
            String domain, BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> playlist,
            Consumer<Playlist> setPlaylist, Function<ContextWrapper, PlaylistStatus> status,
            Predicate<ContextWrapper> isExpanding, Predicate<ContextWrapper> isLoading,
            Predicate<ContextWrapper> isSaving) {
        this.screen = screen;
        this.manager = manager;
        this.prefix = prefix;
        // The domain fills the second package segment, so each album's extras carry their own
        // domain; expandIntent appends names such as FILENAME to this prefix.
        this.extra = "com." + domain + ".mariahcareyofflinealbums.PlaylistManager.extra.";
        this.loadIntent = loadIntent;
        this.playlist = playlist;
        this.setPlaylist = setPlaylist;
        this.status = status;
        this.isExpanding = isExpanding;
        this.isLoading = isLoading;
        this.isSaving = isSaving;
    }

    /**
     * Any id that matches none of the five named cases returns the 472461 album, so an unknown id
     * silently maps to that album instead of failing.
     */
    static Album of(String id) {
        switch (id) {
            case "471013":
                return new Album(Audio471013.class, Audio471013_PlaylistManager.class,
                        Audio471013_PlaylistManager.getActionPrefix(), "exampledev",
                        Audio471013_PlaylistManager::buildLoadIntent, Audio471013_PlaylistManager::getCurrentPlaylist,
                        Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::readStatus,
                        Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isLoading,
                        Audio471013_PlaylistManager::isSaving);
            case "472452":
                // This manager and several of the following ones name their members differently
                // (getPrefix, createLoadIntent, getLoadedPlaylist), and the method references hide
                // that difference.
                return new Album(Audio472452.class, Audio472452_PlaylistManager.class,
                        Audio472452_PlaylistManager.getPrefix(), "draderen",
                        Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getLoadedPlaylist,
                        Audio472452_PlaylistManager::setLoadedPlaylist, Audio472452_PlaylistManager::readStatus,
                        Audio472452_PlaylistManager::isExpanding, Audio472452_PlaylistManager::isLoadingOrExpanding,
                        Audio472452_PlaylistManager::isSavingOrExpanding);
            case "472455":
                return new Album(Audio472455.class, Audio472455_PlaylistManager.class,
                        Audio472455_PlaylistManager.getActionPrefix(), "example",
                        Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getCurrentPlaylist,
                        Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::getStatus,
                        Audio472455_PlaylistManager::isExpanding, Audio472455_PlaylistManager::isLoading,
                        Audio472455_PlaylistManager::isSaving);
            case "472457":
                return new Album(Audio472457.class, Audio472457_PlaylistManager.class,
                        Audio472457_PlaylistManager.getPrefix(), "example",
                        Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::getCurrentPlaylist,
                        Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::readStatus,
                        Audio472457_PlaylistManager::isExpanding, Audio472457_PlaylistManager::isLoadingOrExpanding,
                        Audio472457_PlaylistManager::isSavingOrExpanding);
            case "472459":
                return new Album(Audio472459.class, Audio472459_PlaylistManager.class,
                        Audio472459_PlaylistManager.getPackagePrefix(), "example",
                        Audio472459_PlaylistManager::buildLoadIntent, Audio472459_PlaylistManager::getLastPlaylist,
                        Audio472459_PlaylistManager::setLastPlaylist, Audio472459_PlaylistManager::readStatus,
                        Audio472459_PlaylistManager::isExpanding, Audio472459_PlaylistManager::isLoadingOrExpanding,
                        Audio472459_PlaylistManager::isSavingOrExpanding);
            default:
                return new Album(Audio472461.class, Audio472461_PlaylistManager.class,
                        Audio472461_PlaylistManager.getActionPrefix(), "sampledev",
                        Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::getLoadedPlaylist,
                        Audio472461_PlaylistManager::setLoadedPlaylist, Audio472461_PlaylistManager::readStatus,
                        Audio472461_PlaylistManager::isExpanding, Audio472461_PlaylistManager::isLoadingOrExpanding,
                        Audio472461_PlaylistManager::isSavingOrExpanding);
        }
    }

    /** The EXPAND request the album screen sends, with the album's four arrays. */
    Intent expandIntent(Context context, String fileName) {
        // The intent names the manager class explicitly, so only that album's service receives the
        // request.
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, manager);
        // Takes the id from the screen class name; for example, Audio472452 gives 472452.
        String id = screen.getSimpleName().substring("Audio".length());
        for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
            // Each resource is found by name; for example, FILES for 472452 looks up the array
            // files_472452. getIdentifier gives 0 when no such array exists. Locale.ROOT keeps the
            // lowercasing the same under every device language.
            intent.putExtra(extra + array + "_RES_ID", context.getResources().getIdentifier(
                    array.toLowerCase(Locale.ROOT) + "_" + id, "array", context.getPackageName()));
        }
        intent.putExtra(extra + "FILENAME", fileName);
        // Sets the save-after-expanding extra, so the first open is expected to end with the
        // playlist saved.
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }
}
