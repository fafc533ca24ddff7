// Stand-in for the member API server: one method per /appApi/ endpoint the app calls, each
// reading the request keys the app sends and answering the reply keys it reads.
package stubs.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The endpoints, their HTTP methods and their rules. Every reply value is a string except the
 * arrays the app reads as arrays (white_url_list, station_list, link_list, off_barcode_list).
 *
 * Result codes: 0000 OK; 0110 login id or password wrong; 0130 risk-based key unknown; 0140 key,
 * token or member do not match; 0150 loginless or restore no longer allowed; 0200 one-time token
 * not issued, used or expired; 3000 already checked in today; 3010 no such campaign at that
 * station; 3020 wrong keyword; 7000 outside the campaign's hours (check-in), wrong mail auth code
 * or too many code requests (mail auth); 7010 no mail auth code or it expired; 7100 too many wrong
 * codes; 7200 auth key unknown; 8000 no session (not logged in, or another member's number);
 * 8100 maintenance; 8500 wrong second password; 9000 bad request value.
 */
final class Endpoints {
    static final String SESSION_COOKIE = "api_session";

    /** One request: its JSON body as flat text values and the session cookie, if any. */
    static final class Request {
        final Map<String, String> body;
        final String sessionId;

        Request(Map<String, String> body, String sessionId) {
            this.body = body;
            this.sessionId = sessionId;
        }

        /** The value under key; "" when missing or when the app sent a null as "null". */
        String get(String key) {
            String value = body.get(key);
            return value == null || value.equals("null") ? "" : value;
        }
    }

    /** One reply: res_cd first, then the other keys; and the cookies to set. */
    static final class Reply {
        final Map<String, Object> body = new LinkedHashMap<>();
        final List<String> cookies = new ArrayList<>();

        Reply(String code) {
            body.put("res_cd", code);
        }

        Reply put(String key, Object value) {
            body.put(key, value);
            return this;
        }

        String code() {
            return (String) body.get("res_cd");
        }
    }

    interface Handler {
        Reply handle(Request request);
    }

    /** How an endpoint is called, and which request keys the log line shows. */
    static final class Route {
        final String method;
        final Handler handler;
        final String[] shown;

        Route(String method, Handler handler, String... shown) {
            this.method = method;
            this.handler = handler;
            this.shown = shown;
        }
    }

    private static final String[] PROFILE_KEYS = {
        "jrep_member_num", "current_rank", "rank_period", "riskbase_key", "self_identity",
        "site_notice", "exp_pt_notice", "area_notice", "user_id", "area", "age", "gender",
        "registration_date", "card_type", "vc_owned", "suica_owned", "mobile_suica_owned",
        "jrep_owned", "family_type", "total_points", "regular_points", "limited_time_points",
        "linked_service", "mail_subscribe_flg"
    };

    private static final String[] MENU_KEYS = {
        "member_change", "card_mng", "app_setting", "infomation", "suica_charge",
        "suica_green_exchg", "family_mem_point_exchg", "rail_camp_atta", "buy_camp_atta",
        "degital_coupon", "camp_code_reg", "camp_entry_hist", "point_hist", "checkin_hist",
        "barcode_hist", "point_use_hist", "collection_hist", "my_message", "stage_atta"
    };

    private static final String[] LIMIT_KEYS = {"checkin_dailylimit", "auth_code_limit", "use_barcode_days"};

    final Map<String, Route> routes = new LinkedHashMap<>();
    private final StubState state;

    Endpoints(StubState state) {
        this.state = state;
        routes.put("versioninfo", new Route("GET", this::versionInfo));
        routes.put("stationLocationInfo", new Route("GET", this::stationLocationInfo));
        routes.put("getLinkUrl", new Route("GET", this::getLinkUrl));
        routes.put("login", new Route("POST", this::login, "user_id", "riskbase_auth_result"));
        routes.put("loginless", new Route("POST", this::loginless, "jrep_member_num", "login_last_dt"));
        routes.put("shareSession", new Route("POST", this::shareSession, "skey"));
        routes.put("jreidAuthRestore", new Route("POST", this::authRestore, "jrep_member_num"));
        routes.put("riskbaseauth", new Route("POST", this::riskbaseAuth, "serv_kbn", "device_name"));
        routes.put("riskbaseupdate", new Route("POST", this::riskbaseUpdate, "serv_kbn", "device_name"));
        routes.put("basicinfo", new Route("POST", this::basicInfo, "jrep_member_num", "info_last_dsp_dt"));
        routes.put("onetimetoken", new Route("POST", this::onetimeToken, "jrep_member_num"));
        routes.put("onetimetokenConfirm", new Route("POST", this::onetimeTokenConfirm));
        routes.put("keywordcheckininfo", new Route("POST", this::keywordCheckinInfo, "campaign_id", "station_cd"));
        routes.put("keywordcheckin", new Route("POST", this::keywordCheckin, "campaign_id", "station_cd", "keyword"));
        routes.put("settingupdate", new Route("POST", this::settingUpdate, "site_notice", "exp_pt_notice", "area_notice"));
        routes.put("giveBarcode", new Route("POST", this::giveBarcode, "give_barcode_disp"));
        routes.put("useBarcode", new Route("POST", this::useBarcode, "always_auth", "webId"));
        routes.put("matchAuthKey", new Route("POST", this::matchAuthKey));
        routes.put("authcodeRequestC", new Route("POST", this::authCodeRequest, "business_kbn"));
        routes.put("authcodeConfirmC", new Route("POST", this::authCodeConfirm, "business_kbn"));
        routes.put("2ndpwdauth", new Route("POST", this::secondPasswordAuth, "jrep_member_num"));
        routes.put("logout", new Route("POST", this::logout, "jrep_member_num"));
    }

    /**
     * Stands in for the external ID login page, which hands the app a share key in a deep link.
     * Takes login_id and password; answers skey, good once for five minutes.
     */
    Reply shareKey(Request request) {
        StubState.Member member = state.memberByLogin(request.get("login_id"));
        if (member == null || !member.password.equals(request.get("password"))) {
            return new Reply("0110");
        }
        return new Reply("0000").put("skey", state.issue(state.shareKeys, member, 5, ""));
    }

    /** Answers 8100 to every call while service.json says maintenance is on. */
    Reply maintenance(String name) {
        if (!state.setting("maintenance").equals("1")) {
            return null;
        }
        Reply reply = new Reply("8100");
        if (name.equals("stationLocationInfo")) {
            reply.put("station_list", new ArrayList<>());
        }
        return reply;
    }

    // ---- start-up -------------------------------------------------------------------------

    private Reply versionInfo(Request request) {
        Map<String, Object> v = state.version;
        return new Reply("0000")
                .put("station_location_version", Json.string(state.stations, "station_location_version"))
                .put("android_version", Json.string(v, "android_version"))
                .put("ios_version", Json.string(v, "ios_version"))
                .put("area_stay_time", Json.string(v, "area_stay_time"))
                .put("upd_dt", Json.string(v, "upd_dt"))
                .put("android_latest_version", Json.string(v, "android_latest_version"));
    }

    private Reply stationLocationInfo(Request request) {
        List<Object> list = new ArrayList<>();
        for (Object item : Json.array(state.stations.get("stations"))) {
            Map<String, Object> station = Json.object(item);
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : new String[] {"station_cd", "station_name", "latitude", "longitude", "radius"}) {
                out.put(key, Json.string(station, key));
            }
            list.add(out);
        }
        return new Reply("0000").put("station_list", list);
    }

    private Reply getLinkUrl(Request request) {
        return new Reply("0000").put("link_list", Json.strings(state.links.get("link_list")));
    }

    // ---- login ----------------------------------------------------------------------------

    private Reply login(Request request) {
        StubState.Member member = state.memberByLogin(request.get("user_id"));
        if (member == null || !member.password.equals(request.get("password"))) {
            return new Reply("0110");
        }
        String riskKey = state.riskKeyFor(member, request.get("riskbase_key"), request.get("device_name"),
                request.get("display_resolution"), request.get("term_id"));
        return loggedIn(member, riskKey, request, true);
    }

    private Reply loginless(Request request) {
        StubState.Member member = state.memberByNumber(request.get("jrep_member_num"));
        StubState.RiskKey key = state.riskKeys.get(request.get("riskbase_key"));
        if (member == null || key == null || key.member != member) {
            return new Reply("0140");
        }
        LocalDateTime last = StubState.parseStamp(request.get("login_last_dt"));
        if (last == null || last.plusDays(state.settingNumber("loginless_days")).isBefore(LocalDateTime.now())) {
            return new Reply("0150");
        }
        String riskKey = state.riskKeyFor(member, request.get("riskbase_key"), request.get("device_name"),
                request.get("display_resolution"), request.get("term_id"));
        return loggedIn(member, riskKey, request, true);
    }

    private Reply shareSession(Request request) {
        StubState.Ticket share = state.take(state.shareKeys, request.get("skey"), null);
        if (share == null) {
            return new Reply("0140");
        }
        StubState.Member member = share.member;
        String riskKey = state.riskKeyFor(member, "", request.get("device_name"), "", request.get("term_id"));
        String authFido = state.token();
        String refreshToken = state.issue(state.refreshTokens, member, 0, authFido);
        return loggedIn(member, riskKey, request, false)
                .put("refresh_token", refreshToken)
                .put("login_id", member.loginId)
                .put("auth_fido", authFido);
    }

    /** Restores a login from a refresh token; the token is replaced by a new one each time. */
    private Reply authRestore(Request request) {
        StubState.Ticket old = state.ticket(state.refreshTokens, request.get("refresh_token"));
        if (old == null) {
            return new Reply("0150");
        }
        String memberNum = request.get("jrep_member_num");
        String authFido = request.get("auth_fido");
        if ((!memberNum.isEmpty() && !memberNum.equals(old.member.memberNum))
                || (!authFido.isEmpty() && !authFido.equals(old.extra))) {
            return new Reply("0140");
        }
        state.refreshTokens.remove(request.get("refresh_token"));
        StubState.Member member = old.member;
        String refreshToken = state.issue(state.refreshTokens, member, 0, old.extra);
        String riskKey = state.riskKeyFor(member, "", request.get("device_name"), "", request.get("term_id"));
        return loggedIn(member, riskKey, request, false)
                .put("refresh_token", refreshToken)
                .put("login_id", member.loginId)
                .put("relay_key", state.token());
    }

    /** Passes when the key is known and was issued to the same device. */
    private Reply riskbaseAuth(Request request) {
        StubState.RiskKey key = state.riskKeys.get(request.get("riskbase_key"));
        if (key == null) {
            return new Reply("0130");
        }
        if (!key.deviceName.equals(request.get("device_name"))) {
            return new Reply("0140");
        }
        return new Reply("0000");
    }

    /** Moves the logged-in member's key to the device that sends it. */
    private Reply riskbaseUpdate(Request request) {
        StubState.Member member = sessionMember(request, "");
        if (member == null) {
            return new Reply("8000");
        }
        StubState.RiskKey key = state.riskKeys.get(request.get("riskbase_key"));
        if (key == null || key.member != member) {
            return new Reply("0130");
        }
        state.riskKeyFor(member, request.get("riskbase_key"), request.get("device_name"),
                request.get("display_resolution"), request.get("term_id"));
        return new Reply("0000");
    }

    private Reply loggedIn(StubState.Member member, String riskKey, Request request, boolean withStage) {
        if (!request.get("term_id").isEmpty()) {
            member.termId = request.get("term_id");
        }
        Reply reply = new Reply("0000");
        for (String key : PROFILE_KEYS) {
            reply.put(key, profileValue(member, key, riskKey));
        }
        for (String menu : MENU_KEYS) {
            if (withStage || !menu.equals("stage_atta")) {
                reply.put("menu_disabled_" + menu, member.hiddenMenus.contains(menu) ? "1" : "0");
            }
        }
        for (String key : LIMIT_KEYS) {
            reply.put(key, state.limit(key));
        }
        reply.put("smc_key", member.profile.getOrDefault("smc_key", ""));
        reply.put("suica_acc_num", emptyAsNull(member.profile.getOrDefault("suica_acc_num", "")));
        reply.put("webId", emptyAsNull(member.webId));
        reply.put("white_url_list", Json.strings(state.service.get("white_url_list")));
        StubState.Session session = state.startSession(member);
        reply.cookies.add(SESSION_COOKIE + "=" + session.id + "; Path=/; HttpOnly");
        return reply;
    }

    private static String profileValue(StubState.Member member, String key, String riskKey) {
        switch (key) {
            case "jrep_member_num":
                return member.memberNum;
            case "riskbase_key":
                return riskKey;
            case "site_notice":
                return member.siteNotice;
            case "exp_pt_notice":
                return member.expPtNotice;
            case "area_notice":
                return member.areaNotice;
            case "user_id":
                return member.loginId;
            case "total_points":
                return String.valueOf(member.regularPoints + member.limitedPoints);
            case "regular_points":
                return String.valueOf(member.regularPoints);
            case "limited_time_points":
                return String.valueOf(member.limitedPoints);
            default:
                return member.profile.getOrDefault(key, "");
        }
    }

    private static String emptyAsNull(String value) {
        return value.isEmpty() ? null : value;
    }

    // ---- home -----------------------------------------------------------------------------

    /**
     * Without a session is_login is "0" and only notices to everyone count; with one, the member's
     * notices count, and those not in its read list are unread.
     */
    private Reply basicInfo(Request request) {
        StubState.Member member = sessionMember(request, request.get("jrep_member_num"));
        String latest = "";
        int unread = 0;
        for (Object item : Json.array(state.service.get("notices"))) {
            Map<String, Object> notice = Json.object(item);
            List<String> to = Json.strings(notice.get("members"));
            boolean forMember = to.isEmpty() || (member != null && to.contains(member.memberNum));
            if (!forMember) {
                continue;
            }
            String date = Json.string(notice, "date");
            if (date.compareTo(latest) > 0) {
                latest = date;
            }
            if (member != null && !member.readNotices.contains(Json.string(notice, "notice_id"))) {
                unread++;
            }
        }
        return new Reply("0000")
                .put("info_last_dsp_dt", latest)
                .put("flg_game", member == null ? "0" : member.flgGame)
                .put("server_time", StubState.stamp(LocalDateTime.now()))
                .put("is_login", member == null ? "0" : "1")
                .put("unread_count", String.valueOf(unread));
    }

    // ---- one-time tokens ------------------------------------------------------------------

    private Reply onetimeToken(Request request) {
        StubState.Member member = sessionMember(request, request.get("jrep_member_num"));
        if (member == null) {
            return new Reply("8000").put("onetime_token", "");
        }
        String token = state.issue(state.onetimeTokens, member, state.settingNumber("onetime_token_minutes"), "");
        return new Reply("0000").put("onetime_token", token);
    }

    private Reply onetimeTokenConfirm(Request request) {
        StubState.Member member = sessionMember(request, "");
        if (member == null) {
            return new Reply("8000");
        }
        if (state.take(state.onetimeTokens, request.get("onetime_token"), member) == null) {
            return new Reply("0200");
        }
        return new Reply("0000");
    }

    // ---- keyword check-in -----------------------------------------------------------------

    private Reply keywordCheckinInfo(Request request) {
        StubState.Member member = sessionMember(request, request.get("jrep_member_num"));
        if (member == null) {
            return new Reply("8000");
        }
        Map<String, Object> campaign = campaignAt(request);
        if (campaign == null) {
            return new Reply("3010").put("place", "");
        }
        return new Reply(checkinState(member, campaign)).put("place", Json.string(campaign, "place"));
    }

    private Reply keywordCheckin(Request request) {
        StubState.Member member = sessionMember(request, request.get("jrep_member_num"));
        if (member == null) {
            return new Reply("8000");
        }
        if (state.take(state.onetimeTokens, request.get("onetime_token"), member) == null) {
            return new Reply("0200");
        }
        Map<String, Object> campaign = campaignAt(request);
        if (campaign == null) {
            return new Reply("3010");
        }
        String code = checkinState(member, campaign);
        if (!code.equals("0000")) {
            return new Reply(code);
        }
        if (!Json.string(campaign, "keyword").equals(request.get("keyword").trim())) {
            return new Reply("3020");
        }
        state.checkins.add(checkinKey(member, campaign));
        member.regularPoints += Integer.parseInt(Json.string(campaign, "points"));
        return new Reply("0000")
                .put("title", Json.string(campaign, "title"))
                .put("message", Json.string(campaign, "message"));
    }

    /** The campaign named in the request, when it runs at the station named there. */
    private Map<String, Object> campaignAt(Request request) {
        Map<String, Object> campaign = state.campaign(request.get("campaign_id"));
        if (campaign == null || !Json.string(campaign, "station_cd").equals(request.get("station_cd"))) {
            return null;
        }
        return campaign;
    }

    /** 7000 outside the campaign's hours, 3000 when already checked in today, else 0000. */
    private String checkinState(StubState.Member member, Map<String, Object> campaign) {
        String now = LocalTime.now().toString().substring(0, 5);
        if (now.compareTo(Json.string(campaign, "open_from")) < 0
                || now.compareTo(Json.string(campaign, "open_to")) >= 0) {
            return "7000";
        }
        if (state.checkins.contains(checkinKey(member, campaign))) {
            return "3000";
        }
        return "0000";
    }

    private static String checkinKey(StubState.Member member, Map<String, Object> campaign) {
        return member.memberNum + "/" + Json.string(campaign, "campaign_id") + "/" + LocalDate.now();
    }

    // ---- settings -------------------------------------------------------------------------

    /** Stores the three notice switches; an empty switch keeps its value. */
    private Reply settingUpdate(Request request) {
        StubState.Member member = sessionMember(request, request.get("jrep_member_num"));
        if (member == null) {
            return new Reply("8000");
        }
        if (state.take(state.onetimeTokens, request.get("onetime_token"), member) == null) {
            return new Reply("0200");
        }
        String site = request.get("site_notice");
        String expPt = request.get("exp_pt_notice");
        String area = request.get("area_notice");
        if (!isSwitch(site) || !isSwitch(expPt) || !isSwitch(area)) {
            return new Reply("9000");
        }
        member.siteNotice = site.isEmpty() ? member.siteNotice : site;
        member.expPtNotice = expPt.isEmpty() ? member.expPtNotice : expPt;
        member.areaNotice = area.isEmpty() ? member.areaNotice : area;
        if (!request.get("term_id").isEmpty()) {
            member.termId = request.get("term_id");
        }
        return new Reply("0000");
    }

    private static boolean isSwitch(String value) {
        return value.isEmpty() || value.equals("0") || value.equals("1");
    }

    // ---- barcode --------------------------------------------------------------------------

    private Reply giveBarcode(Request request) {
        StubState.Member member = sessionMember(request, "");
        if (member == null) {
            return new Reply("8000");
        }
        Reply reply = new Reply("0000").put("error_msg", "");
        putBarcode(reply, member);
        reply.put("off_barcode_list", offlineBarcodes(member));
        return reply;
    }

    /**
     * always_auth "1" first answers 1080 (authenticate on the device) until matchAuthKey has been
     * called, then gives the barcode and a new auth key, good for use_barcode_days.
     */
    private Reply useBarcode(Request request) {
        StubState.Member member = sessionMember(request, "");
        if (member == null) {
            return new Reply("8000");
        }
        boolean alwaysAuth = request.get("always_auth").equals("1");
        if (alwaysAuth && !member.authKeyChecked) {
            return new Reply("1080").put("error_msg", "Authenticate on the device first.");
        }
        Reply reply = new Reply("0000").put("error_msg", "");
        putBarcode(reply, member);
        reply.put("disp_date", StubState.stamp(LocalDateTime.now()));
        reply.put("off_barcode_list", offlineBarcodes(member));
        String authKey = "";
        if (alwaysAuth) {
            member.authKeyChecked = false;
            authKey = issueAuthKey(member);
        }
        reply.put("auth_key", authKey);
        return reply;
    }

    private Reply matchAuthKey(Request request) {
        StubState.Member member = sessionMember(request, "");
        if (member == null) {
            return new Reply("8000");
        }
        // Matched or not, the next useBarcode is answered: the app shows its second page after a miss.
        member.authKeyChecked = true;
        StubState.Ticket key = state.ticket(state.authKeys, request.get("auth_key"));
        if (key == null || key.member != member) {
            return new Reply("7200");
        }
        return new Reply("0000");
    }

    /** card_no, a fresh 16-digit barcode_num, its expiry and the screen timer. */
    private void putBarcode(Reply reply, StubState.Member member) {
        long minutes = Long.parseLong(Json.string(state.barcodes, "valid_minutes"));
        reply.put("card_no", member.cardNo);
        reply.put("barcode_num", "2" + state.digits(15));
        reply.put("expire", StubState.stamp(LocalDateTime.now().plusMinutes(minutes)));
        reply.put("timer", Json.string(state.barcodes, "timer"));
    }

    private List<Object> offlineBarcodes(StubState.Member member) {
        String expire = StubState.stamp(LocalDate.now()
                .plusDays(Long.parseLong(state.limit("use_barcode_days"))).atTime(23, 59, 59));
        List<Object> list = new ArrayList<>();
        for (Object item : Json.array(state.barcodes.get("offline_barcodes"))) {
            Map<String, Object> barcode = Json.object(item);
            if (Json.string(barcode, "jrep_member_num").equals(member.memberNum)) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("type", Json.string(barcode, "type"));
                out.put("num", Json.string(barcode, "num"));
                out.put("expire", expire);
                list.add(out);
            }
        }
        return list;
    }

    private String issueAuthKey(StubState.Member member) {
        long days = Long.parseLong(state.limit("use_barcode_days"));
        return state.issue(state.authKeys, member, days * 24 * 60, "");
    }

    // ---- mail auth code -------------------------------------------------------------------

    /** Sends a new code to the member's mail address: here it is printed, as the mail would carry it. */
    private Reply authCodeRequest(Request request) {
        StubState.Member member = sessionMember(request, "");
        if (member == null) {
            return new Reply("8000");
        }
        if (!request.get("business_kbn").equals("10")) {
            return new Reply("9000").put("error_msg", "Unknown business_kbn.").put("mask_maddr", "");
        }
        StubState.AuthCode code = state.authCodes.computeIfAbsent(member, m -> new StubState.AuthCode());
        if (!LocalDate.now().equals(code.requestDay)) {
            code.requestDay = LocalDate.now();
            code.requests = 0;
        }
        if (code.requests >= state.settingNumber("auth_code_requests")) {
            return new Reply("7000").put("error_msg", "Too many code requests today.").put("mask_maddr", "");
        }
        code.requests++;
        code.code = state.digits(state.settingNumber("auth_code_length"));
        code.expires = LocalDateTime.now().plusMinutes(state.settingNumber("auth_code_minutes"));
        code.failures = 0;
        StubApiServer.log("mail to " + member.mailAddress + ": your auth code is " + code.code
                + " (valid " + state.setting("auth_code_minutes") + " minutes)");
        return new Reply("0000").put("error_msg", "").put("mask_maddr", mask(member.mailAddress));
    }

    /** The right code gives an auth key; auth_code_limit wrong codes void it with 7100. */
    private Reply authCodeConfirm(Request request) {
        StubState.Member member = sessionMember(request, "");
        if (member == null) {
            return new Reply("8000");
        }
        StubState.AuthCode code = state.authCodes.get(member);
        if (code == null || code.code.isEmpty() || !LocalDateTime.now().isBefore(code.expires)) {
            return new Reply("7010").put("error_msg", "No valid code. Request a new one.").put("auth_key", "");
        }
        if (!code.code.equals(request.get("auth_code"))) {
            code.failures++;
            if (code.failures >= Integer.parseInt(state.limit("auth_code_limit"))) {
                code.code = "";
                return new Reply("7100").put("error_msg", "Too many wrong codes.").put("auth_key", "");
            }
            return new Reply("7000").put("error_msg", "The code does not match.").put("auth_key", "");
        }
        code.code = "";
        return new Reply("0000").put("error_msg", "").put("auth_key", issueAuthKey(member));
    }

    private static String mask(String address) {
        int at = address.indexOf('@');
        if (at <= 1) {
            return address;
        }
        return address.charAt(0) + "*".repeat(at - 1) + address.substring(at);
    }

    // ---- second password, logout ----------------------------------------------------------

    private Reply secondPasswordAuth(Request request) {
        StubState.Member member = sessionMember(request, request.get("jrep_member_num"));
        if (member == null) {
            return new Reply("8000");
        }
        if (!member.secondPassword.equals(request.get("sec_pwd"))) {
            return new Reply("8500");
        }
        return new Reply("0000");
    }

    /** Ends every session of the member; the session cookie is expired. */
    private Reply logout(Request request) {
        StubState.Session session = state.session(request.sessionId);
        StubState.Member member = session != null ? session.member : state.memberByNumber(request.get("jrep_member_num"));
        if (member == null) {
            return new Reply("8000");
        }
        state.endSessions(member);
        Reply reply = new Reply("0000");
        reply.cookies.add(SESSION_COOKIE + "=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        return reply;
    }

    /**
     * The member of the request's session. When memberNum is not empty it must be that member's
     * number. null means the call answers 8000.
     */
    private StubState.Member sessionMember(Request request, String memberNum) {
        StubState.Session session = state.session(request.sessionId);
        if (session == null) {
            return null;
        }
        if (!memberNum.isEmpty() && !memberNum.equals(session.member.memberNum)) {
            return null;
        }
        return session.member;
    }
}
