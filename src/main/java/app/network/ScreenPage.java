/*
 * Catalogs the app's screens as enum constants. Each pairs a raw level number with an optional web
 * page address and an optional array of label strings. The constructor keeps the level, the
 * address and the labels in public final fields and drops its second argument. Callers read the
 * address and labels straight from the fields, while getLevel hands back the level with everything
 * above its low byte masked away, so the raw field and the getter can disagree.
 */
package app.network;

/*--- 画面情報定義 ---*/
public enum ScreenPage {
    /**
     * A null address marks a screen with no page behind it. Any caller reading url has to allow
     * for null on SPLASH, FIRST, CHECKIN, MAIL_AUTH, MENU and the other constants declared the
     * same way.
     */
    SPLASH(1, 2131821088,
            null,
            new String[]{"A-01-001_スプラッシュ"}
    ),
    /**
     * FIRST is the only constant with more than one label, three in all, so code reading labels
     * cannot assume exactly one element.
     */
    FIRST(1, 2131821088,
            null,
            new String[]{"A-01-002_オンボーディング画面1（はじめて画面）", "A-01-003_オンボーディング画面2（はじめて画面）", "A-01-004_オンボーディング画面3（はじめて画面）"}
    ),
    /**
     * TOP, TOP_TAB_CAMPAIGN and TOP_USE_BARCODE share one label and differ only in the query part
     * of their address, so the label alone does not tell them apart.
     */
    TOP(2, 2131821088,
            "https://www2.rewards.example/member/app-top/?nolocation=1",
            new String[]{"A-01-006_ログイン後TOP"}
    ),
    TOP_TAB_CAMPAIGN(2, 2131821088,
            "https://www2.rewards.example/member/app-top/?tab=campaign&nolocation=1",
            new String[]{"A-01-006_ログイン後TOP"}
    ),
    CHALLENGE(2, 2131821083,
            "https://www2.rewards.example/member/app-challenge/",
            new String[]{"A-03-010_チャレンジ"}
    ),
    /**
     * CHECKIN has level 0, the same as WEB, and getLevel returns 0 for both because 0xFF & 0 is 0.
     */
    CHECKIN(0, 2131821083,
            null,
            new String[]{"A-03-001_チェックイン"}
    ),
    CHECKIN_LOTTERY(3, 2131820655,
            "https://www2.rewards.example/member/app-checkin/",
            new String[]{"A-03-002_チェックイン福引"}
    ),
    CHECKIN_PLACE(3, 2131820659,
            "https://www2.rewards.example/member/checkin/area/",
            new String[]{"A-03-003_チェックインできる場所"}
    ),
    /**
     * BARCODE carries an address but a null labels array, so labels can be null even where url is
     * set; MY_MESSAGE, NEWS_TOP and several others are built the same way.
     */
    BARCODE(3, 2131821088,
            "https://www2.rewards.example/member/app-barcode/",
            null
    ),
    GIVE_BARCODE(3, 2131821088,
            "https://www2.rewards.example/member/app-barcode02/",
            new String[]{"A-01-001-m02_付与専用バーコード表示"}
    ),
    POINT_HISTORY(3, 2131821107,
            "https://www2.rewards.example/member/app-pointlog/",
            new String[]{"A-02-001_ポイント履歴"}
    ),
    MY_MESSAGE(3, 2131820995,
            "https://www2.rewards.example/member/message/list/",
            null
    ),
    /**
     * MY_MESSAGE_DETAIL's address is a prefix of MY_MESSAGE's list address, so a prefix test
     * against this address also succeeds for the list page.
     */
    MY_MESSAGE_DETAIL(3, 2131821081,
            "https://www2.rewards.example/member/message/",
            null
    ),
    POINT_BUY_ATTA(3, 2131821107,
            "https://www2.rewards.example/member/app-progress-shopping/",
            new String[]{"A-02-002_お買いもの達成状況"}
    ),
    POINT_RAIL_ATTA(3, 2131821107,
            "https://www2.rewards.example/member/app-progress-railway/",
            new String[]{"A-02-041_鉄道乗車回数達成状況"}
    ),
    POINT_STAGE_ATTA(3, 2131821003,
            "https://www2.rewards.example/member/progress-stage/",
            null
    ),
    /**
     * POINT_STAGE_ATTA and POINT_STAGE_ATTA_ERROR pass the same level, the same discarded second
     * argument and null labels, so the address is the only field that separates them.
     */
    POINT_STAGE_ATTA_ERROR(3, 2131821003,
            "https://www2.rewards.example/member/progress-stage-error/",
            null
    ),
    POINT_USE(2, 2131821088,
            "https://www2.rewards.example/member/app-suica/",
            new String[]{"A-02-004_ポイント利用"}
    ),
    POINT_GUIDE_APPEND(2, 2131821088,
            "https://www2.rewards.example/member/point/append/",
            new String[]{"A-02-005_貯める・使うガイド"}
    ),
    /**
     * POINT_GUIDE_SPEND repeats POINT_GUIDE_APPEND's label but has level 4 rather than 2; it is
     * one of three constants at level 4, with DEGITAL_COUPON_DETAIL and DEGITAL_COUPON_ERR.
     */
    POINT_GUIDE_SPEND(4, 2131821088,
            "https://www2.rewards.example/member/point/spend/",
            new String[]{"A-02-005_貯める・使うガイド"}
    ),
    MAIL_AUTH(3, 2131821088,
            null,
            new String[]{"A-01-001-m01_バーコード表示"}
    ),
    MENU(1, 2131821088,
            null,
            new String[]{"A-01-007_ハンバーガーメニュー"}
    ),
    NEWS_CAMPAIGN(3, 2131821087,
            "https://www2.rewards.example/member/app-top/campaign/",
            new String[]{"A-01-008_キャンペーン（新着情報）"}
    ),
    NEWS_SHOP(3, 2131821087,
            "https://www2.rewards.example/member/app-top/shop/",
            new String[]{"A-01-009_加盟店/ショップ情報（新着情報）"}
    ),
    NEWS_TOP(3, 2131821087,
            "https://www2.rewards.example/news/",
            null
    ),
    CHECKIN_KEY(3, 2131820653,
            null,
            new String[]{"A-03-005_キーワードチェックイン"}
    ),
    CHECKIN_KEY_COMP(3, 2131820653,
            null,
            new String[]{"A-03-007_キーワードチェックイン（完了）"}
    ),
    CHARGE_SELECT(3, 2131821194,
            "https://www2.rewards.example/member/app-suica-charge/order-input/",
            new String[]{"A-02-005_Suicaチャージ申込み（Suica選択）"}
    ),
    CHARGE_CARD_IN(3, 2131821194,
            "https://www2.rewards.example/member/app-suica-charge/order-charge/",
            new String[]{"A-02-006_Suicaチャージ申込み（ポイント入力）"}
    ),
    CHARGE_CARD_CFRM(3, 2131821194,
            "https://www2.rewards.example/member/app-suica-charge/confirm/",
            new String[]{"A-02-007_Suicaチャージ申込み（確認画面）"}
    ),
    CHARGE_CARD_CPLT(3, 2131821194,
            "https://www2.rewards.example/member/app-suica-charge/complete/",
            new String[]{"A-02-008_Suicaチャージ申込み（完了画面）"}
    ),
    TICKET_IN_SELECT(3, 2131821198,
            "https://www2.rewards.example/member/app-suica-green/order-input/",
            new String[]{"A-02-009_(REWARDS用)Suicaグリーン券交換申込み（Suica選択）"}
    ),
    TICKET_IN(3, 2131821198,
            "https://www2.rewards.example/member/app-suica-green/order-charge/",
            new String[]{"A-02-010_(REWARDS用)Suicaグリーン券交換申込み（ポイント入力）"}
    ),
    TICKET_CFRM(3, 2131821198,
            "https://www2.rewards.example/member/app-suica-green/confirm/",
            new String[]{"A-02-011_(REWARDS用)Suicaグリーン券交換申込み（確認画面）"}
    ),
    TICKET_CPLT(3, 2131821198,
            "https://www2.rewards.example/member/app-suica-green/complete/",
            new String[]{"A-02-012_(REWARDS用)Suicaグリーン券交換申込み（完了画面）"}
    ),
    /**
     * CHARGE_STAT's address is the common prefix of all four CHARGE_ addresses above, and
     * TICKET_STAT's is likewise the prefix of the four TICKET_ addresses, so a prefix test against
     * either one matches its whole flow.
     */
    CHARGE_STAT(3, 2131821088,
            "https://www2.rewards.example/member/app-suica-charge/",
            new String[]{"A-02-013_Suicaチャージ申込み状況"}
    ),
    TICKET_STAT(3, 2131821088,
            "https://www2.rewards.example/member/app-suica-green/",
            new String[]{"A-02-014_(REWARDS用)Suicaグリーン券 申込み状況"}
    ),
    BARCODE_AVAIL_SHOP(3, 2131820612,
            "https://www2.rewards.example/member/app-barcode-shop/",
            new String[]{"A-03-009_バーコードの使えるお店"}
    ),
    OFFLINE_BARCODE(3, 2131821092,
            null,
            new String[]{"A-03-010_オフラインバーコード"}
    ),
    INFORMATION_LIST(3, 2131820876,
            "https://www2.rewards.example/member/app-information/list/",
            new String[]{"A-02-015_お知らせ"}
    ),
    CARD_MNG(3, 2131820636,
            "https://www2.rewards.example/member/app-point-service/",
            new String[]{"A-02-040_登録カード管理・サービス連携状況"}
    ),
    ADD_SUICA(3, 2131820574,
            "https://www2.rewards.example/mypage/point-service/signup/",
            new String[]{"A-02-018_Suicaの追加"}
    ),
    /**
     * ADD_CARD_IN is the only constant whose raw level does not fit in a byte. The field level
     * holds 259, while getLevel masks it to 259 & 0xFF = 3, matching its neighbours, so the bit
     * worth 256 survives only in the public field.
     */
    ADD_CARD_IN(259, 2131820575,
            "https://www2.rewards.example/mypage/point-service/signup/input/suica/",
            new String[]{"A-02-019_Suicaの追加（入力画面）"}
    ),
    ADD_CARD_CFRM(3, 2131820575,
            "https://www2.rewards.example/mypage/point-service/signup/confirm/suica/",
            new String[]{"A-02-020_Suicaの追加（確認画面）"}
    ),
    ADD_CARD_CPLT(3, 2131821133,
            "https://www2.rewards.example/mypage/point-service/signup/complete/suica/",
            new String[]{"A-02-021_Suicaの追加（完了画面）"}
    ),
    ADD_VIEW_CFRM(3, 2131820578,
            "https://www2.rewards.example/mypage/point-service/signup/confirm/view-suica/",
            new String[]{"A-02-023_Suica付きビューカードの追加（確認画面）"}
    ),
    ADD_VIEW_CPLT(3, 2131821133,
            "https://www2.rewards.example/mypage/point-service/signup/complete/view-suica/",
            new String[]{"A-02-024_Suica付きビューカードの追加（完了画面）"}
    ),
    REG_MEMBER_CHANGE(3, 2131821126,
            "https://www2.rewards.example/mypage/point-service/",
            new String[]{"A-02-017_会員登録情報確認・変更"}
    ),
    CHANGE_USERID_IN(3, 2131820642,
            "https://www2.rewards.example/mypage/userId/",
            new String[]{"A-02-025_ユーザーID変更（入力画面）"}
    ),
    CHANGE_USERID_CFRM(3, 2131820642,
            "https://www2.rewards.example/mypage/userId/confirm/",
            new String[]{"A-02-026_ユーザーID変更（確認画面）"}
    ),
    CHANGE_USERID_CPLT(3, 2131820642,
            "https://www2.rewards.example/mypage/userId/complete/",
            new String[]{"A-02-027_ユーザーID変更（完了画面）"}
    ),
    CHANGE_PASSWORD_IN(3, 2131820641,
            "https://www2.rewards.example/mypage/password/",
            new String[]{"A-02-028_パスワード変更（入力画面）"}
    ),
    CHANGE_PASSWORD_CPLT(3, 2131820641,
            "https://www2.rewards.example/mypage/password/complete/",
            new String[]{"A-02-029_パスワード変更（完了画面）"}
    ),
    CHANGE_PASS2ND_IN(3, 2131820640,
            "https://www2.rewards.example/mypage/pass2nd/",
            new String[]{"A-02-030_第２パスワード変更（入力画面）"}
    ),
    CHANGE_PASS2ND_CPLT(3, 2131820640,
            "https://www2.rewards.example/mypage/pass2nd/complete/",
            new String[]{"A-02-031_第２パスワード変更（完了画面）"}
    ),
    /**
     * SET_PASS2ND_IN and SET_PWD2ND share the same address and level 1 and both have null labels,
     * so nothing but the discarded second argument and the name separates them, and the address
     * alone does not identify one constant.
     */
    SET_PASS2ND_IN(1, 2131821180,
            "https://www2.rewards.example/registration-password2/",
            null
    ),
    CAMPAIGNCODE_IN(3, 2131820634,
            "https://www2.rewards.example/member/app-campaigncode/",
            new String[]{"A-02-033_キャンペーンコード入力"}
    ),
    CAMPAIGNCODE_CFRM(3, 2131820631,
            "https://www2.rewards.example/member/app-campaigncode/confirm/",
            new String[]{"A-02-034_キャンペーンコード確認"}
    ),
    CAMPAIGNCODE_CPLT(3, 2131820632,
            "https://www2.rewards.example/member/app-campaigncode/complete/",
            new String[]{"A-02-035_キャンペーンコード完了"}
    ),
    CAMPAIGNCODE_ERR(3, 2131820633,
            "https://www2.rewards.example/member/app-campaigncode/error/",
            new String[]{"A-02-042_キャンペーンコード 登録失敗"}
    ),
    FAMILY_MEMBER(3, 2131820755,
            "https://www2.rewards.example/member/app-family/",
            new String[]{"A-03-024_家族メンバー照会・変更 家族メンバー照会・変更"}
    ),
    FAMILY_MEMBER_APPRVL(3, 2131820756,
            "https://www2.rewards.example/member/app-family/approval/",
            new String[]{"A-03-025_家族メンバー登録依頼 承認確認"}
    ),
    FAMILY_MEMBER_APPRVL_CPLT(3, 2131820757,
            "https://www2.rewards.example/member/app-family/approval/complete/",
            new String[]{"A-03-026_家族メンバー登録依頼 承認確認"}
    ),
    FAMILY_POINT_CONVERSION_IN(3, 2131821106,
            "https://www2.rewards.example/member/app-family/point-conversion/",
            new String[]{"A-03-034_家族メンバーポイント移行入力"}
    ),
    FAMILY_POINT_CONVERSION_CFRM(3, 2131821104,
            "https://www2.rewards.example/member/app-family/point-conversion/confirm/",
            new String[]{"A-03-035_家族メンバーポイント移行確認"}
    ),
    FAMILY_POINT_CONVERSION_CPLT(3, 2131821105,
            "https://www2.rewards.example/member/app-family/point-conversion/complete/",
            new String[]{"A-03-036_家族メンバーポイント移行完了"}
    ),
    DEGITAL_COUPON(2, 2131820712,
            "https://www2.rewards.example/member/app-coupon/",
            new String[]{"A-03-011_デジタルクーポン"}
    ),
    /**
     * DEGITAL_COUPON_DETAIL reuses DEGITAL_COUPON's exact address and differs only in level, 4
     * against 2, and in its label, so a lookup by address cannot tell the two apart.
     */
    DEGITAL_COUPON_DETAIL(4, 2131820713,
            "https://www2.rewards.example/member/app-coupon/",
            new String[]{"A-03-012_デジタルクーポン詳細"}
    ),
    DEGITAL_COUPON_ERR(4, 2131820714,
            "https://www2.rewards.example/member/app-coupon/error/",
            new String[]{"A-03-043_デジタルクーポン利用不可画面"}
    ),
    LOGIN_SEND_AUTHCODE(3, 2131820908,
            "https://www2.rewards.example/login/app-mailAuth/",
            new String[]{"A-01-016_ログイン用認証コード送信（リキャプチャ認証NG）"}
    ),
    INVALID_AUTHCODE(3, 2131820877,
            "https://www2.rewards.example/authentication/app-invalid/",
            new String[]{"A-01-025_認証コード　無効画面（リキャプチャ認証NG）"}
    ),
    RESEND_AUTHCODE(3, 2131821161,
            "https://www2.rewards.example/authentication/app-resend-error/",
            new String[]{"A-01-026_認証コード　再送不可画面（リキャプチャ認証NG）"}
    ),
    MEMBER_AGREE(3, 2131820972,
            "https://www2.rewards.example/agreement/",
            null
    ),
    COPY_RIGHT(3, 2131820907,
            "https://www2.rewards.example/license/",
            new String[]{"A-01-011_ライセンス表示"}
    ),
    /**
     * GAME and COLLECTION are the only level-2 constants with no address; every other level-2
     * entry sets url.
     */
    GAME(2, 2131820886,
            null,
            new String[]{"A-04-001_REWARDSコレクション"}
    ),
    COLLECTION(2, 2131820668,
            null,
            new String[]{"A-04-002_コレクション画面"}
    ),
    EVENT_CHECKIN(2, 2131820739,
            "https://www2.rewards.example/member/event-checkin/",
            new String[]{"A-03-013_イベントチェックイン"}
    ),
    EVENT(2, 2131820738,
            "https://www2.rewards.example/member/event-checkin/sheet/",
            new String[]{"A-03-015_イベント画面"}
    ),
    EVENT_QRCODE_READ(3, 2131820743,
            null,
            new String[]{"A-03-016_イベントチェックイン　QRコード読み取り"}
    ),
    SECRET_CHECKIN(3, 2131821178,
            "https://www2.rewards.example/member/secret-checkin/",
            new String[]{"A-03-021_非公開型チェックイン"}
    ),
    APP_SETTING(3, 2131821181,
            null,
            new String[]{"A-02-032_アプリ設定"}
    ),
    LOGIN(3, 2131820908,
            null,
            new String[]{"A-01-015_ログイン"}
    ),
    LOGOUT(3, 2131820913,
            null,
            new String[]{"A-02-038_ログアウト"}
    ),
    MULTI_AUTH_SELECT(3, 2131821080,
            "https://www2.rewards.example/app-barcode/select/",
            new String[]{"A-01-021_多要素認証選択画面"}
    ),
    BARCODE_MAIL_AUTH(3, 2131820611,
            "https://www2.rewards.example/app-barcode/mail/",
            new String[]{"A-01-022_メール認証（バーコード利用）"}
    ),
    PW2ND_AUTH(3, 2131821110,
            null,
            new String[]{"A-04-012_第２パスワード認証"}
    ),
    SET_PWD2ND(1, 2131821088,
            "https://www2.rewards.example/registration-password2/",
            null
    ),
    RECAPTCHA(3, 2131820908,
            "https://www2.rewards.example/recaptcha/",
            null
    ),
    AUTH_REQUIRE_ERR(1, 2131821088,
            "https://www2.rewards.example/authentication/require-error/",
            null
    ),
    FIRST_AGREE(1, 2131821088,
            "https://www2.rewards.example/authentication/app-agree/",
            null
    ),
    /**
     * BARCODE_SWITCH_MAIL_AUTH and BARCODE_SWITCH_VC_AUTH end their addresses without a trailing
     * slash, unlike most entries, so an exact comparison against a slash-terminated form of the
     * same path will not match them.
     */
    BARCODE_SWITCH_MAIL_AUTH(2, 2131820613,
            "https://www2.rewards.example/member/barcode/mail-auth",
            null
    ),
    BARCODE_SWITCH_VC_AUTH(2, 2131820614,
            "https://www2.rewards.example/member/barcode/vc-auth",
            null
    ),
    /**
     * TOP_USE_BARCODE differs from TOP only in its query, which holds a key with no value and
     * lacks the nolocation key; it shares TOP's label.
     */
    TOP_USE_BARCODE(2, 2131821088,
            "https://www2.rewards.example/member/app-top/?use_barcode_switch",
            new String[]{"A-01-006_ログイン後TOP"}
    ),
    /**
     * WEB has level 0 and null for both url and labels. It ends the list, and since ordinal() and
     * values() follow declaration order, inserting a constant anywhere above shifts the ordinal of
     * every constant after it.
     */
    WEB(0, 2131821088,
            null,
            null
    );
    /**
     * Raw level exactly as passed in, which for ADD_CARD_IN is 259; read it through getLevel when
     * only the low byte is wanted.
     */
    public final int level;
    /**
     * Page address, or null for screens declared without one; several constants share a value, so
     * it is not a unique key.
     */
    public final String url;
    /**
     * Label strings, or null. The field holds the very array built in each constant's declaration,
     * with one entry for all but FIRST and the null cases.
     */
    public final String[] labels;

    // tagId is accepted but not kept
    ScreenPage(int level, int tagId, String url, String[] labels) {
        // Stored unmasked, so the public field and getLevel disagree whenever a value above 255 is
        // passed.
        this.level = level;
        this.url = url;
        this.labels = labels;
    }

    // only the low byte of level is the level itself
    public final int getLevel() {
        // Masking keeps bits 0 to 7, so 259 gives 3, 4 gives 4 and any value from 0 to 255 comes
        // back unchanged; a negative level such as -1 would come back as 255.
        return 0xFF & level;
    }
}
