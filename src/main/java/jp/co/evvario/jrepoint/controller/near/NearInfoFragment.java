/*
 * Shows information for a station near the device: campaigns, station-building news and shop news,
 * a check-in control, a small map and links to web pages. loadContent calls startLocationLoad,
 * whose LocationRequester reports back through handleGmsResult. That method settles a station
 * code, draws the map and, when the code is new or a refresh is pending, starts the STORENEWS
 * loader, whose result handleLoadResult renders. Check-in goes through a confirm dialog, and the
 * ONETIMETOKEN and CHECKIN loader results come back to handleLoadResult as well. The steps share
 * state through public fields, chiefly stationCd, lastStationCd, refreshPending and areaNotified.
 * A Handler queues another location pass 15 seconds later on the branches guarded by the
 * f.a.a.a.b_2.a test of stationCd, but only while the near-info screen is current.
 */
package jp.co.evvario.jrepoint.controller.near;

import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.c.a.a.k.d_2;
import c.c.a.a.k.f_2;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.main.shared.core.api.ApiCommand;
import app.main.shared.core.api.ApiLoader;
import app.main.shared.core.api.CheckinLoader;
import app.main.shared.core.api.LocationRequester;
import app.main.shared.core.api.OneTimeTokenLoader;
import app.main.shared.core.api.StoreNewsLoader;
import app.main.shared.core.controller.BaseFragment;
import app.main.shared.core.controller.near.CampaignRowLayoutListener;
import app.main.shared.core.controller.near.CheckinCompleteListener;
import app.main.shared.core.controller.near.CheckinConfirmListener;
import app.main.shared.core.controller.near.ScNewsRowLayoutListener;
import app.main.shared.core.controller.near.ShopNewsRowLayoutListener;
import app.main.shared.core.data.AppPreferences;
import app.main.shared.core.model.ApiResponse;
import app.main.shared.core.model.CheckinVo;
import app.main.shared.core.model.DialogParams;
import app.main.shared.core.model.LocationVo;
import app.main.shared.core.model.OneTimeTokenVo;
import app.main.shared.core.model.StationVo;
import app.main.shared.core.model.StoreNewsVo;
import app.main.shared.core.util.AppState;
import app.main.shared.core.util.CommonUtil;
import app.main.shared.core.util.LaunchType;
import app.main.shared.core.util.ResponseCode;
import app.main.shared.core.util.ScreenType;

import java.util.ArrayList;
import java.util.List;

import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.customview.AsyncImageView;

/**
 * Acts as the d_2 map callback through a(b_2) and as the LocationRequester listener through
 * handleGmsResult, and overrides the BaseFragment hooks for content, views and loaders. Every
 * loader result reads the fields as they are when it arrives, not as they were when the request
 * started, so a result always applies to the current stationCd.
 */
public class NearInfoFragment extends BaseFragment implements d_2, LocationRequester.Listener {

    /**
     * Shop code, sent as ten_cd only by the CHECKIN retry in loadContent and only when isShop is
     * true.
     */
    public String tenCode = "";
    /**
     * Current station code. loadContent fills it from the arguments, and handleGmsResult replaces
     * it with the bundle value or the first nearby station in range. It is cleared when no
     * check-in button is shown, after the one-time-token page opens, on the area-notification
     * distance check and in resetState.
     */
    public String stationCd = "";
    /**
     * Copied in handleGmsResult from the enter_time sent with the STORENEWS request, then sent
     * again as enter_time by the CHECKIN retry.
     */
    public String enterTime = "";
    /**
     * Cleared when the station check-in view is tapped; the CHECKIN retry adds ten_cd to its
     * arguments only when this is true.
     */
    public boolean isShop = false;
    /**
     * Station code of the last STORENEWS result with a success code. handleGmsResult skips a new
     * STORENEWS request when stationCd equals it and no refresh is pending, so clearing it forces
     * the next request.
     */
    public String lastStationCd = "";
    /** エリア通知から起動した駅を表示しているかどうか */
    public boolean areaNotified = false;
    /** 次回表示時に再取得が必要かどうか */
    public boolean refreshPending = false;

    // マップ API 用
    public MapFragment mapFragment = null;
    /**
     * Set by a(b_2) below and null until then. handleGmsResult uses it inside a try, so a null
     * here ends in the catch that hides the map area.
     */
    public c.c.a.a.k.b_2 googleMap = null;
    /**
     * Holds what googleMap.a returned for the last marker added; its a() is called before the next
     * marker is added.
     */
    public c.c.a.a.k.h.b_2 mapOverlay;
    /**
     * Created on the first startLocationLoad and reused afterwards. showNoInfoState and the
     * STORENEWS result both call hasPermission on it, so they depend on that first call having
     * run.
     */
    public LocationRequester locationRequester = null;

    /** 周辺情報15秒更新用のメッセージハンドラ */
    public final Handler handler = new Handler();
    /** 周辺情報の再取得を行う runnable */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run starts a fresh location pass, and that pass may queue this runnable again,
            // so the 15-second cycle goes on until a branch stops posting it or the handler's
            // queue is cleared.
            startLocationLoad();
        }
    };

    /**
     * クリックイベントの処理
     */
    @Override
    public void execOnClick2(View view) {
        new StringBuilder("execOnClick():id[").append(view.getId()).append("]").toString();
        // Only the two views registered in initViews are handled here; any other id does nothing.
        switch (view.getId()) {
            case R.id.checkin_station_tv:
                // A station check-in is not a shop check-in, so isShop is cleared before the
                // confirm dialog; a later CHECKIN retry reads it to decide whether ten_cd is sent.
                isShop = false;
                DialogParams confirmDialog = new DialogParams();
                confirmDialog.message = getString(R.string.confirm_msg_checkin);
                confirmDialog.positiveLabel = getString(android.R.string.ok);
                confirmDialog.negativeLabel = getString(android.R.string.cancel);
                // The confirm listener is given this fragment; CheckinConfirmListener decides what
                // happens when OK is chosen.
                confirmDialog.listener = new CheckinConfirmListener(this);
                showDialog(confirmDialog);
                break;
            case R.id.checkin_keyword_tv:
                // Opens the keyword check-in page from ScreenType.CHECKIN_PLACE1 directly, with no
                // request and no dialog.
                openWebPage(ScreenType.CHECKIN_PLACE1.url);
                break;
        }
    }

    /**
     * 画面の読み込み処理を行う
     * リトライ時は対象の通信を再実行する。
     *
     * @param bundle 引数
     */
    @Override
    public void loadContent(Bundle bundle) {
        // retryCommand holds the ordinal of the command being retried, and each retry branch
        // repeats just that request. Only the final else branch does the first-time setup of the
        // arguments, the location pass and the map fragment.
        if (retryCommand == ApiCommand.STORENEWS.ordinal()) {
            // A STORENEWS retry repeats the whole location pass rather than only the loader, so
            // the station code is chosen again from a fresh position.
            startLocationLoad();
        }else if(retryCommand == ApiCommand.ONETIMETOKEN.ordinal()){
            // The token request takes no arguments; its result comes back to the ONETIMETOKEN case
            // of handleLoadResult.
            startLoader(ApiCommand.ONETIMETOKEN.ordinal(), null, this);
        }else if(retryCommand == ApiCommand.CHECKIN.ordinal()){
            new StringBuilder("[Retry] checkinReq() isShop[").append(isShop).append("]").toString();
            boolean isShop = this.isShop;
            String checkinLog = "[checkinReq] isShop:" + isShop;
            // The retry rebuilds the check-in arguments from the fields as they are now:
            // station_cd and enter_time always, ten_cd only for a shop check-in. Example: with
            // isShop false and stationCd "1234", the bundle holds station_cd=1234 and enter_time,
            // and no ten_cd.
            Bundle args = new Bundle();
            args.putString("station_cd", stationCd);
            if (isShop) {
                args.putString("ten_cd", tenCode);
            }
            args.putString("enter_time", enterTime);
            startLoader(ApiCommand.CHECKIN.ordinal(), args, this);
        } else {
            if (bundle != null) {
                // The two-argument getString returns "" when the key is missing or holds null, so
                // stationCd is not null after this line; with a null bundle the field keeps its
                // previous value.
                stationCd = bundle.getString("station_cd", "");
            }

            // The location pass starts before the map fragment is set up, so a location result can
            // arrive while googleMap is still null; that case ends in the catch in
            // handleGmsResult.
            startLocationLoad();
            // An existing map fragment in frgNearMap is reused, so running this branch again does
            // not add a second one.
            mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.frgNearMap);
            if (mapFragment == null) {
                mapFragment = new MapFragment();
                // commit() schedules the transaction instead of running it at once, so the new
                // fragment is not yet attached when this fragment is handed to it.
                getFragmentManager().beginTransaction().add(R.id.frgNearMap, mapFragment).commit();
                mapFragment.a(this);
            }
            mapFragment.a(this);
        }
    }

    /**
     * 周辺情報ロード開始
     */
    public final void startLocationLoad() {
        // リクエスト送信前に画面表示情報をクリア
        View view = getView();
        // Every view of the check-in area and the keyword link is hidden before the request, so no
        // stale state stays on screen while the position is fetched. getView() is not checked here
        // and must be non-null.
        LinearLayout ckiStationLL = (LinearLayout) view.findViewById(R.id.checkin_station_ll);
        TextView ckiTv = (TextView) view.findViewById(R.id.checkin_station_tv);
        TextView no_ckiTv = (TextView) view.findViewById(R.id.no_checkin_station_tv);
        TextView outside_hour_guid_Tv = (TextView) view.findViewById(R.id.station_outside_hour_guid_tv);
        TextView ttlTv = (TextView) view.findViewById(R.id.lg_checkin_ttl_tv);
        ImageView nearCampaignListLine_E = (ImageView) view.findViewById(R.id.near_campaign_list_line_e);
        ImageView ckiStationE = (ImageView) view.findViewById(R.id.checkin_station_e);
        TextView keywordTv = (TextView) view.findViewById(R.id.checkin_keyword_tv);

        ckiStationLL.setVisibility(View.GONE);
        ckiTv.setVisibility(View.GONE);
        no_ckiTv.setVisibility(View.GONE);
        outside_hour_guid_Tv.setVisibility(View.GONE);
        ttlTv.setVisibility(View.GONE);
        nearCampaignListLine_E.setVisibility(View.GONE);
        ckiStationE.setVisibility(View.GONE);
        keywordTv.setVisibility(View.GONE);

        // 通信中プログレスに切り替え
        showProgress();

        // 位置情報リクエスト開始
        if (locationRequester == null) {
            // The requester is built once, with this fragment passed as both of its last two
            // arguments; later passes reuse the same instance.
            locationRequester = new LocationRequester(context, this, this);
        }
        // areaNotified is cleared on every pass. handleGmsResult sets it again only for an
        // area-notification launch whose stationCd passes the test there.
        areaNotified = false;
        // The result arrives in handleGmsResult, which dismisses the progress shown above.
        locationRequester.request();
    }

    /**
     * 通信によるレスポンス処理
     */
    @Override
    public boolean handleLoadResult(Loader<ApiResponse<?>> loader, ApiResponse<?> result) {
        // The loader id is an ApiCommand ordinal, as created in createLoader. Every handled case
        // destroys its loader and dismisses the progress first, and every path of this method
        // returns false.
        switch (ApiCommand.fromId(loader.getId())) {
            case ONETIMETOKEN: {
                // Destroying the loader here frees the id, so the next request of the same kind
                // starts from a new loader.
                destroyLoader(loader.getId());
                dismissProgress();

                OneTimeTokenVo tokenData = (OneTimeTokenVo) result.data;

                // On a failure code only the message for that code is shown; no page opens, and
                // stationCd and refreshPending keep their values.
                if (!CommonUtil.isSuccess(result.resultCode)) {
                    // エラーメッセージ表示
                    showMessageDialog(getString(R.string.error), ResponseCode.fromCode(result.resultCode).getMessage(getResources()), null);
                    break;
                }

                // ワンタイムトークンと駅cdを付けたURLを開く
                openWebPage(CommonUtil.appendParam(CommonUtil.appendParam("https://www.pointcard.example/app-checkin/"
                                , new StringBuilder("token=").append(tokenData.getToken()).toString())
                        , new StringBuilder("stacd=").append(stationCd).toString()));
                // The check-in itself happens on the web page, so refreshPending marks the shown
                // data as stale and both codes are cleared; the next location pass then treats the
                // station as new and requests STORENEWS again. stationCd is cleared only after the
                // URL has been built with it.
                refreshPending = true;
                stationCd = "";
                lastStationCd = "";
                break;
            }
            case STORENEWS: {
                destroyLoader(loader.getId());
                dismissProgress();

                // チェックイン駅の表示を一度非表示にする
                View view = getView();
                // The check-in area is hidden again before the result is read, so every branch
                // below starts from a hidden state and turns on only what applies.
                LinearLayout ckiStationLL = (LinearLayout) view.findViewById(R.id.checkin_station_ll);
                TextView ckiTv = (TextView) view.findViewById(R.id.checkin_station_tv);
                TextView no_ckiTv = (TextView) view.findViewById(R.id.no_checkin_station_tv);
                TextView outside_hour_guid_Tv = (TextView) view.findViewById(R.id.station_outside_hour_guid_tv);
                ckiStationLL.setVisibility(View.GONE);
                ckiTv.setVisibility(View.GONE);
                no_ckiTv.setVisibility(View.GONE);
                outside_hour_guid_Tv.setVisibility(View.GONE);

                StoreNewsVo storeNewsData = (StoreNewsVo) result.data;
                // News is drawn only when data is present, stationCd passes the f.a.a.a.b_2.a
                // test, and f.a.a.a.b_2.b does not match the result code with MSG3030; any other
                // outcome shows the no-information state. stationCd here is the field's current
                // value.
                if (storeNewsData != null && !f.a.a.a.b_2.a(stationCd)
                        && !f.a.a.a.b_2.b((CharSequence) result.resultCode, (CharSequence) ResponseCode.MSG3030.code)) {
                    View newsView = getView();
                    // getView() is checked again because the fragment's view can be gone by the
                    // time the loader finishes.
                    if (newsView != null) {
                        List<StoreNewsVo.Campaign> campaigns = storeNewsData.campaigns;
                        List<StoreNewsVo.ScNews> scNewsList = storeNewsData.scNewsList;
                        List<StoreNewsVo.ShopNews> shopNewsList = storeNewsData.shopNewsList;

                        TextView ttlTv = (TextView) newsView.findViewById(R.id.lg_checkin_ttl_tv);
                        TextView ttlTvScShop = (TextView) newsView.findViewById(R.id.lg_checkin_ttl_tv_sc_shop);
                        TextView ttlTvSc = (TextView) newsView.findViewById(R.id.lg_checkin_ttl_tv_sc);
                        TextView ttlTvShop = (TextView) newsView.findViewById(R.id.lg_checkin_ttl_tv_shop);
                        // All four section titles are shown together, and showNoInfoState hides
                        // the same four.
                        ttlTv.setVisibility(View.VISIBLE);
                        ttlTvScShop.setVisibility(View.VISIBLE);
                        ttlTvSc.setVisibility(View.VISIBLE);
                        ttlTvShop.setVisibility(View.VISIBLE);

                        ViewGroup campaignList = (ViewGroup) newsView.findViewById(R.id.near_campaign_list_lv);
                        // Old rows are removed, so each result rebuilds the three lists from
                        // scratch instead of appending to the previous ones.
                        campaignList.removeAllViews();
                        ViewGroup scNewsListView = (ViewGroup) newsView.findViewById(R.id.near_sc_news_list_lv);
                        scNewsListView.removeAllViews();
                        ViewGroup shopNewsListView = (ViewGroup) newsView.findViewById(R.id.near_shop_news_list_lv);
                        shopNewsListView.removeAllViews();

                        // キャンペーン一覧 (最大2件、1行に2件ずつ表示)
                        View campaignRoot = getView();
                        if (campaignRoot != null) {
                            ViewGroup listView = (ViewGroup) campaignRoot.findViewById(R.id.near_campaign_list_lv);
                            // At most two campaigns are drawn, and one pair shares one inflated
                            // row: index 0 inflates the row and fills column 0, index 1 fills
                            // column 1 of the same row. Example: 3 campaigns gives size 2 and one
                            // full row, while 1 campaign gives one row with only the left column
                            // filled.
                            int size = campaigns.size();
                            if (size > 2) {
                                size = 2;
                            }
                            LinearLayout rightLabelLl = null;
                            LinearLayout row = null;
                            for (int index = 0; index < size; index++) {
                                StoreNewsVo.Campaign campaign = campaigns.get(index);
                                campaign.setPosition(index);
                                int column = index % 2;
                                if (column == 0) {
                                    // Inflating with a parent appends the row to listView, so the
                                    // new row is child index / 2. row and rightLabelLl carry over
                                    // to the next iteration, where column 1 uses them.
                                    activity.getLayoutInflater().inflate(R.layout.row_near, listView);
                                    row = (LinearLayout) listView.getChildAt(index / 2);
                                    rightLabelLl = (LinearLayout) row.findViewById(R.id.near_section_label_ll_1);
                                    // The right-hand label stays INVISIBLE until a second item
                                    // fills that column, so a single item still keeps the row's
                                    // two-column spacing.
                                    rightLabelLl.setVisibility(View.INVISIBLE);
                                } else {
                                    rightLabelLl.setVisibility(View.VISIBLE);
                                }
                                ImageView imageLine = (ImageView) row.findViewById(R.id.imageLine);
                                int lineVisibility;
                                if (size > 2 && index < 2) {
                                    lineVisibility = View.VISIBLE;
                                } else {
                                    lineVisibility = View.GONE;
                                }
                                imageLine.setVisibility(lineVisibility);
                                // Each row holds a _0 and a _1 copy of every view, and the arrays
                                // pick the copy for the current column.
                                TextView[] sectionLabels = {(TextView) row.findViewById(R.id.near_section_label_tv_0),
                                        (TextView) row.findViewById(R.id.near_section_label_tv_1)};
                                ImageView[] firstIcons = {(ImageView) row.findViewById(R.id.jrepoint_label_iv_0),
                                        (ImageView) row.findViewById(R.id.jrepoint_label_iv_1)};
                                ImageView[] secondIcons = {(ImageView) row.findViewById(R.id.suica_label_iv_0),
                                        (ImageView) row.findViewById(R.id.suica_label_iv_1)};
                                ImageView[] thirdIcons = {(ImageView) row.findViewById(R.id.viewcard_label_iv_0),
                                        (ImageView) row.findViewById(R.id.viewcard_label_iv_1)};
                                ImageView[] termStateIcons = {(ImageView) row.findViewById(R.id.near_term_state_tv_0),
                                        (ImageView) row.findViewById(R.id.near_term_state_tv_1)};
                                TextView sectionLabel = sectionLabels[column];
                                ImageView firstIcon = firstIcons[column];
                                ImageView secondIcon = secondIcons[column];
                                ImageView thirdIcon = thirdIcons[column];
                                ImageView termStateIcon = termStateIcons[column];
                                // All three icon drawables are set on every item; the flags below
                                // decide which of them stay visible.
                                firstIcon.setImageResource(R.drawable.checkin_01);
                                secondIcon.setImageResource(R.drawable.checkin_02);
                                thirdIcon.setImageResource(R.drawable.checkin_03);
                                termStateIcon.setVisibility(View.VISIBLE);
                                AsyncImageView image = (new AsyncImageView[]{(AsyncImageView) row.findViewById(R.id.near_image_iv_0),
                                        (AsyncImageView) row.findViewById(R.id.near_image_iv_1)})[column];
                                // The URL is made absolute by CommonUtil.toFullUrl and passed to
                                // loadImage together with this class's name.
                                image.loadImage(NearInfoFragment.class.getName(), CommonUtil.toFullUrl(campaign.imageUrl));

                                // アイコン表示フラグ (3桁、0埋め)
                                String flags = String.format("%3s", campaign.iconFlags).replace(" ", "0");
                                boolean iconShown;
                                // flags is left-padded to three characters with zeros, and each
                                // character drives one icon in order. Example: iconFlags "1"
                                // becomes "  1", then "001", so the first two icons are GONE and
                                // the third is VISIBLE; "110" shows the first two. Only the first
                                // three characters are read.
                                if (CommonUtil.isFlagOn(flags.substring(0, 1))) {
                                    firstIcon.setVisibility(View.VISIBLE);
                                    iconShown = true;
                                } else {
                                    firstIcon.setVisibility(View.GONE);
                                    iconShown = false;
                                }
                                if (CommonUtil.isFlagOn(flags.substring(1, 2))) {
                                    secondIcon.setVisibility(View.VISIBLE);
                                    iconShown = true;
                                } else {
                                    secondIcon.setVisibility(View.GONE);
                                }
                                if (CommonUtil.isFlagOn(flags.substring(2, 3))) {
                                    thirdIcon.setVisibility(View.VISIBLE);
                                    iconShown = true;
                                } else {
                                    thirdIcon.setVisibility(View.GONE);
                                }
                                // When no icon is on, the first icon becomes INVISIBLE rather than
                                // GONE, so the icon line still takes its space.
                                if (!iconShown) {
                                    firstIcon.setVisibility(View.INVISIBLE);
                                }
                                if (column == 1) {
                                    // The layout listener is attached only when column 1 is
                                    // filled, at which point both icon layouts of the row hold
                                    // content; it receives the left and right icon layouts of this
                                    // row.
                                    LinearLayout leftIcons = (LinearLayout) row.findViewById(R.id.near_icons_left_ll_0);
                                    LinearLayout rightIcons = (LinearLayout) row.findViewById(R.id.near_icons_left_ll_1);
                                    rightIcons.getViewTreeObserver()
                                            .addOnGlobalLayoutListener(new CampaignRowLayoutListener(this, leftIcons, rightIcons));
                                }
                                sectionLabel.setText(campaign.sectionLabel);
                                TextView title = (new TextView[]{(TextView) row.findViewById(R.id.near_title_tv_0),
                                        (TextView) row.findViewById(R.id.near_title_tv_1)})[column];
                                title.setText(campaign.title);
                                (new TextView[]{(TextView) row.findViewById(R.id.near_term_tv_0),
                                        (TextView) row.findViewById(R.id.near_term_tv_1)})[column]
                                        .setText(getString(R.string.date_term, campaign.startDate, campaign.endDate));
                                // 開催状態のアイコン
                                if ("\u958b\u50ac\u4e2d".equals(campaign.getTermStatus())) {
                                    // The term status picks the state icon: the first literal
                                    // selects kaisaicyu, the second selects yokoku, and any other
                                    // value hides the icon with INVISIBLE, keeping its space.
                                    termStateIcon.setImageResource(R.drawable.kaisaicyu);
                                } else if (!"\u4e88\u544a".equals(campaign.getTermStatus())) {
                                    termStateIcon.setVisibility(View.INVISIBLE);
                                } else {
                                    termStateIcon.setImageResource(R.drawable.yokoku);
                                }
                                // The image and the title both open the same link, made absolute
                                // first.
                                setClickUrl(image, CommonUtil.toFullUrl(campaign.getLinkUrl()));
                                setClickUrl(title, CommonUtil.toFullUrl(campaign.getLinkUrl()));
                            }
                        }

                        // 駅ビルのお知らせ一覧 (最大2件)
                        View scNewsRoot = getView();
                        if (scNewsRoot != null) {
                            ViewGroup listView = (ViewGroup) scNewsRoot.findViewById(R.id.near_sc_news_list_lv);
                            // The station-building list follows the same rule of at most two items
                            // sharing one row, using the row_near_sc_news layout and its own ids.
                            int size = scNewsList.size();
                            if (size > 2) {
                                size = 2;
                            }
                            LinearLayout rightLabelLl = null;
                            LinearLayout row = null;
                            for (int index = 0; index < size; index++) {
                                StoreNewsVo.ScNews scNews = scNewsList.get(index);
                                scNews.setPosition(index);
                                int column = index % 2;
                                if (column == 0) {
                                    activity.getLayoutInflater().inflate(R.layout.row_near_sc_news, listView);
                                    row = (LinearLayout) listView.getChildAt(index / 2);
                                    rightLabelLl = (LinearLayout) row.findViewById(R.id.near_sc_news_section_label_ll_1);
                                    rightLabelLl.setVisibility(View.INVISIBLE);
                                } else {
                                    rightLabelLl.setVisibility(View.VISIBLE);
                                }
                                ImageView imageLine = (ImageView) row.findViewById(R.id.imageLine);
                                if (size > 2 && index < 2) {
                                    imageLine.setVisibility(View.VISIBLE);
                                } else {
                                    imageLine.setVisibility(View.GONE);
                                }
                                TextView sectionLabel = (new TextView[]{(TextView) row.findViewById(R.id.near_sc_news_section_label_tv_0),
                                        (TextView) row.findViewById(R.id.near_sc_news_section_label_tv_1)})[column];
                                AsyncImageView image = (new AsyncImageView[]{(AsyncImageView) row.findViewById(R.id.near_sc_news_image_iv_0),
                                        (AsyncImageView) row.findViewById(R.id.near_sc_news_image_iv_1)})[column];
                                image.loadImage(NearInfoFragment.class.getName(), CommonUtil.toFullUrl(scNews.imageUrl));
                                if (column == 1) {
                                    LinearLayout leftIcons = (LinearLayout) row.findViewById(R.id.near_sc_news_icons_left_ll_0);
                                    LinearLayout rightIcons = (LinearLayout) row.findViewById(R.id.near_sc_news_icons_left_ll_1);
                                    rightIcons.getViewTreeObserver()
                                            .addOnGlobalLayoutListener(new ScNewsRowLayoutListener(this, leftIcons, rightIcons));
                                }
                                sectionLabel.setText(scNews.sectionLabel);
                                TextView title = (new TextView[]{(TextView) row.findViewById(R.id.near_sc_news_title_tv_0),
                                        (TextView) row.findViewById(R.id.near_sc_news_title_tv_1)})[column];
                                title.setText(scNews.title);
                                setClickUrl(image, CommonUtil.toFullUrl(scNews.getLinkUrl()));
                                setClickUrl(title, CommonUtil.toFullUrl(scNews.getLinkUrl()));

                                // タグの表示
                                LinearLayout[] iconLayouts = {(LinearLayout) row.findViewById(R.id.near_sc_news_icons_left_ll_0),
                                        (LinearLayout) row.findViewById(R.id.near_sc_news_icons_left_ll_1)};
                                // Tags are added to this column's icon layout as new TextViews,
                                // and tags for which f.a.a.a.b_2.a is true are skipped. One
                                // LayoutParams instance, with 10 px side and bottom margins, is
                                // shared by every tag of the item.
                                ArrayList<String> tags = scNews.tags;
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(10, 0, 10, 10);
                                for (String tag : tags) {
                                    if (f.a.a.a.b_2.a(tag)) {
                                        continue;
                                    }
                                    LinearLayout iconLayout = iconLayouts[column];
                                    TextView tagView = new TextView(iconLayout.getContext());
                                    // The view is added before it is styled, and the later
                                    // setLayoutParams replaces whatever params the parent gave it
                                    // on adding.
                                    iconLayout.addView(tagView);
                                    tagView.setGravity(Gravity.CENTER);
                                    tagView.setTextColor(Color.WHITE);
                                    tagView.setText(tag);
                                    tagView.setTextSize(8.0F);
                                    tagView.setBackgroundResource(R.drawable.special_tag);
                                    tagView.setPadding(15, 10, 15, 10);
                                    tagView.setLayoutParams(params);
                                    tagView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // ショップのお知らせ一覧 (最大2件)
                        View shopNewsRoot = getView();
                        if (shopNewsRoot != null) {
                            ViewGroup listView = (ViewGroup) shopNewsRoot.findViewById(R.id.near_shop_news_list_lv);
                            // The shop list uses the same two-item, one-row rule and also fills a
                            // category label and a shop name for each column.
                            int size = shopNewsList.size();
                            if (size > 2) {
                                size = 2;
                            }
                            LinearLayout rightLabelLl = null;
                            LinearLayout row = null;
                            for (int index = 0; index < size; index++) {
                                StoreNewsVo.ShopNews shopNews = shopNewsList.get(index);
                                shopNews.setPosition(index);
                                int column = index % 2;
                                if (column == 0) {
                                    activity.getLayoutInflater().inflate(R.layout.row_near_shop_news, listView);
                                    row = (LinearLayout) listView.getChildAt(index / 2);
                                    rightLabelLl = (LinearLayout) row.findViewById(R.id.near_shop_news_section_label_ll_1);
                                    rightLabelLl.setVisibility(View.INVISIBLE);
                                } else {
                                    rightLabelLl.setVisibility(View.VISIBLE);
                                }
                                ImageView imageLine = (ImageView) row.findViewById(R.id.imageLine);
                                if (size > 2 && index < 2) {
                                    imageLine.setVisibility(View.VISIBLE);
                                } else {
                                    imageLine.setVisibility(View.GONE);
                                }
                                TextView sectionLabel = (new TextView[]{(TextView) row.findViewById(R.id.near_shop_news_section_label_tv_0),
                                        (TextView) row.findViewById(R.id.near_shop_news_section_label_tv_1)})[column];
                                AsyncImageView image = (new AsyncImageView[]{(AsyncImageView) row.findViewById(R.id.near_shop_news_image_iv_0),
                                        (AsyncImageView) row.findViewById(R.id.near_shop_news_image_iv_1)})[column];
                                image.loadImage(NearInfoFragment.class.getName(), CommonUtil.toFullUrl(shopNews.imageUrl));
                                if (column == 1) {
                                    LinearLayout leftIcons = (LinearLayout) row.findViewById(R.id.near_shop_news_icons_left_ll_0);
                                    LinearLayout rightIcons = (LinearLayout) row.findViewById(R.id.near_shop_news_icons_left_ll_1);
                                    rightIcons.getViewTreeObserver()
                                            .addOnGlobalLayoutListener(new ShopNewsRowLayoutListener(this, leftIcons, rightIcons));
                                }
                                (new TextView[]{(TextView) row.findViewById(R.id.near_shop_news_category_label_tv_0),
                                        (TextView) row.findViewById(R.id.near_shop_news_category_label_tv_1)})[column]
                                        .setText(shopNews.category);
                                sectionLabel.setText(shopNews.sectionLabel);
                                (new TextView[]{(TextView) row.findViewById(R.id.near_shop_news_shop_name_tv_0),
                                        (TextView) row.findViewById(R.id.near_shop_news_shop_name_tv_1)})[column]
                                        .setText(shopNews.shopName);
                                TextView title = (new TextView[]{(TextView) row.findViewById(R.id.near_shop_news_title_tv_0),
                                        (TextView) row.findViewById(R.id.near_shop_news_title_tv_1)})[column];
                                title.setText(shopNews.title);
                                setClickUrl(image, CommonUtil.toFullUrl(shopNews.getLinkUrl()));
                                setClickUrl(title, CommonUtil.toFullUrl(shopNews.getLinkUrl()));

                                // タグの表示
                                LinearLayout[] iconLayouts = {(LinearLayout) row.findViewById(R.id.near_shop_news_icons_left_ll_0),
                                        (LinearLayout) row.findViewById(R.id.near_shop_news_icons_left_ll_1)};
                                ArrayList<String> tags = shopNews.tags;
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(10, 0, 10, 10);
                                // Tags are rendered exactly as for station-building news, into
                                // this row's shop icon layout for the current column.
                                for (String tag : tags) {
                                    if (f.a.a.a.b_2.a(tag)) {
                                        continue;
                                    }
                                    LinearLayout iconLayout = iconLayouts[column];
                                    TextView tagView = new TextView(iconLayout.getContext());
                                    iconLayout.addView(tagView);
                                    tagView.setGravity(Gravity.CENTER);
                                    tagView.setTextColor(Color.WHITE);
                                    tagView.setText(tag);
                                    tagView.setTextSize(8.0F);
                                    tagView.setBackgroundResource(R.drawable.special_tag);
                                    tagView.setPadding(15, 10, 15, 10);
                                    tagView.setLayoutParams(params);
                                    tagView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // The lists are made visible again after filling, since showNoInfoState
                        // hides them.
                        campaignList.setVisibility(View.VISIBLE);
                        scNewsListView.setVisibility(View.VISIBLE);
                        shopNewsListView.setVisibility(View.VISIBLE);
                    }

                    // チェックイン駅の表示
                    View stationView = getView();
                    LinearLayout stationLL = (LinearLayout) stationView.findViewById(R.id.checkin_station_ll);
                    TextView stationTv = (TextView) stationView.findViewById(R.id.checkin_station_tv);
                    TextView noStationTv = (TextView) stationView.findViewById(R.id.no_checkin_station_tv);
                    TextView outsideHourTv = (TextView) stationView.findViewById(R.id.station_outside_hour_guid_tv);
                    TextView stationTtlTv = (TextView) stationView.findViewById(R.id.checkin_station_ttl_tv);
                    StationVo station = c.c.a.a.i.d.e_2.a(context, stationCd);
                    // The station name comes from the StationVo returned for stationCd by
                    // c.c.a.a.i.d.e_2.a; when that returns null the title is built with an empty
                    // name.
                    stationTtlTv.setText(getString(R.string.station_shop, station != null ? station.stationName : ""));
                    // A null checkedIn leaves the whole check-in area hidden. Otherwise there are
                    // three outcomes: outside hours shows a text-only label, finished or not, plus
                    // the out-of-hours guide; checked in shows the finished label; any other state
                    // shows the tappable checkin_station_tv.
                    if (storeNewsData.checkinInfo.checkedIn != null) {
                        if (CommonUtil.isFlagOn(storeNewsData.outsideHours)) {
                            // 営業時間外
                            if (CommonUtil.isFlagOn(storeNewsData.checkinInfo.checkedIn)) {
                                noStationTv.setText(R.string.fin_checkin);
                            } else {
                                noStationTv.setText(R.string.checkin);
                            }
                            noStationTv.setVisibility(View.VISIBLE);
                            outsideHourTv.setVisibility(View.VISIBLE);
                        } else if (CommonUtil.isFlagOn(storeNewsData.checkinInfo.checkedIn)) {
                            // チェックイン済み
                            noStationTv.setText(R.string.fin_checkin);
                            noStationTv.setVisibility(View.VISIBLE);
                        } else {
                            stationTv.setText(R.string.checkin);
                            stationTv.setVisibility(View.VISIBLE);
                        }
                        stationLL.setVisibility(View.VISIBLE);
                    }
                    TextView checkinNoInfoTv = (TextView) stationView.findViewById(R.id.checkin_no_info_tv);
                    // The permission text replaces the layout text only when permission is
                    // missing; otherwise the view keeps the text it already has.
                    if (!locationRequester.hasPermission()) {
                        checkinNoInfoTv.setText(R.string.checkin_no_permission);
                    }
                    // Hidden first and shown only when checkedIn is null, so it never appears
                    // together with the check-in area, which needs a non-null checkedIn.
                    checkinNoInfoTv.setVisibility(View.GONE);
                    if (storeNewsData.checkinInfo.checkedIn == null) {
                        checkinNoInfoTv.setVisibility(View.VISIBLE);
                    }
                    // チェックインできない場合は駅cdをクリア
                    if (stationTv.getVisibility() != View.VISIBLE) {
                        // Only a visible check-in button keeps stationCd. Example: in the
                        // checked-in state stationTv stays GONE, so stationCd is cleared, and a
                        // later CHECKIN retry or token URL uses the cleared code.
                        stationCd = "";
                    }
                    // lastStationCd is recorded only on a success code, so after an error
                    // handleGmsResult requests the same station again.
                    if (!CommonUtil.isSuccess(result.resultCode)) {
                        showMessageDialog(getString(R.string.error), ResponseCode.fromCode(result.resultCode).getMessage(getResources()), null);
                    } else {
                        lastStationCd = stationCd;
                    }
                    // When stationCd passes the f.a.a.a.b_2.a test, this case ends here and no
                    // refresh is queued; only the other outcome reaches the 15-second scheduling.
                    if (!f.a.a.a.b_2.a(stationCd)) {
                        break;
                    }
                    // 15秒後の表示更新を予約する
                    if (activity.getCurrentScreen() == ScreenType.NEAR_INFO.ordinal()) {
                        // 1000 * 15 ms is 15 s, and each post adds one more queued run. On any
                        // screen other than near-info, every pending callback and message of the
                        // handler is removed instead.
                        handler.postDelayed(refreshRunnable, 1000 * 15);
                    } else if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                } else {
                    // Missing data, a station code that fails the test and MSG3030 all lead to the
                    // same no-information state, followed by the same refresh scheduling.
                    showNoInfoState();
                    // 15秒後の表示更新を予約する
                    if (activity.getCurrentScreen() == ScreenType.NEAR_INFO.ordinal()) {
                        handler.postDelayed(refreshRunnable, 1000 * 15);
                    } else if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                break;
            }
            case CHECKIN: {
                destroyLoader(loader.getId());
                dismissProgress();
                String msg;
                // On a failure the method returns early, so no completion dialog or listener is
                // created.
                if (!CommonUtil.isSuccess(result.resultCode)) {
                    msg = ResponseCode.fromCode(result.resultCode).getMessage(getResources());

                    // 3040の場合はメッセージを差し替える
                    if (result.resultCode.equals(ResponseCode.MSG3040.code)) {
                        // For MSG3040 the text is formatted with AppState.resCode3040Param instead
                        // of the generic message for that code.
                        msg = getString(R.string.res_cd_3040, Integer.toString(AppState.resCode3040Param));
                    }
                    // 3000の場合はチェックイン済みのタイトルで表示する
                    if (f.a.a.a.b_2.b((CharSequence) result.resultCode, (CharSequence) ResponseCode.MSG3000.code)) {
                        // MSG3000 is shown under the finished-check-in title; every other error
                        // goes to the two-argument dialog call without that title.
                        showMessageDialog(getString(R.string.checkin_fin_dlg_ttl), msg, null);
                        return false;
                    }

                    showMessageDialog(msg, null);
                    return false;
                }

                // On success the server's resultMessage becomes the dialog body, and
                // CheckinCompleteListener, given this fragment, handles OK.
                CheckinVo vo = (CheckinVo) result.data;
                String sResVac = vo.resultMessage;

                // 完了ダイアログ
                DialogParams dialog = new DialogParams();
                dialog.title = getString(R.string.complete_title_checkin);
                dialog.message = sResVac;
                dialog.positiveLabel = getString(android.R.string.ok);
                dialog.listener = new CheckinCompleteListener(this);
                showDialog(dialog);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * 非同期で通信を行うローダーを作成する。
     *
     * @param id      ローダーの識別子(ApiCommandのいずれかのordinalが入る）
     * @param bundle 引数
     */
    @Override
    public Loader<ApiResponse<?>> createLoader(int id, Bundle bundle) {
        // Progress is shown while each known loader is created, and the matching case of
        // handleLoadResult dismisses it. An id outside the three commands returns null.
        ApiLoader asyncTaskLoader = null;
        ApiCommand cmd = ApiCommand.fromId(id);
        switch (cmd) {
            case ONETIMETOKEN:
                showProgress();
                asyncTaskLoader = new OneTimeTokenLoader(context);
                break;
            case STORENEWS:
                showProgress();
                // StoreNewsLoader receives the bundle built in handleGmsResult, with station_cd,
                // flg_area and enter_time.
                asyncTaskLoader = new StoreNewsLoader(context, bundle);
                break;
            case CHECKIN:
                showProgress();
                // CheckinLoader receives the bundle given to startLoader, such as the one rebuilt
                // by the CHECKIN retry.
                asyncTaskLoader = new CheckinLoader(context, bundle);
                break;
            default:
        }
        return asyncTaskLoader;
    }

    /**
     * Viewを生成する
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot set to false, the returned view is not added to container here.
        return inflater.inflate(R.layout.fragment_near_info, container, false);
    }

    /**
     * Viewの初期化処理
     */
    @Override
    public void initViews(Bundle bundle) {
        // 画面情報の取得
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        View view = getView();
        if (view != null) {
            // This fragment is the click listener for both check-in views, and execOnClick2 above
            // handles both ids.
            TextView tv = (TextView) view.findViewById(R.id.checkin_station_tv);
            tv.setOnClickListener(this);
            tv = (TextView) view.findViewById(R.id.checkin_keyword_tv);
            tv.setOnClickListener(this);
        }

    }

    public final void setClickUrl(View view, final String url) {
        // Null views are ignored. The url is captured by the listener, so each view keeps opening
        // the URL it was given when its row was built.
        if (view == null) return;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StringBuilder("[toClickListerner]URL:").append(url).toString();
                openWebPage(url);
            }
        });
    }

    @Override
    public void a(c.c.a.a.k.b_2 map) {
        View view = getView();
        LinearLayout mapArea = (LinearLayout) view.findViewById(R.id.near_map);
        mapArea.setVisibility(View.GONE);
        googleMap = map;
    }

    /*
     * 位置情報取得後の処理
     */
    @Override
    public void handleGmsResult(LocationVo gpsVo) {
        // LocationRequester callback with the device position. It builds the STORENEWS arguments,
        // settles stationCd, updates the map, and then requests news, shows the no-information
        // state, or leaves the display as it is.
        double latitude = gpsVo.latitude;
        double longitude = gpsVo.longitude;
        // Dismisses the progress that startLocationLoad showed; the STORENEWS request shows its
        // own progress through createLoader.
        dismissProgress();
        String gmsLog = "[execOnGmsResult()] latitude:" + gpsVo.latitude + " longitude:" + gpsVo.longitude;

        Bundle bundle = new Bundle();

        // エリア通知からの起動 且つ チェックイン駅cdがある場合
        String flg_area;
        // For an area-notification launch with a stationCd that fails the f.a.a.a.b_2.a test,
        // flg_area is "1" and areaNotified is set, which later centres the map on the station and
        // enables the distance check. Otherwise flg_area is "0", and station_cd is added only
        // under the same test.
        if (AppState.launchType == LaunchType.AreaNotify.ordinal()
                && !f.a.a.a.b_2.a(stationCd)) {
            flg_area = "1";
            areaNotified = true;
            bundle.putString("station_cd", stationCd);
        } else {
            flg_area = "0";
            // チェックイン駅cdがある場合
            if (!f.a.a.a.b_2.a(stationCd)) {
                bundle.putString("station_cd", stationCd);
            }
        }
        bundle.putString("flg_area", flg_area);
        // enter_time always comes from the stored area info, whatever the launch type.
        bundle.putString("enter_time", AppPreferences.getInstance(context).areaInfo.enterTime);

        // Bundle.getString returns null when no station_cd was put, so stationCd can be null at
        // this point.
        stationCd = bundle.getString("station_cd");
        // チェックイン駅cdがない場合
        if (f.a.a.a.b_2.a(stationCd)) {
            // The bundle can receive a null station_cd here; it is overwritten below when a nearby
            // station qualifies.
            bundle.putString("station_cd", stationCd);

            // 位置情報から最寄り駅を取得し、範囲内であれば採用する
            List<StationVo> stations = new ArrayList<>();
            // The first element of the returned list is the only candidate, and it is used only
            // when its distance is within the value f.a.a.a.c.a_2.b gives for its own radius.
            // Example: a distance of 300 against a radius value of 500 adopts that station's code;
            // a distance of 800 leaves stationCd unchanged.
            stations = c.c.a.a.i.d.e_2.a(context, String.valueOf(latitude), String.valueOf(longitude));
            StationVo nearest;
            if (stations.get(0).distance <= f.a.a.a.c.a_2.b(String.valueOf(stations.get(0).radius))) {
                nearest = stations.get(0);
            } else {
                nearest = null;
            }
            if (nearest != null) {
                // 駅cdを引数に追加
                stationCd = nearest.stationCd;
                bundle.putString("station_cd", stationCd);
            }
        }
        // enterTime keeps the value sent with this request, for the CHECKIN retry.
        enterTime = bundle.getString("enter_time");
        // station is looked up only after stationCd is final for this part of the pass, so the
        // camera and marker follow the chosen code.
        StationVo station = c.c.a.a.i.d.e_2.a(context, stationCd);
        if (getView() != null) {
            LinearLayout nearMapLl = (LinearLayout) getView().findViewById(R.id.near_map);
            // A position of exactly 0,0 counts as no position: the map area is hidden and all
            // camera and marker code is skipped.
            if (latitude == 0 && longitude == 0) {
                nearMapLl.setVisibility(View.GONE);
            } else {
                nearMapLl.setVisibility(View.VISIBLE);
                // Any exception from the camera, marker or settings calls, including one from a
                // null googleMap, hides the map area instead of ending the pass.
                try {
                    // カメラ移動
                    c.c.a.a.k.a_2 cu = null;
                    // エリア通知の駅を中心にする
                    if (areaNotified && station != null) {
                        // Both camera positions use zoom 15 with zero tilt and bearing. The target
                        // is the station's coordinates when areaNotified is set and station is
                        // known, and the device position otherwise.
                        CameraPosition camera = new CameraPosition(
                                new LatLng(
                                        f.a.a.a.c.a_2.a(station.latitude),
                                        f.a.a.a.c.a_2.a(station.longitude)),
                                15.0F, 0.0F, 0.0F);
                        cu = c.c.a.a.i.d.e_2.a(camera);
                    } else {
                        // 現在地に移動する
                        CameraPosition camera = new CameraPosition(
                                new LatLng(latitude, longitude),
                                15.0F, 0.0F, 0.0F);
                        cu = c.c.a.a.i.d.e_2.a(camera);
                    }
                    googleMap.a(cu);
                    googleMap.a(true);

                    // 前回のマーカーを削除する
                    if (mapOverlay != null) {
                        // The previous overlay's a() is called before a new marker is added.
                        // mapOverlay is replaced only when a station exists, so without one the
                        // field keeps the old object.
                        mapOverlay.a();
                    }

                    // 駅の位置にマーカーを追加
                    c.c.a.a.k.h.c_2 markerOptions = null;
                    if (station != null) {
                        markerOptions = new c.c.a.a.k.h.c_2();
                        // The station's coordinates pass through f.a.a.a.c.a_2.a to give the
                        // LatLng values.
                        markerOptions.d = new LatLng(f.a.a.a.c.a_2.a(station.latitude)
                                , f.a.a.a.c.a_2.a(station.longitude));
                        mapOverlay = googleMap.a(markerOptions);
                    }

                    // マップ上のUI設定をすべて無効にする
                    f_2 googleMapSetting = googleMap.a();
                    googleMapSetting.b(false);
                    googleMapSetting.a(false);
                    googleMapSetting.c(false);
                    googleMapSetting.d(false);
                    googleMapSetting.e(false);
                    googleMapSetting.f(false);
                    googleMapSetting.g(false);

                } catch (Exception e) {
                    nearMapLl.setVisibility(View.GONE);
                }
            }

            // エリア通知からの起動で、駅までの距離が範囲外の場合はチェックイン駅cdをクリア
            if (AppState.launchType == LaunchType.AreaNotify.ordinal()
                    && !f.a.a.a.b_2.a(stationCd)) {
                // An area-notification launch is checked against the station's radius. stationCd
                // is cleared when the device is farther away than the radius value, or when the
                // station is unknown. Example: a radius of 200 and a distance of 350 clear it; a
                // distance of 150 keeps it.
                if (station != null) {
                    float distance = CommonUtil.calcDistance(
                            String.valueOf(latitude)
                            , String.valueOf(longitude)
                            , station.latitude, station.longitude);
                    if (f.a.a.a.c.a_2.a(station.radius) < distance) {
                        stationCd = "";
                    }
                } else {
                    stationCd = "";
                }
            }

            // The final stationCd decides the outcome. Under the f.a.a.a.b_2.a test the
            // no-information state is shown and a refresh is queued; otherwise news is requested
            // only when something has changed.
            if (f.a.a.a.b_2.a(stationCd)) {
                showNoInfoState();
                // 15秒後の表示更新を予約する
                if (activity.getCurrentScreen() == ScreenType.NEAR_INFO.ordinal()) {
                    handler.postDelayed(refreshRunnable, 1000 * 15);
                } else if (handler != null){
                    handler.removeCallbacksAndMessages(null);
                }

                if (refreshPending){
                    // refreshPending is consumed on this branch even though no request is made.
                    refreshPending = false; // ペンディング中だったのでクリアする
                }
            } else {
                // 前回成功時のチェックイン駅cdと異なる場合、 または再取得が必要な場合のみ
                if (!stationCd.equals(lastStationCd) || refreshPending) {

                    // 表示の初期化
                    View view = getView();
                    // The check-in area is reset before the request: the station views are hidden
                    // and the title, separator and keyword link are shown until handleLoadResult
                    // fills the rest.
                    LinearLayout ckiStationLL = (LinearLayout) view.findViewById(R.id.checkin_station_ll);
                    TextView ckiTv = (TextView) view.findViewById(R.id.checkin_station_tv);
                    TextView no_ckiTv = (TextView) view.findViewById(R.id.no_checkin_station_tv);
                    TextView outside_hour_guid_Tv = (TextView) view.findViewById(R.id.station_outside_hour_guid_tv);
                    TextView ttlTv = (TextView) view.findViewById(R.id.lg_checkin_ttl_tv);
                    ImageView nearCampaignListLine_E = (ImageView) view.findViewById(R.id.near_campaign_list_line_e);
                    ImageView ckiStationE = (ImageView) view.findViewById(R.id.checkin_station_e);
                    TextView keywordTv = (TextView) view.findViewById(R.id.checkin_keyword_tv);

                    ckiStationLL.setVisibility(View.GONE);
                    ckiTv.setVisibility(View.GONE);
                    no_ckiTv.setVisibility(View.GONE);
                    outside_hour_guid_Tv.setVisibility(View.GONE);
                    ttlTv.setVisibility(View.VISIBLE);
                    nearCampaignListLine_E.setVisibility(View.VISIBLE);
                    ckiStationE.setVisibility(View.VISIBLE);
                    keywordTv.setVisibility(View.VISIBLE);

                    // 周辺情報取得通信
                    startLoader(ApiCommand.STORENEWS.ordinal(), bundle, this);
                }

                // Example: with lastStationCd "1234", stationCd "1234" and refreshPending false,
                // nothing is requested and no 15-second refresh is queued, so the screen keeps the
                // last result. refreshPending is cleared on both paths.
                if (refreshPending){
                    refreshPending = false; // ペンディング中だったのでクリアする
                }
            }

        } else {
            // Without a view nothing is drawn or requested, but refreshPending is still cleared,
            // so the pending refresh is dropped.
            if (refreshPending) {
                refreshPending = false; // ペンディング中だったのでクリアする
            }
        }
    }

    /**
     * 周辺情報画面を表示中の場合に再取得する
     */
    @Override
    public void refreshIfVisible() {
        // Nothing happens unless the near-info screen is current.
        if (activity.getCurrentScreen() != ScreenType.NEAR_INFO.ordinal()) {
            return;
        }
        // 再取得が必要、またはチェックイン駅がない場合は更新する
        if (refreshPending || f.a.a.a.b_2.a(stationCd)) {
            // A new location pass starts when a refresh is pending or stationCd meets the
            // f.a.a.a.b_2.a test; otherwise the current display is left as it is.
            startLocationLoad();
        }
    }

    @Override
    public void cancelPendingRefresh() {
        // Removes every queued refreshRunnable run and any other message on this handler; a
        // location request or loader already under way is not stopped.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * ワンタイムトークンの取得（再取得）をリクエストします。
     */
    public final void requestOneTimeToken() {
        // The result reaches the ONETIMETOKEN case of handleLoadResult, which opens the page and
        // clears both station codes.
        this.startLoader(ApiCommand.ONETIMETOKEN.ordinal(), null, this);
    }

    /**
     * 駅店舗情報が存在しない場合のUIを表示します。
     * キーワードによるチェックインのボタンを表示します。
     *
     */
    public final void showNoInfoState() {

        View w = this.getView();
        if (w == null){
            return;
        }
        // Hides the check-in area, all four titles, the three lists and the campaign separator.
        // Shows the no-information text and the keyword check-in link with its separator.
        LinearLayout ckiStationLL = (LinearLayout) w.findViewById(R.id.checkin_station_ll);
        TextView ttlTv = (TextView) w.findViewById(R.id.lg_checkin_ttl_tv);
        TextView ttlTvScShop = (TextView) w.findViewById(R.id.lg_checkin_ttl_tv_sc_shop);
        TextView ttlTvSc = (TextView) w.findViewById(R.id.lg_checkin_ttl_tv_sc);
        TextView ttlTvShop = (TextView) w.findViewById(R.id.lg_checkin_ttl_tv_shop);

        ckiStationLL.setVisibility(View.GONE);
        ttlTv.setVisibility(View.GONE);
        ttlTvScShop.setVisibility(View.GONE);
        ttlTvSc.setVisibility(View.GONE);
        ttlTvShop.setVisibility(View.GONE);

        TextView checkinNoInfoTv = (TextView)w.findViewById(R.id.checkin_no_info_tv);
        // locationRequester must already exist here; within this class this method runs only after
        // a location result or a STORENEWS result, both of which follow startLocationLoad.
        if (! locationRequester.hasPermission()){
            checkinNoInfoTv.setText(R.string.checkin_no_permission);
        }
        checkinNoInfoTv.setVisibility(View.VISIBLE);

        ViewGroup campaignList = (ViewGroup) w.findViewById(R.id.near_campaign_list_lv);
        campaignList.setVisibility(View.GONE);
        w.findViewById(R.id.near_sc_news_list_lv).setVisibility(View.GONE);
        w.findViewById(R.id.near_shop_news_list_lv).setVisibility(View.GONE);

        ImageView nearCampaignListLine_E = (ImageView) w.findViewById(R.id.near_campaign_list_line_e);
        nearCampaignListLine_E.setVisibility(View.GONE);

        ImageView ckiStationE = (ImageView) w.findViewById(R.id.checkin_station_e);
        TextView keywordTv = (TextView) w.findViewById(R.id.checkin_keyword_tv);
        ckiStationE.setVisibility(View.VISIBLE);
        keywordTv.setVisibility(View.VISIBLE);

    }

    public void resetState() {
        // With lastStationCd cleared, the next location pass requests STORENEWS again for any
        // station code that gets that far, and queued refreshes are dropped.
        stationCd = "";
        lastStationCd = "";
        refreshPending = false;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 15秒更新のペンディング処理をキャンセルします。
     */
    public void clearPendingRefresh() {
        // Has the same effect as cancelPendingRefresh: it clears the handler's whole queue, not
        // only refreshRunnable.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
