// Stand-in for the games service (Google Play Games / the studio's scores service): sign-in state kept in
// memory; scores, events and achievements recorded in memory and logged; leaderboards shown from the
// recorded scores.
package com.bravimex.apps.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Games sign-in, scores, events, achievements and leaderboards. */
public class GamesClient {

    public interface ConnectionListener {
        void onConnectionChanged(Boolean connected);
    }

    private static final String TAG = "GamesClient";

    private final Activity activity;
    private final Map<String, List<Integer>> scores = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private ConnectionListener listener;
    private boolean signedIn = false;

    public GamesClient(Activity activity, String storeType, String marketKey, String scoresId, String gameId,
                       boolean isTv) {
        this.activity = activity;
        Log.d(TAG, "store " + storeType + ", market key " + marketKey + ", scores " + scoresId + ", game " + gameId
                + (isTv ? ", TV" : ""));
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void signIn() {
        setSignedIn(true);
    }

    public void signOut() {
        setSignedIn(false);
    }

    private void setSignedIn(boolean state) {
        signedIn = state;
        Log.d(TAG, state ? "signed in" : "signed out");
        if (listener != null) {
            listener.onConnectionChanged(state);
        }
    }

    public void pause() {
        Log.d(TAG, "paused");
    }

    public void onStart() {
        Log.d(TAG, "started, signed in " + signedIn);
    }

    public void onStop() {
        Log.d(TAG, "stopped");
    }

    public void onActivityResult(int reqCode, int resCode, Intent data) {
        Log.d(TAG, "activity result " + reqCode + "/" + resCode);
    }

    public void submitScore(String board, int score) {
        submitScoreWithData(board, score, null);
    }

    public void submitScoreWithData(String board, int score, String data) {
        synchronized (scores) {
            List<Integer> list = scores.get(board);
            if (list == null) {
                list = new ArrayList<>();
                scores.put(board, list);
            }
            list.add(score);
        }
        record("score " + board + " " + score + (data != null ? " data " + data : ""));
    }

    public void reportEvent(String id, String name, String desc) {
        record("event " + id + " " + name + ": " + desc);
    }

    public void reportAchievement(String id, String name, String desc) {
        record("achievement " + id + " " + name + ": " + desc);
    }

    private void record(String entry) {
        synchronized (records) {
            records.add(entry);
        }
        Log.d(TAG, entry);
    }

    /** What was submitted and reported, oldest first. */
    public List<String> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** Shows a dialog with the board's recorded scores, highest first. */
    public void showLeaderboard(final String boardId) {
        final StringBuilder text = new StringBuilder();
        synchronized (scores) {
            List<Integer> list = scores.containsKey(boardId) ? new ArrayList<>(scores.get(boardId))
                    : new ArrayList<Integer>();
            Collections.sort(list, Collections.reverseOrder());
            for (int i = 0; i < list.size(); i++) {
                text.append(i + 1).append(". ").append(list.get(i)).append('\n');
            }
        }
        if (text.length() == 0) {
            text.append("No scores yet");
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(boardId)
                .setMessage(text.toString().trim()).setPositiveButton("Close", null).show());
    }
}
