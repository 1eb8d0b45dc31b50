/*
 * Holds one radio's fixed fields from the data file and the changing state of the song it plays
 * now. startSong resets every song-specific field. setSongData later fills in what the song lookup
 * returned, and the loading flag is true between those two calls. Vote counts and the voted flag
 * also have setters.
 */
package com.net.aha.model;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

// A radio of the data file, plus what is known of the song it plays now.
public class RadioModel {
    /**
     * Fixed after construction; each is "" when its key is missing, since optString without a
     * fallback returns an empty string.
     */
    private final String name, tags, link, artWork, urlFacebook, urlInstagram, urlTwitter, urlWebsite;
    private String song, artist, lyrics, cifra, youtube;
    /**
     * Integer rather than int, so null can mean unknown, as distinct from a count of zero.
     */
    private Integer likes, dislikes;
    private boolean voted, loadingSongData;

    public RadioModel(JSONObject json) {
        name = json.optString("name");
        tags = json.optString("tags");
        link = json.optString("link");
        artWork = json.optString("art");
        urlFacebook = json.optString("facebook");
        urlInstagram = json.optString("instagram");
        urlTwitter = json.optString("twitter");
        urlWebsite = json.optString("website");
    }

    // A new song (or none) drops the old song's data; the song's own data then loads.
    public void startSong(String song, String artist) {
        this.song = song;
        this.artist = artist;
        lyrics = cifra = youtube = null;
        likes = dislikes = null;
        voted = false;
        // play calls startSong(null, null), which leaves loading false; a real title sets it true
        // until setSongData runs.
        loadingSongData = song != null;
    }

    // Fills what the station knows of the song; any field may be missing, and null means none.
    public void setSongData(JSONObject json) {
        if (json != null) {
            // With null as the fallback, a missing key stays null rather than becoming "".
            lyrics = json.optString("lyrics", null);
            cifra = json.optString("cifra", null);
            youtube = json.optString("youtube", null);
            // A present value that is not a number reads as 0, while an absent key gives null.
            likes = json.has("likes") ? json.optInt("likes") : null;
            dislikes = json.has("dislikes") ? json.optInt("dislikes") : null;
        }
        // Cleared even when json is null, so a failed lookup still ends the loading state.
        loadingSongData = false;
    }

    public String getName() {
        return name;
    }

    public String getTags() {
        return tags;
    }

    public String getLinkRadio(Context context) {
        // The context argument is unused; the link comes straight from the data file.
        return link;
    }

    // A relative artwork path lies under the configured end point.
    public String getArtWork(String urlEndPoint) {
        // With end point E, the art value "logo.png" becomes "E/logo.png". An empty art value, a
        // value starting with "http" or an empty end point returns the art value unchanged.
        if (TextUtils.isEmpty(artWork) || artWork.startsWith("http") || TextUtils.isEmpty(urlEndPoint)) return artWork;
        return urlEndPoint + "/" + artWork;
    }

    public String getUrlFacebook() {
        return urlFacebook;
    }

    public String getUrlInstagram() {
        return urlInstagram;
    }

    public String getUrlTwitter() {
        return urlTwitter;
    }

    public String getUrlWebsite() {
        return urlWebsite;
    }

    public String getSong() {
        return song;
    }

    public String getArtist() {
        return artist;
    }

    public String getLyrics() {
        return lyrics;
    }

    public String getCifra() {
        return cifra;
    }

    public String getYoutube() {
        return youtube;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Integer getDislikes() {
        return dislikes;
    }

    public void setDislikes(Integer dislikes) {
        this.dislikes = dislikes;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public boolean isLoadingSongData() {
        return loadingSongData;
    }
}
