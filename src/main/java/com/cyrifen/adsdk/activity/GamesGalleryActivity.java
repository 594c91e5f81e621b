/*
 * Shows a list of recommended games and keeps the download progress of each visible row current.
 * onCreate builds the views and starts a worker thread that fetches the recommended games. The
 * worker hands the result to loadHandler, which gives the list to the adapter, hides the spinner
 * and starts the polling task. The task runs once a second on the main thread, asks GamesDAOImpl
 * for games changed since lastQueryTime, and forwards each one to mHandler, which finds that
 * game's row and redraws it through the adapter. onDestroy clears run and removes the pending
 * task, so polling stops with the screen.
 */
package com.cyrifen.adsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cyrifen.adsdk.R;
import com.cyrifen.adsdk.adapter.GamesGalleryGridAdapter;
import com.cyrifen.adsdk.database.GamesDAOImpl;
import com.cyrifen.adsdk.model.Game;
import com.cyrifen.adsdk.service.GamesService;
import com.cyrifen.adsdk.utils.ApiUtils;
import com.cyrifen.adsdk.utils.DeviceUtil;
import com.cyrifen.adsdk.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class GamesGalleryActivity extends Activity {

    private ListView gamesListView;

    private ProgressBar loadingProgressBar;

    private ImageView icIconBack;

    private GamesGalleryGridAdapter gamesGalleryGridAdapter;

    private ArrayList<Game> gamesList = new ArrayList<>();

    /**
     * Checked by task before each poll. Once onDestroy clears it, a task that is already queued
     * does nothing and does not post itself again.
     */
    private boolean run = true;

    /**
     * Lower bound for the next database poll. It starts at creation time, so only games changed
     * after the screen opened are reported, and it moves forward after every poll.
     */
    private long lastQueryTime = System.currentTimeMillis();
    private final Handler handler = new Handler();

    /**
     * The worker replaced gamesList with a new list object, so the adapter, which still holds the
     * empty list given to it in initUI, must be pointed at the new list here before it is told to
     * refresh.
     */
    final Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                gamesGalleryGridAdapter.gamesList = gamesList;
                gamesGalleryGridAdapter.notifyDataSetChanged();
                loadingProgressBar.setVisibility(View.GONE);
                // Polling starts only after the first load, so the row lookups in mHandler search
                // the fetched games.
                handler.postDelayed(task, 1000);
            }
        }
    };

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            if (run) {
                GamesDAOImpl gamesDAO = new GamesDAOImpl(GamesGalleryActivity.this);
                List<Game> listByTime = gamesDAO.queryByTime(lastQueryTime);
                for(Game game : listByTime) {
                    Message message = mHandler.obtainMessage();
                    message.what = 1;
                    message.obj = game;
                    mHandler.sendMessage(message);
                }
                lastQueryTime = System.currentTimeMillis();
                // The task posts itself again every 1000 ms for as long as run stays true.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * you must new an Handler to handle the message for update progress bar.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                Game game = (Game) msg.obj;
                if (game == null) {
                    return;
                }
                // -1 when the game is not in this list, so no row gets updated
                int itemPos = -1;
                for (Game gameTmp : gamesList) {
                    if (gameTmp.getId() == game.getId()) {
                        itemPos = gamesList.indexOf(gameTmp);
                        break;
                    }
                }
                updateView(itemPos, game);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.games_gallery);
        DeviceUtil.fullScreen(this);

        ApiUtils.sendAccessLog("107_0_0_0_0");

        initUI();
    }

    private void initUI() {
        gamesListView = (ListView) findViewById(R.id.games_list_view);
        icIconBack = (ImageView) findViewById(R.id.ic_icon_back);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progressBar);

        gamesGalleryGridAdapter = new GamesGalleryGridAdapter(this, gamesList);

        gamesListView.setAdapter(gamesGalleryGridAdapter);

        setOnClickListener();

        startListViewThread();
    }

    private void setOnClickListener() {
        icIconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void startListViewThread() {
        Thread taskListViewItem = new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the main thread, so the fetch may block; its result reaches the
                // views only through loadHandler.
                gamesList = GamesService.getRecommendedGames();

                Message msg = loadHandler.obtainMessage();
                msg.what = 1;
                loadHandler.sendMessage(msg);
            }
        });
        taskListViewItem.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the install-permission request is handled here. The APK path comes in the result
        // Intent's "apkPath" extra, and a null Intent is ignored.
        if (requestCode == FileUtil.REQUEST_CODE_INSTALL_PERMISSION) {
            if (data != null) {
                FileUtil.installApkO(data.getStringExtra("apkPath"));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        run = false;
        handler.removeCallbacks(task);
    }

    /**
     * update ListView items.
     *
     * @param itemPos
     * @param game
     */
    private void updateView(int itemPos, Game game) {

        // Only rows on screen have a child view. For example, with rows 4 to 9 visible, item 6
        // maps to child 2 (6 - 4), while item 12 or -1 is skipped; getView draws it from the list
        // when it scrolls into view.
        int visiblePos = gamesListView.getFirstVisiblePosition();
        int lastVisiblePos = gamesListView.getLastVisiblePosition();

        if (itemPos >= visiblePos && itemPos <= lastVisiblePos) {
            View view = gamesListView.getChildAt(itemPos - visiblePos);
            gamesGalleryGridAdapter.updateView(view, itemPos, game);
        }
    }
}
