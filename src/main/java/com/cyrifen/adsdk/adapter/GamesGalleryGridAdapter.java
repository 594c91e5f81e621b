/*
 * Adapter that shows each game either as a clickable banner or as a download row with start, pause
 * and install buttons and a progress bar. getView inflates a row or reuses one, then runs
 * setHolderTags, setDataInner and setClickListener in that order. The tags must be set first,
 * because every click listener reads the row's HolderAndGame from the clicked view's tag. Download
 * state is split between the Game fields and the AdSdk downloaders map, whose keys are APK URLs; a
 * URL missing from the map is shown as paused. The activity calls updateView with fresh Game data
 * for visible rows, which copies the progress into the list and redraws only the progress widgets.
 */
package com.cyrifen.adsdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.R;
import com.cyrifen.adsdk.downloader.DownloadTask;
import com.cyrifen.adsdk.model.Game;
import com.cyrifen.adsdk.utils.ApiUtils;
import com.cyrifen.adsdk.utils.FileUtil;
import com.cyrifen.adsdk.utils.ImageUtils;
import com.cyrifen.adsdk.utils.SdkCommonUtils;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class GamesGalleryGridAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Public so that the activity can swap in the loaded list. getCount, getItem and every per-row
     * method index into it by position, so a position must stay below its size.
     */
    public ArrayList<Game> gamesList;

    public GamesGalleryGridAdapter(Context mContext, ArrayList<Game> gamesList) {
        super();
        this.mContext = mContext;
        this.gamesList = gamesList;
    }

    @Override
    public int getCount() {
        return this.gamesList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.gamesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.games_gallery_grid_item, null);

            holder.gridItemRelativeLayout= (RelativeLayout) convertView.findViewById(R.id.grid_item_relativeLayout);
            holder.title = (TextView) convertView.findViewById(R.id.title_textView);
            holder.fileSizeTextView = (TextView) convertView.findViewById(R.id.file_size_text_view);
            holder.flagImageView = (ImageView) convertView.findViewById(R.id.ic_flag_imageView);
            holder.iconImageView = (ImageView) convertView.findViewById(R.id.icon_imageView);
            holder.btnStart = (Button) convertView.findViewById(R.id.btn_start);
            holder.apkUrlTextView = (TextView) convertView.findViewById(R.id.apk_url_textView);
            holder.btnPause = (Button) convertView.findViewById(R.id.btn_pause);
            holder.btnInstall = (Button) convertView.findViewById(R.id.btn_install);
            holder.downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.download_progress_bar);
            holder.percentageTextView = (TextView) convertView.findViewById(R.id.percentage_textView);
            holder.bannerImageView = (ImageView) convertView.findViewById(R.id.banner_imageView);
            // The holder is stored as the row root's tag; updateView relies on this to get the
            // holder back from a child view of the ListView.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setHolderTags(holder, position);
        setDataInner(holder, position);
        setClickListener(holder, position);

        return convertView;
    }

    /**
     * 设置tag，外部更新视图时需设置tag。外部更新的对象为obj，所以用holder的tag属性。
     * @param holder
     * @param position
     */
    private void setHolderTags(ViewHolder holder, int position) {
        Game game = this.gamesList.get(position);
        HolderAndGame holderAndGame = new HolderAndGame(holder, game);
        holderAndGame.setPosition(position);
        holder.btnStart.setTag(holderAndGame);
        holder.btnPause.setTag(holderAndGame);
        holder.btnInstall.setTag(holderAndGame);
        holder.bannerImageView.setTag(holderAndGame);
    }

    /**
     * Banner rows get only the banner listener and download rows only the three button listeners.
     * The widgets of the other kind are hidden with GONE by setDataInner, so they receive no
     * clicks.
     */
    private void setClickListener(ViewHolder holder, int position) {
        Game game = this.gamesList.get(position);
        if (!TextUtils.isEmpty(game.getBannerUrl())) {
            /* 插屏广告，无下载功能 */
            holder.bannerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HolderAndGame holderGame = (HolderAndGame)view.getTag();
                    Game game = holderGame.getGame();
                    // An isGoMarket value of 1 opens the store page for the package, and any other
                    // value opens the target URL. Both branches send an access log first.
                    if (game.getIsGoMarket() == 1) {
                        ApiUtils.sendAccessLog("180_0_0_0_0", game.getPackageName());
                        SdkCommonUtils.goMarket(mContext, game.getPackageName(), game.getTargetMarket());
                    } else {
                        ApiUtils.sendAccessLog("180_1_0_0_0", game.getTargetUrl());
                        SdkCommonUtils.goPageTargetUrl(game.getTargetUrl(), mContext);
                    }
                }
            });
        } else {
            /*
             listener when user click button install.
             */
            holder.btnInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HolderAndGame holderGame = (HolderAndGame)view.getTag();
                    ApiUtils.sendAccessLog("113_3_0_0_0");
                    FileUtil.installApkO(holderGame.getGame().getCachedApkFilePath());
                }
            });

            /*
             listener when user click button start.
             */
            holder.btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HolderAndGame holderGame = (HolderAndGame)view.getTag();
                    Game game = holderGame.getGame();

                    // Same store or URL choice as the banner. The APK is downloaded only when
                    // neither applies, that is, when isGoMarket is not 1 and the target URL is
                    // empty.
                    if (game.getIsGoMarket() == 1) {
                        ApiUtils.sendAccessLog("180_2_0_0_0", game.getPackageName());
                        SdkCommonUtils.goMarket(mContext, game.getPackageName(), game.getTargetMarket());
                    } else {
                        if (!TextUtils.isEmpty(game.getTargetUrl())) {
                            ApiUtils.sendAccessLog("180_3_0_0_0", game.getPackageName());
                            SdkCommonUtils.goPageTargetUrl(game.getTargetUrl(), mContext);
                        } else {
                            String apkUrl = game.getApkUrl();
                            String targetFilePath = game.getApkDownloadPath();

                            // Any existing task for this URL is cleared before a new DownloadTask
                            // is started, and the new task uses the same shared downloaders map
                            // that the row views check.
                            AdSdk.getInstance().deleteDownloadTask(apkUrl);

                            DownloadTask downloadTask = new DownloadTask(mContext, AdSdk.getInstance().downloaders);
                            downloadTask.execute(apkUrl, targetFilePath, "1");

                            ViewHolder vh = holderGame.getHolder();
                            vh.btnPause.setVisibility(View.VISIBLE);
                            vh.btnStart.setVisibility(View.GONE);
                            vh.downloadProgressBar.setVisibility(View.VISIBLE);
                            vh.percentageTextView.setVisibility(View.VISIBLE);

                            // For example, 3,000,000 of 12,000,000 bytes gives 0.25 * 100, which
                            // is 25%. The divisor is a float, so a total of 0 yields NaN or
                            // infinity, not an exception, and Math.round turns these into 0 or
                            // Integer.MAX_VALUE. The progress bar itself moves only with later
                            // updateView calls.
                            int percentage = Math.round(game.getCompleteSize() / (float)game.getTotalSize() * 100);
                            vh.percentageTextView.setText(percentage + "%");

                            ApiUtils.sendDownloadLog(apkUrl);
                            ApiUtils.sendAccessLog("113_0_0_0_0");
                        }
                    }
                }
            });

            holder.btnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HolderAndGame holderGame = (HolderAndGame)view.getTag();
                    Game game = holderGame.getGame();
                    String apkUrl = game.getApkUrl();

                    // Pausing only removes the task and swaps the two buttons; the bar and
                    // percentage keep their values. setDataInner and setDataOuter then read the
                    // missing downloaders entry as paused.
                    AdSdk.getInstance().deleteDownloadTask(apkUrl);

                    ViewHolder vh = holderGame.getHolder();
                    vh.btnPause.setVisibility(View.GONE);
                    vh.btnStart.setVisibility(View.VISIBLE);

                    ApiUtils.sendAccessLog("113_1_0_0_0");
                }
            });
        }
    }

    private void setDataInner(ViewHolder holder, int position) {
        Game game = this.gamesList.get(position);
        // A non-empty banner URL makes this a banner row: the download layout is hidden, and the
        // banner comes from the cached file when it exists, or from the URL otherwise.
        if (!TextUtils.isEmpty(game.getBannerUrl())) {
            File gameBannerFile = new File(game.getCachedBannerFilePath());
            if (gameBannerFile.exists()) {
                ImageUtils.displayBitmap(game.getCachedBannerFilePath(), holder.bannerImageView, 1.0);
            } else {
                ImageUtils.displayBitmap(game.getBannerUrl(), holder.bannerImageView, 1.0);
            }
            holder.gridItemRelativeLayout.setVisibility(View.GONE);
            holder.bannerImageView.setVisibility(View.VISIBLE);
        } else {
            holder.gridItemRelativeLayout.setVisibility(View.VISIBLE);
            holder.bannerImageView.setVisibility(View.GONE);
            holder.title.setText(game.getShortTitle());
            holder.fileSizeTextView.setText(game.getFileSizeStr());
            holder.apkUrlTextView.setText(game.getApkUrl());
            holder.downloadProgressBar.setMax(100);

            // Same percentage calculation as the start button; for example, 512 of 1024 bytes
            // gives 50.
            int progress = Math.round(game.getCompleteSize() / (float) game.getTotalSize() * 100);

            File apkFile = new File(game.getCachedApkFilePath());
            // A cached APK file takes priority over any stored status: the game is set to status 3
            // and only the install button is shown.
            if (apkFile.exists()) {
                game.setDownloadStatus(3);
                holder.btnStart.setVisibility(View.GONE);
                holder.btnPause.setVisibility(View.GONE);
                holder.percentageTextView.setVisibility(View.GONE);
                holder.downloadProgressBar.setVisibility(View.GONE);
                holder.btnInstall.setVisibility(View.VISIBLE);
            } else {
                // Status 2 with no downloaders entry means a stopped download, so the start button
                // is relabelled as continue and styled yellow. With an entry, the download is
                // running and pause is shown. Any other status gets the plain download button.
                if (game.getDownloadStatus() == 2) {
                    if (!AdSdk.getInstance().downloaders.containsKey(game.getApkUrl())) {
                        holder.btnStart.setText(mContext.getString(R.string.label_continue));
                        holder.btnStart.setBackground(mContext.getResources().getDrawable(R.drawable.button_corners_gradient_yellow));
                        holder.btnStart.setVisibility(View.VISIBLE);
                        holder.btnPause.setVisibility(View.GONE);
                    } else {
                        holder.btnStart.setVisibility(View.GONE);
                        holder.btnPause.setVisibility(View.VISIBLE);
                    }
                    holder.percentageTextView.setVisibility(View.VISIBLE);
                    holder.downloadProgressBar.setVisibility(View.VISIBLE);
                    holder.downloadProgressBar.setProgress(progress);
                    holder.percentageTextView.setText(progress + "%");
                    holder.btnInstall.setVisibility(View.GONE);

                } else {
                    holder.btnStart.setText(mContext.getString(R.string.label_download));
                    holder.btnStart.setBackground(mContext.getResources().getDrawable(R.drawable.button_corners_gradient_active));
                    holder.btnStart.setVisibility(View.VISIBLE);
                    holder.btnPause.setVisibility(View.GONE);
                    holder.percentageTextView.setVisibility(View.GONE);
                    holder.downloadProgressBar.setVisibility(View.GONE);
                    holder.btnInstall.setVisibility(View.GONE);
                }
            }

            // The icon comes from the cached file when it exists, or from the icon URL otherwise.
            File icFile = new File(game.getCachedPicFilePath());
            if (icFile.exists()) {
                Glide.with(mContext).load(game.getCachedPicFilePath()).into(holder.iconImageView);
            } else {
                Glide.with(mContext).load(game.getIconUrl()).into(holder.iconImageView);
            }

            // A flag of 1 shows the hot badge; any other value hides it.
            if (1 == game.getFlag()) {
                holder.flagImageView.setImageResource(R.drawable.ic_hot);
                holder.flagImageView.setVisibility(View.VISIBLE);
            } else {
                holder.flagImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 外部对象更新时调用，刷新该行的下载进度并重设tag
     *  @param view
     * @param position
     * @param obj
     */
    public void updateView(View view, int position, Game obj) {
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        setDataOuter(holder, position, obj);
        setHolderTags(holder, position);
    }

    /**
     * 修改视图中只是需要重新修改的数据
     * @param holder
     * @param position
     */
    private void setDataOuter(ViewHolder holder, int position, Game obj) {

        // The progress fields are copied into the list's Game before the size check, so a later
        // getView shows the same state for this row even if it has scrolled away.
        this.gamesList.get(position).setCompleteSize(obj.getCompleteSize());
        this.gamesList.get(position).setDownloadStatus(obj.getDownloadStatus());
        this.gamesList.get(position).setTotalSize(obj.getTotalSize());

        // A total of zero or less means the size is not known yet. Returning here avoids dividing
        // by it and leaves the widgets as they were.
        if (obj.getTotalSize() <= 0) {
            return;
        }

        int progress = Math.round(obj.getCompleteSize() / (float)obj.getTotalSize() * 100);
        System.out.println(" setDataOuter progress: " + progress);

        // Reaching 100% shows the install button and starts the install at once. Rounding counts
        // here: 999,600 of 1,000,000 is 99.96, which rounds to 100 and takes this branch.
        if (progress >= 100) {
            holder.btnInstall.setVisibility(View.VISIBLE);
            holder.btnStart.setVisibility(View.GONE);
            holder.btnPause.setVisibility(View.GONE);
            holder.percentageTextView.setVisibility(View.VISIBLE);
            holder.percentageTextView.setText(100 + "%");
            obj.setDownloadStatus(3);

            ApiUtils.sendAccessLog("113_2_0_0_0", obj.getPackageName());

            /*
            run install of the downloaded apk.
             */
            FileUtil.installApk(mContext, obj.getCachedApkFilePath());
        } else {
            // Start or pause is chosen by whether downloaders still holds the URL, the same rule
            // as in setDataInner; the start button is labelled continue because some progress
            // exists.
            boolean paused = !AdSdk.getInstance().downloaders.containsKey(obj.getApkUrl());
            holder.btnInstall.setVisibility(View.GONE);
            holder.btnStart.setText(mContext.getString(R.string.label_continue));
            holder.btnStart.setVisibility(paused ? View.VISIBLE : View.GONE);
            holder.btnPause.setVisibility(paused ? View.GONE : View.VISIBLE);
            holder.downloadProgressBar.setVisibility(View.VISIBLE);
            holder.percentageTextView.setVisibility(View.VISIBLE);
            holder.downloadProgressBar.setProgress(progress);
            holder.percentageTextView.setText(progress + "%");
        }
    }

    /**
     * Pairs a row's holder with the Game bound to it. It is set as the tag of the buttons and the
     * banner, so a click handler can reach both the widgets and the data from the clicked view.
     */
    private class HolderAndGame {
        private ViewHolder holder;
        private Game game;
        private int position;

        public HolderAndGame(ViewHolder holder, Game game) {
            this.holder = holder;
            this.game = game;
        }

        public ViewHolder getHolder() {
            return holder;
        }

        public void setHolder(ViewHolder holder) {
            this.holder = holder;
        }

        public Game getGame() {
            return game;
        }

        public void setGame(Game game) {
            this.game = game;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Holds the row's widget references, so findViewById runs only when a row is first inflated
     * and not on every rebind.
     */
    public static class ViewHolder {
        public RelativeLayout gridItemRelativeLayout;
        public TextView title;
        public TextView fileSizeTextView;
        public ImageView flagImageView;
        public ImageView iconImageView;
        public Button btnStart;
        public TextView apkUrlTextView;
        public Button btnPause;
        public Button btnInstall;
        public ProgressBar downloadProgressBar;
        public TextView percentageTextView;
        public TextView downloadAmountTextView;
        public ImageView bannerImageView;
    }
}
